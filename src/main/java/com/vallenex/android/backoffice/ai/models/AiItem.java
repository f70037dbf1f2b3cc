/*
 * Builds one display item from a JSON object: an item type, a timestamp, one chosen field with its
 * string value, and the item's actions parsed into AiAction objects. When several field keys are
 * present, the constructor picks only one of them. Actions keep their array order.
 */
package com.vallenex.android.backoffice.ai.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiItem {

    private final AiItemType type;
    private final String timestamp;
    private final FieldType fieldType;
    private final String fieldUrl;
    private final List<AiAction> aiActionsList;

    public AiItem (JSONObject item) throws JSONException {
        type = getItemType(item.optString("type"));
        timestamp = item.optString("timestamp");
        // "text" wins whenever its key exists, even with an empty value, while "svg" and "image"
        // count only when non-empty. For example, {"svg":"", "image":"a.png"} gives IMAGE with
        // "a.png". With no usable key, or no "fields" at all, the result is UNKNOWN with "".
        if (item.has("fields")) {
            // If "fields" is not an object, getJSONObject throws JSONException and the whole
            // constructor fails.
            JSONObject fields = item.getJSONObject("fields");
            if (fields.has("text")) {
                fieldType = FieldType.TEXT;
                fieldUrl = fields.optString("text");
            } else if (fields.has("svg") && !TextUtils.isEmpty(fields.optString("svg"))) {
                fieldType = FieldType.SVG;
                fieldUrl = fields.optString("svg");
            } else if (fields.has("image") && !TextUtils.isEmpty(fields.optString("image"))) {
                fieldType = FieldType.IMAGE;
                fieldUrl = fields.optString("image");
            } else {
                fieldType = FieldType.UNKNOWN;
                fieldUrl = "";
            }
        } else {
            fieldType = FieldType.UNKNOWN;
            fieldUrl = "";
        }

        // A missing "actions" key, or one that is not an array, yields an empty list rather than
        // null.
        aiActionsList = getAiActionsList(item.optJSONArray("actions"));

    }
    private List<AiAction> getAiActionsList(JSONArray actions) throws JSONException {
        final List<AiAction> aiActionsList = new ArrayList<>();
        if (actions != null) {
            // Each element must be an object, otherwise getJSONObject throws and the item is not
            // built.
            for (int i = 0; i < actions.length(); i++) {
                aiActionsList.add(new AiAction(actions.getJSONObject(i)));
            }
        }
        return aiActionsList;
    }

    public AiItemType getType() {
        return type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public String getFieldUrl() {
        return fieldUrl;
    }

    /**
     * Returns the stored list instance itself, so changes made by callers are seen by this item.
     */
    public List<AiAction> getAiActionsList() {
        return aiActionsList;
    }

    /**
     * Case-sensitive, and a missing "type" arrives as "", which maps to UNKNOWN.
     */
    private AiItemType getItemType(@NonNull String itemType) {
         switch (itemType) {
             case "text":
                 return AiItemType.TEXT;
             case "image":
                 return AiItemType.IMAGE;
             default:
                 return AiItemType.UNKNOWN;
         }
    }

    /**
     * Unlike getItemType, this mapping also recognises "svg".
     */
    private FieldType getFieldType(@NonNull String itemType) {
        switch (itemType) {
            case "text":
                return FieldType.TEXT;
            case "image":
                return FieldType.IMAGE;
            case "svg":
                return FieldType.SVG;
            default:
                return FieldType.UNKNOWN;
        }
    }

    public enum FieldType {
        TEXT, IMAGE, SVG, UNKNOWN
    }

    public enum AiItemType {
        TEXT, IMAGE, UNKNOWN
    }
}
