package com.vallenex.android.throwables;

/** The recording quota has no room for the recording. */
public class InsufficientQuotaException extends Exception {
    public InsufficientQuotaException() {
        super("insufficient recording quota");
    }
}
