// Stand-in for the TV input companion library's InternalProviderData: the input's own data kept in a TvContract row (JSON).
package com.google.android.media.tv.companionlibrary.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class InternalProviderData {
    private static final String KEY_VIDEO_URL = "videoUrl";

    private final JSONObject json;

    public InternalProviderData() {
        json = new JSONObject();
    }

    /** The data stored as bytes; null or unreadable bytes give empty data. */
    InternalProviderData(byte[] bytes) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException | NullPointerException e) {
            parsed = new JSONObject();
        }
        json = parsed;
    }

    public String getVideoUrl() {
        return json.optString(KEY_VIDEO_URL, null);
    }

    public void setVideoUrl(String videoUrl) {
        put(KEY_VIDEO_URL, videoUrl);
    }

    /** The value stored under the key, or null. */
    public Object get(String key) {
        return json.opt(key);
    }

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    byte[] toBytes() {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
