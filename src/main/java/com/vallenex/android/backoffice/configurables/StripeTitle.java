/*
 * Holds a stripe's per-language titles and whether the title is shown, and picks one string from
 * the map through UIUtils by current locale or by a given language code.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import com.vallenex.android.utils.UIUtils;

public class StripeTitle {
    final boolean isShown;
    private ArrayMap<String, String> titles;

    StripeTitle(boolean isShown, ArrayMap<String, String> titles) {
        this.isShown = isShown;
        this.titles = titles;
    }

    String getTitle() {
        return UIUtils.getStringForCurrentLocale(titles);
    }

    String getTitleForLanguageCode(String code) {
        return UIUtils.getStringForLanguageCode(titles, code);
    }

    /**
     * Replaces the whole map; the next getTitle reads the new one.
     */
    void setTitles(ArrayMap<String, String> titles) {
        this.titles = titles;
    }

    ArrayMap<String, String> getTitles() {
        return titles;
    }
}
