/*
 * Holds a stripe header: whether a header item is shown, a map of titles from which one is picked
 * for the current locale, and a character id for its graphic.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import com.vallenex.android.utils.UIUtils;

import java.util.Map;

public class StripeHeader {
    /**
     * The zero char, which svgId can hold to mean there is no graphic.
     */
    public static final char NO_IMAGE = 0x0;

    public final boolean isHeaderItemPresented;
    private final ArrayMap<String, String> titles;
    public char svgId;

    StripeHeader(boolean presented, ArrayMap<String, String> titles, char svgId) {
        isHeaderItemPresented = presented;
        this.titles = titles;
        this.svgId = svgId;
    }

    public String getTitle() {
        return UIUtils.getStringForCurrentLocale(titles);
    }

    public ArrayMap<String, String> getTitles() {
        return titles;
    }

    /**
     * Clears the map before filling it, so keys missing from newTitles are dropped. The same map
     * object is kept, so a reference from getTitles sees the new entries.
     */
    public void updateTitles(Map<String, String> newTitles) {
        titles.clear();
        titles.putAll(newTitles);
    }

}
