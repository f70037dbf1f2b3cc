/*
 * Holds configuration for one search stripe: the query and filters, display switches, an item
 * limit, and per-key maps of titles and show-all texts, plus the raw JSON it came from. Most
 * fields are public and set directly by callers.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import org.json.JSONObject;

public class SearchStripeObject {

    public String query;
    private String searchFilters;
    public boolean rowHeader;
    public String showAll;
    public int maxItems;
    public String showStripeTitle;
    public ArrayMap<String, String> showAllText;
    public ArrayMap<String, String> stripeTitles;
    public JSONObject jsonStripe;

    public SearchStripeObject() {
        this.rowHeader = false;
        this.showAll = "Off";
        // maxItems starts at Integer.MAX_VALUE, and the show-all and title switches start at "Off"
        // and "On".
        this.maxItems = Integer.MAX_VALUE;
        this.showStripeTitle = "On";
        this.showAllText = new ArrayMap<>();
    }

    /**
     * Sets only the titles map and the JSON, so the other fields keep Java defaults: rowHeader
     * false, maxItems 0, and strings and showAllText null.
     */
    public SearchStripeObject(ArrayMap<String, String> stripeTitles, JSONObject jsonStripe) {
        this.stripeTitles = stripeTitles;
        this.jsonStripe = jsonStripe;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() { return query; }

    public String getSearchFilters() { return searchFilters; }

    public void setSearchFilters(String searchFilters) { this.searchFilters = searchFilters; }
}
