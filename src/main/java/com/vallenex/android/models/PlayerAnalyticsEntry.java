package com.vallenex.android.models;

/** One line of the player's analytics overlay: a measure and its current value. */
public class PlayerAnalyticsEntry {
    public final String label;
    public final String value;

    public PlayerAnalyticsEntry(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
