package com.vallenex.android.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the latest push notification that was not shown yet, on the device, until the app shows it. */
public class PushNotificationsCache {
    private static final String TAG = "PushNotificationsCache";
    private static final String PREFS = "push_notifications";
    private static final String KEY_LATEST = "latest";

    private static PushNotificationsCache instance;

    private final SharedPreferences preferences;

    private PushNotificationsCache(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized PushNotificationsCache getInstance() {
        if (instance == null) {
            instance = new PushNotificationsCache(ItvFusionApp.getInstance());
        }
        return instance;
    }

    /** The payload becomes the latest one (an earlier one not shown is dropped). */
    public synchronized void save(PushNotificationPayload payload) {
        preferences.edit().putString(KEY_LATEST, payload.toJson().toString()).commit();
    }

    /** The latest payload not shown yet, which is then shown, so the next call answers null. */
    public synchronized PushNotificationPayload loadLatestNotification() {
        String json = preferences.getString(KEY_LATEST, null);
        preferences.edit().remove(KEY_LATEST).commit();
        if (json == null) {
            return null;
        }
        try {
            return PushNotificationPayload.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            ItvLog.w(TAG, "Stored notification unreadable: " + e);
            return null;
        }
    }
}
