package com.vallenex.android.throwables;

/** A method was called on a thread it must not run on. */
public class CalledFromWrongThreadException extends RuntimeException {
    public CalledFromWrongThreadException(String message) {
        super(message);
    }
}
