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

    /**
     * The content may be played once parental control is unlocked (the player asks the PIN): not a refusal, so no
     * ParentallyRestrictedException.
     */
    public static class InfoException extends Exception {
        public InfoException() {
            super("content restricted: information only");
        }
    }
}
