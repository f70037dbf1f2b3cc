package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** A list of content objects, filled from a JSONArray of the backend. */
public class ItvList<T> extends ArrayList<T> {
    /** An object that is stored as the JSON it was read from. */
    public interface JSONSerializable {
        JSONObject toJSON() throws JSONException;
    }

    /** No content type is skipped. */
    public static final Set<ItvObjectType> NO_IGNORE_TYPES = Collections.emptySet();

    public ItvList() {
    }

    /** Adds an object of the class for each JSON object of the array; returns this list. */
    public ItvList<T> parseFromJSONArray(JSONArray array, Class<? extends T> clazz) throws InstantiationException {
        return parseFromJSONArray(array, clazz, NO_IGNORE_TYPES);
    }

    /** As {@link #parseFromJSONArray(JSONArray, Class)}, skipping the items whose contentType is one of ignoreTypes. */
    public ItvList<T> parseFromJSONArray(JSONArray array, Class<? extends T> clazz, Set<ItvObjectType> ignoreTypes) throws InstantiationException {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null && !ignoreTypes.contains(ItvObjectType.valueOfOpt(json.optString("contentType", null)))) {
                add(ItvJSONParser.parse(clazz, json));
            }
        }
        return this;
    }

    /** The JSON of each object of the list. */
    public static JSONArray toJSONArray(List<? extends JSONSerializable> list) throws JSONException {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (JSONSerializable item : list) {
                array.put(item.toJSON());
            }
        }
        return array;
    }
}
