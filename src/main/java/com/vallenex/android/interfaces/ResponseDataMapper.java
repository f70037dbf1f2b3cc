package com.vallenex.android.interfaces;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/**
 * Reads a logical field (such as "TvChannelUnit.channel_id") from a backend response, whatever
 * the response calls it.
 */
public interface ResponseDataMapper {
    boolean has(ItvJSONParser<?> parser, JSONObject json, String key);

    /** The field's value, or the default when the response lacks it. */
    <T> T valueFor(ItvJSONParser<?> parser, JSONObject json, String key, T defaultValue);
}
