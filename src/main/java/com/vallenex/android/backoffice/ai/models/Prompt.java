/*
 * Describes a selectable prompt in one of three forms. A built-in control carries a normal and a
 * selected drawable. A chat prompt is made from a bare URI string. A server prompt is parsed from
 * JSON with an optional style colour and icon. Voice, keyboard and new-session prompts are shared
 * static instances, and name and uri can be changed later through setters.
 */
package com.vallenex.android.backoffice.ai.models;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenex.android.R;

import org.json.JSONObject;

public class Prompt {
    /**
     * These instances are static and shared by every caller, so calling setUri or setName on one
     * changes it for all users.
     */
    public static Prompt VOICE = new Prompt(PromptType.CHAT_VOICE, R.drawable.ai_voice, R.drawable.ai_voice_selected);
    public static Prompt KEYBOARD = new Prompt(PromptType.CHAT_VOICE, R.drawable.ai_session_keyboard, R.drawable.ai_session_keyboard_selected);

    public static Prompt SESSION = new Prompt(PromptType.NEW_SESSION, R.drawable.ai_session, R.drawable.ai_session_selected);
    @Nullable private final String id;
    @Nullable private String name;
    private final PromptType type;
    @Nullable private String uri;
    @DrawableRes
    private final int imageId;
    @DrawableRes
    private final int imageIdSelected;
    private int  styleColor = -1;
    private String styleIcon;

    public Prompt(PromptType type, int imageId, int imageIdSelected) {
        this.id = null;
        this.name = null;
        this.type = type;
        this.uri = null;
        this.imageId = imageId;
        this.imageIdSelected = imageIdSelected;
    }

    /**
     * The URI doubles as the display name, and both image ids are -1 because no drawable is
     * attached.
     */
    public Prompt(String uri) {
        this.id = null;
        this.name = uri;
        this.type = PromptType.CHAT;
        this.uri = uri;
        this.imageId = -1;
        this.imageIdSelected = -1;
    }

    @SuppressWarnings("ConstantConditions")
    public Prompt(@NonNull JSONObject prompt) {
        // optString yields "" rather than null for missing keys, so id, name and uri are not null
        // on this path despite the Nullable annotations.
        this.id = prompt.optString("id");
        this.name = prompt.optString("name");
        this.type = getType(prompt.optString("type"));
        this.uri = prompt.optString("uri");
        this.imageId = -1;
        this.imageIdSelected = -1;
        JSONObject style = prompt.optJSONObject("style");
        if (style != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse. Once
            // caught, styleColor keeps -1 while styleIcon, already read, keeps its value.
            try {
                styleIcon = style.optString("icon");
                String color = style.optString("color");
                if (!TextUtils.isEmpty(color)) {
                    styleColor = Color.parseColor(color);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public PromptType getType(){
        return type;
    }

    public String getUri() {
        return uri;
    }

    public int getImageId() {
        return imageId;
    }

    public int getImageIdSelected() {
        return imageIdSelected;
    }

    public int getStyleColor() {
        return styleColor;
    }

    public String getStyleIcon() {
        return styleIcon;
    }

    public void setUri(@Nullable String uri) {
        this.uri = uri;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    /**
     * Only "chat" and "api" are recognised here; NEW_SESSION and CHAT_VOICE come only from the
     * resource-id constructor.
     */
    private PromptType getType(String type) {
        switch (type) {
            case "chat":
                return PromptType.CHAT;
            case "api":
                return PromptType.API;
            default:
                return PromptType.UNKNOWN;
        }
    }

    public enum PromptType {
        API, CHAT, NEW_SESSION, CHAT_VOICE, UNKNOWN
    }
}
