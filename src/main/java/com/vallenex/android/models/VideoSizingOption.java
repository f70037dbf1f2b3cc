package com.vallenex.android.models;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's choice of how video fills the screen, as the players' sizing modes: 0 leaves the
 * surface as laid out, 1 fits the video keeping its ratio, 2 fills the screen.
 */
public final class VideoSizingOption {
    public static final String KEY = "pref_video_sizing";
    public static final int FIT = 1;

    private VideoSizingOption() {
    }

    public static int getSavedVideoSizingId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY, FIT);
    }
}
