package com.vallenex.android.throwables;

/** The content must be bought before it plays. */
public class NeedsPurchaseException extends Exception {
    public NeedsPurchaseException(String message) {
        super(message);
    }
}
