/*
 * Maps each key a companion device can send to the android.view.KeyEvent code fixed in its
 * constructor. Code that holds a key, such as a RemoteKeyEmulator given one, gets the platform
 * code from getAndroidKeycode.
 */
package com.vallenex.android.constants;

import android.view.KeyEvent;

/** The remote-control keys that a companion device can send, with the Android key each one is. */
public enum ItvScreenRemoteKey {
    /**
     * OK is the D-pad centre key rather than Enter, and DIGIT_0 to DIGIT_9 use the number-row
     * codes KEYCODE_0 to KEYCODE_9.
     */
    UP(KeyEvent.KEYCODE_DPAD_UP), DOWN(KeyEvent.KEYCODE_DPAD_DOWN), LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT), OK(KeyEvent.KEYCODE_DPAD_CENTER), BACK(KeyEvent.KEYCODE_BACK),
    HOME(KeyEvent.KEYCODE_HOME), MENU(KeyEvent.KEYCODE_MENU), GUIDE(KeyEvent.KEYCODE_GUIDE),
    INFO(KeyEvent.KEYCODE_INFO), CHANNEL_UP(KeyEvent.KEYCODE_CHANNEL_UP),
    CHANNEL_DOWN(KeyEvent.KEYCODE_CHANNEL_DOWN), PLAY_PAUSE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
    STOP(KeyEvent.KEYCODE_MEDIA_STOP), REWIND(KeyEvent.KEYCODE_MEDIA_REWIND),
    FAST_FORWARD(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD), RECORD(KeyEvent.KEYCODE_MEDIA_RECORD),
    DIGIT_0(KeyEvent.KEYCODE_0), DIGIT_1(KeyEvent.KEYCODE_1), DIGIT_2(KeyEvent.KEYCODE_2),
    DIGIT_3(KeyEvent.KEYCODE_3), DIGIT_4(KeyEvent.KEYCODE_4), DIGIT_5(KeyEvent.KEYCODE_5),
    DIGIT_6(KeyEvent.KEYCODE_6), DIGIT_7(KeyEvent.KEYCODE_7), DIGIT_8(KeyEvent.KEYCODE_8),
    DIGIT_9(KeyEvent.KEYCODE_9);

    /**
     * Comes from KeyEvent, so it follows the platform's numbering and not this enum's ordinal.
     */
    private final int androidKeycode;

    ItvScreenRemoteKey(int androidKeycode) {
        this.androidKeycode = androidKeycode;
    }

    public int getAndroidKeycode() {
        return androidKeycode;
    }
}
