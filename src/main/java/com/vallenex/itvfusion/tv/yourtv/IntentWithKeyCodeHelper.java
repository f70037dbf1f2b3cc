package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

/**
 * A key carried by an intent: a key pressed while the activity is not resumed is sent to it as an
 * intent whose data is content://keycode/<code>?repeat=<n>, and acted on when the activity reads
 * its intent again.
 */
public final class IntentWithKeyCodeHelper {
    static final String HOST = "keycode";
    private static final String REPEAT = "repeat";
    private static Context appContext;

    private IntentWithKeyCodeHelper() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The key that the intent's data names, as an event of the action; null when it names none. */
    public static KeyEvent getKeyEventFromIntent(Intent intent, int action) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null || !HOST.equals(data.getHost()) || data.getLastPathSegment() == null) {
            return null;
        }
        String name = data.getLastPathSegment();
        int keyCode = name.matches("\\d+") ? Integer.parseInt(name) : KeyEvent.keyCodeFromString(name);
        if (keyCode <= KeyEvent.KEYCODE_UNKNOWN) {
            return null;
        }
        String repeat = data.getQueryParameter(REPEAT);
        return new KeyEvent(0, 0, action, keyCode, repeat != null && repeat.matches("\\d+") ? Integer.parseInt(repeat) : 0);
    }

    /** Sends the key to the activity of the context, or to SingleActivity without one (brought to front), as an intent. */
    public static void handleKeyEvent(KeyEvent event, Context context, int repeatCount) {
        Context from = context != null ? context : appContext;
        Uri data = new Uri.Builder().scheme("content").authority(HOST)
                .appendPath(String.valueOf(event.getKeyCode()))
                .appendQueryParameter(REPEAT, String.valueOf(repeatCount)).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, data, from, context != null ? context.getClass() : SingleActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        from.startActivity(intent);
    }
}
