package com.vallenex.itvfusion.tv.yourtv;

import android.util.SparseIntArray;
import android.view.KeyEvent;

/**
 * Maps the keys that some remotes send in place of the standard ones to those the screens handle;
 * a mapped key arrives as a CustomKeyEvent that keeps the code the remote sent.
 */
public final class RemoteControllerKeyHandler {
    private static final SparseIntArray KEYS = new SparseIntArray();

    private RemoteControllerKeyHandler() {
    }

    public static void init() {
        KEYS.clear();
        KEYS.put(KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        KEYS.put(KeyEvent.KEYCODE_MEDIA_STEP_FORWARD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        KEYS.put(KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD, KeyEvent.KEYCODE_MEDIA_REWIND);
        KEYS.put(KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD, KeyEvent.KEYCODE_MEDIA_REWIND);
        KEYS.put(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_DPAD_CENTER);
        KEYS.put(KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The event itself, or for a mapped key the event under the standard code. */
    public static KeyEvent getKey(KeyEvent event) {
        int mapped = KEYS.get(event.getKeyCode(), event.getKeyCode());
        return mapped == event.getKeyCode() ? event : new CustomKeyEvent(event, mapped);
    }
}
