package com.vallenex.android.constants;

/** The status a screen reports back to the device that pushed content to it. */
public enum PlayStatus {
    OK(0), NO_CONTENT(1);

    private final int value;

    PlayStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
