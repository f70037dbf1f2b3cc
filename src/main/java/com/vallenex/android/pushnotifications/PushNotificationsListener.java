package com.vallenex.android.pushnotifications;

/** Hears the push notifications that arrive, with the handler that says when to show them. */
public interface PushNotificationsListener {
    void onNotificationReceived(PushNotificationsHandler notificationsHandler, PushNotificationPayload payload);
}
