package com.vallenex.itvfusion.tv.yourtv.remote;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * Turns the keys of the brand's remote into the keys the app acts on, as the branding's
 * "FROM=TO" pairs of key names say (R.array.branding_remote_key_map); other keys pass unchanged.
 */
public final class BrandingRemoteKeyTransformer {
    private static final SparseIntArray KEY_MAP = new SparseIntArray();

    private BrandingRemoteKeyTransformer() {
    }

    public static void init(Context context) {
        KEY_MAP.clear();
        for (String pair : context.getResources().getStringArray(R.array.branding_remote_key_map)) {
            String[] keys = pair.split("=");
            int from = KeyEvent.keyCodeFromString(keys[0].trim());
            int to = KeyEvent.keyCodeFromString(keys[1].trim());
            if (from != KeyEvent.KEYCODE_UNKNOWN && to != KeyEvent.KEYCODE_UNKNOWN) {
                KEY_MAP.put(from, to);
            }
        }
    }

    public static KeyEvent transform(KeyEvent event) {
        int keyCode = KEY_MAP.get(event.getKeyCode(), event.getKeyCode());
        if (keyCode == event.getKeyCode()) {
            return event;
        }
        return new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), keyCode, event.getRepeatCount(),
                event.getMetaState(), event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource());
    }
}
