package com.vallenex.android.models;

import android.content.Context;

import com.vallenex.android.R;

import org.json.JSONObject;

/**
 * The operator's stream saver settings: after how long without a key press playback asks whether
 * anyone is still watching, and how long that question shows before playback stops. Keys the
 * operator leaves out keep the app's defaults; a subscription to the stream saver disable service
 * turns it off whatever the settings say.
 */
public class ThinkStuffSettings {
    private final boolean streamSaverEnabled;
    private final long inactivityTimeMs;
    private final long messageDurationMs;

    public ThinkStuffSettings(Context context, JSONObject json, boolean streamSaverDisabled) {
        long defaultInactivityMinutes = context.getResources().getInteger(R.integer.stream_saver_inactivity_minutes);
        long defaultMessageSeconds = context.getResources().getInteger(R.integer.stream_saver_message_seconds);
        boolean enabled = json == null || json.optBoolean("streamSaverEnabled", true);
        streamSaverEnabled = enabled && !streamSaverDisabled;
        inactivityTimeMs = 60_000L * (json == null ? defaultInactivityMinutes
                : json.optLong("streamSaverInactivityTime", defaultInactivityMinutes));
        messageDurationMs = 1000L * (json == null ? defaultMessageSeconds
                : json.optLong("streamSaverMessageDuration", defaultMessageSeconds));
    }

    public boolean isStreamSaverEnabled() {
        return streamSaverEnabled;
    }

    public long getStreamSaverInactivityTimeMs() {
        return inactivityTimeMs;
    }

    public long getStreamSaverMessageDurationMs() {
        return messageDurationMs;
    }

    public boolean areStreamSaverSettingsSame(ThinkStuffSettings other) {
        return other != null && other.streamSaverEnabled == streamSaverEnabled
                && other.inactivityTimeMs == inactivityTimeMs && other.messageDurationMs == messageDurationMs;
    }

    @Override
    public String toString() {
        return "ThinkStuffSettings(streamSaver " + streamSaverEnabled + ", " + inactivityTimeMs + " ms, "
                + messageDurationMs + " ms)";
    }
}
