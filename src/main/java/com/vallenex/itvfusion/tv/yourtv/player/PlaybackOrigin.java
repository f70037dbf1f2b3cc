/*
 * Names where a playback request came from, with null-safe and error-tolerant conversion to and
 * from strings.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.text.TextUtils;

import com.vallenex.android.utils.ItvLog;

public enum PlaybackOrigin {
    UNKNOWN, AI, AUTO, TUNE_IN,STRIPE, ZAPPING,SWITCH_STREAM,
    FROM_BINGE;

    private static final String TAG = PlaybackOrigin.class.getSimpleName();

    /**
     * A null origin gives an empty string.
     */
    public static String getName(PlaybackOrigin po){
        return (po!=null)?po.name():"";
    }

    /**
     * A null, empty or unknown name yields UNKNOWN, and an unknown name is also logged. The match
     * is case-sensitive, so "zapping" maps to UNKNOWN.
     */
    public static PlaybackOrigin fromString(String name) {
        PlaybackOrigin playbackOrigin = UNKNOWN;
        if (!TextUtils.isEmpty(name)) {
            try {
                playbackOrigin = PlaybackOrigin.valueOf(name);
            } catch (IllegalArgumentException e) {
                ItvLog.w(TAG, "fromString error: " + e.getMessage(), e);
            }
        }
        return playbackOrigin;
    }
}
