/*
 * Shows one push notification as a screen of its own. NotificationConfig puts the payload's title
 * and message into the intent through makeIntent, and onCreate reads them back into the layout's
 * two text views. The OK button, which has focus at start, closes the screen, as does back.
 */
package com.vallenex.itvfusion.tv.yourtv.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * A push notification over a screen other than SingleActivity: its title and message, until the
 * OK button or back.
 */
public class PushNotificationActivity extends FragmentActivity {
    /**
     * Both keys are written in makeIntent and read in onCreate. A key changed on one side only
     * leaves that text empty.
     */
    private static final String EXTRA_TITLE = "push_notification_title";
    private static final String EXTRA_MESSAGE = "push_notification_message";

    static Intent makeIntent(Context context, PushNotificationPayload payload) {
        return new Intent(context, PushNotificationActivity.class)
                .putExtra(EXTRA_TITLE, payload.title)
                .putExtra(EXTRA_MESSAGE, payload.message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_notification_activity);
        ((TextView) findViewById(R.id.push_notification_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.push_notification_message)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        findViewById(R.id.push_notification_ok).setOnClickListener(v -> finish());
        // Giving OK the focus lets the remote's select key dismiss the notification at once.
        findViewById(R.id.push_notification_ok).requestFocus();
    }
}
