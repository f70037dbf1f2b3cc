/*
 * Keeps one on/off choice for the analytics overlay in the default preferences and tells
 * registered callbacks whenever it is set through this store. The debuggable flag is read once, in
 * the constructor, and the overlay's button and view both depend on it. The view shows only when
 * that flag and the stored choice are both true.
 */
package com.vallenex.android.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the player's analytics overlay shows. The overlay is a tester's tool: only a debuggable
 * build offers it, and the user's choice is kept in the default preferences.
 */
public class PlayerAnalyticsSettingsStore {
    private static final String KEY_SHOW = "pref_show_player_analytics";

    public interface Callbacks {
        void onSettingsChanged();
    }

    private final SharedPreferences preferences;
    private final boolean supported;
    /**
     * Being copy-on-write, the list lets a callback add or remove itself while it is being
     * notified.
     */
    private final List<Callbacks> callbacks = new CopyOnWriteArrayList<>();

    public PlayerAnalyticsSettingsStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        supported = arePlayerAnalyticsSupported(context);
    }

    public static boolean arePlayerAnalyticsSupported(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isShowPlayerAnalyticsButton() {
        return supported;
    }

    public boolean isShowPlayerAnalytics() {
        // This is false until the user has set the choice once, so a fresh install starts with the
        // overlay hidden.
        return preferences.getBoolean(KEY_SHOW, false);
    }

    public void setShowPlayerAnalytics(boolean show) {
        // apply writes to disk later, but the in-memory preferences already hold the new value, so
        // a callback that reads isShowPlayerAnalytics sees it.
        preferences.edit().putBoolean(KEY_SHOW, show).apply();
        for (Callbacks callback : callbacks) {
            callback.onSettingsChanged();
        }
    }

    public boolean shouldShowPlayerAnalyticsView() {
        return supported && isShowPlayerAnalytics();
    }

    public void addCallbacks(Callbacks callback) {
        // The contains check keeps one callback from being registered twice, so it hears each
        // change once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallbacks(Callbacks callback) {
        callbacks.remove(callback);
    }
}
