package com.vallenex.android;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's and the tester's player and guide settings, kept in the default preferences under
 * "pref_" and the setting's name in lowercase. A setting that is not enabled on this device
 * always gives its default.
 */
public enum PreferenceSetting {
    AUTOTUNE_TO_LIVE(0),
    INAPP_PIP_ACTIVATE(0),
    PREFER_AC3(0),
    PREFER_EPG_LARGE_PREVIEW(0),
    PLAYER_DECODER_TYPE(0),
    /** Delay before a seek is carried out, so that key repeats add up to one seek. */
    AUTO_SEEK_DELAY_MILLIS(500),
    /** Seconds after which a paused session is given up; 0 for never. */
    PLAYER_SESSION_TIMEOUT(0),
    PLAYER_CHANNEL_ZAPPING_DELAY_MILLIS(500),
    PLAYER_SEEK_OFFSET_MILLIS_LIVE_TV(0),
    PLAYER_SEEK_OFFSET_MILLIS_VOD(0),
    PLAYER_SEEK_LATENCY_MILLIS_RESTART_TV(0),
    /** Minutes between guide refreshes; 0 uses the resync interval. */
    EPG_REFRESH_INTERVAL(0),
    /** Minutes between session resyncs. */
    RESYNC_INTERVAL(30);

    private final int defaultValue;
    public boolean isEnabled = true;

    PreferenceSetting(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return "pref_" + name().toLowerCase(java.util.Locale.US);
    }

    public int getValueAsInt(Context context) {
        return isEnabled ? PreferenceManager.getDefaultSharedPreferences(context).getInt(getKey(), defaultValue) : defaultValue;
    }

    public boolean getValueAsBoolean(Context context) {
        return isEnabled
                ? PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getKey(), defaultValue != 0)
                : defaultValue != 0;
    }
}
