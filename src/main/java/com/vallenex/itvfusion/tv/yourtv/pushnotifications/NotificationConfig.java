package com.vallenex.itvfusion.tv.yourtv.pushnotifications;

import android.app.Activity;

import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

/**
 * Where a push notification shows: as the small view in a corner of SingleActivity, or over any
 * other screen as PushNotificationActivity.
 */
public final class NotificationConfig {

    private NotificationConfig() {
    }

    public static void showNotification(Activity activity, PushNotificationPayload payload) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity instanceof SingleActivity) {
            ((SingleActivity) activity).showSmallNotificationView(payload);
        } else {
            activity.startActivity(PushNotificationActivity.makeIntent(activity, payload));
        }
    }
}
