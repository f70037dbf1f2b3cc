package com.vallenex.android.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's side of the push notification service (an outside service that this build does not reach): the device
 * subscribes once per process, gives the customer's email, and unsubscribes when the customer logs out. Messages the
 * service delivers go to the handler, which hands them to the listener while the device is subscribed.
 */
public final class PushNotifications {
    private static final String PREFS = "push_notifications_subscription";

    private static PushNotificationsHandler handler;
    private static SharedPreferences preferences;

    private PushNotifications() {
    }

    /** Subscribes the device; mode says when a notification that arrives in the background is shown. */
    public static synchronized void init(Context context, String mode, PushNotificationsListener listener) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("subscribed", true).apply();
        handler = new PushNotificationsHandler(mode, listener);
    }

    public static synchronized boolean isInitialized() {
        return handler != null;
    }

    /** The handler of the service's messages, null before init. */
    public static synchronized PushNotificationsHandler getHandler() {
        return handler;
    }

    static synchronized boolean isSubscribed() {
        return preferences != null && preferences.getBoolean("subscribed", false);
    }

    /** The customer's email, which the service addresses notifications to. */
    public static synchronized void setEmail(String email) {
        if (preferences != null) {
            preferences.edit().putString("email", email).putBoolean("subscribed", true).apply();
        }
    }

    /** The customer logged out: the device is no longer theirs to address. */
    public static synchronized void logout() {
        if (preferences != null) {
            preferences.edit().remove("email").apply();
        }
    }

    /** Notifications reach the device again (after a login), once the service is set up. */
    public static synchronized void subscribe() {
        if (preferences != null) {
            preferences.edit().putBoolean("subscribed", true).apply();
        }
    }

    /** No more notifications reach the device until it subscribes again (subscribe, setEmail). */
    public static synchronized void unsubscribe() {
        if (preferences != null) {
            preferences.edit().putBoolean("subscribed", false).apply();
        }
    }
}
