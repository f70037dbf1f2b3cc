/*
 * Reads a smart-highlights JSON object once, in the constructor, into final fields. Missing
 * strings and flags fall back to the org.json defaults. Each of the three item arrays becomes a
 * list of its object entries.
 */
package com.vallenex.android.backoffice.tv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The smart highlights of a program: its title and poster, whether its stream is encrypted, and the recap, plays and players rows. */
public class ItvSmartHighlightData {
    public final Boolean isEncrypted;
    public final String title;
    public final String posterHorizontal;
    public final List<JSONObject> gameRecapItems;
    public final List<JSONObject> playsItems;
    public final List<JSONObject> playersItems;

    public ItvSmartHighlightData(JSONObject json) {
        // optBoolean gives false when the key is missing or is not a boolean, so this boxed field
        // is never null.
        isEncrypted = json.optBoolean("isEncrypted");
        title = json.optString("title");
        posterHorizontal = json.optString("posterHorizontal");
        gameRecapItems = items(json.optJSONArray("gameRecapItems"));
        playsItems = items(json.optJSONArray("playsItems"));
        playersItems = items(json.optJSONArray("playersItems"));
    }

    /**
     * Keeps only the entries that are JSON objects, in array order, so [{a}, 3, {b}] gives {a},
     * {b}. A missing (null) array, or one with no objects, gives an empty mutable list, so the
     * fields are never null.
     */
    private static List<JSONObject> items(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }
}
