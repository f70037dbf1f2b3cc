package com.vallenex.android.pushnotifications;

import org.json.JSONObject;

/**
 * Receives the push service's messages and hands each, as a payload, to the app's listener. Its mode says when a
 * notification that arrives while the app is not in front is shown: "show_on_next_launch" keeps it for the next start,
 * "show_when_on_background" shows it at once.
 */
public class PushNotificationsHandler {
    public static final String SHOW_ON_NEXT_LAUNCH = "show_on_next_launch";
    public static final String SHOW_WHEN_ON_BACKGROUND = "show_when_on_background";

    private final String mode;
    private final PushNotificationsListener listener;

    PushNotificationsHandler(String mode, PushNotificationsListener listener) {
        this.mode = mode;
        this.listener = listener;
    }

    public boolean shouldShowNotificationOnNextLaunch() {
        return SHOW_ON_NEXT_LAUNCH.equals(mode);
    }

    public boolean shouldShowNotificationWhenOnBackground() {
        return SHOW_WHEN_ON_BACKGROUND.equals(mode);
    }

    /** A message of the push service (its data as JSON) arrived for a subscribed device. */
    public void onMessageReceived(JSONObject data) {
        if (PushNotifications.isSubscribed() && listener != null) {
            listener.onNotificationReceived(this, PushNotificationPayload.fromJson(data));
        }
    }
}
