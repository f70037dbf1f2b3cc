/*
 * Fills the title and message from a payload and shows the view. It hides itself again SHOW_MS
 * later, through a callback posted on the view.
 */
package com.vallenex.itvfusion.tv.yourtv.pushnotifications;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * A push notification in a corner of SingleActivity (its stub_small_notification_view): title
 * and message, shown for a while and then hidden.
 */
public class SmallNotificationView extends LinearLayout {
    private static final long SHOW_MS = 10000;
    private final Runnable hide = () -> setVisibility(View.GONE);

    public SmallNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PushNotificationPayload payload) {
        ((TextView) findViewById(R.id.small_notification_title)).setText(payload.title);
        ((TextView) findViewById(R.id.small_notification_message)).setText(payload.message);
        setVisibility(View.VISIBLE);
        // The pending hide is removed before a new one is posted, so each payload restarts the
        // full 10 s. A payload arriving 8 s after the last keeps the view up until 18 s. The
        // removal matches because hide is one Runnable instance held in a field.
        removeCallbacks(hide);
        postDelayed(hide, SHOW_MS);
    }
}
