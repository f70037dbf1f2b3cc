package com.vallenex.itvfusion.tv.yourtv;

import android.view.KeyEvent;

/** A key event under another key code than the remote sent; the sent code stays readable. */
public class CustomKeyEvent extends KeyEvent {
    private final int originalEventKey;

    public CustomKeyEvent(KeyEvent original, int keyCode) {
        super(original.getDownTime(), original.getEventTime(), original.getAction(), keyCode,
                original.getRepeatCount(), original.getMetaState(), original.getDeviceId(),
                original.getScanCode(), original.getFlags(), original.getSource());
        this.originalEventKey = original.getKeyCode();
    }

    public int getOriginalEventKey() {
        return originalEventKey;
    }
}
