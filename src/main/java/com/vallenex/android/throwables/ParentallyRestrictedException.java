package com.vallenex.android.throwables;

/** The content is locked by parental control. */
public class ParentallyRestrictedException extends Exception {
    public ParentallyRestrictedException(String message) {
        super(message);
    }

    /** The content's availability window is over. */
    public static class ContentExpiredException extends ParentallyRestrictedException {
        public ContentExpiredException() {
            super("content expired");
        }
    }

    /** The content is restricted and only its information may be shown. */
    public static class InfoException extends ParentallyRestrictedException {
        public InfoException() {
            super("content restricted: information only");
        }
    }
}
