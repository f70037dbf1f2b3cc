package com.vallenex.android.throwables;

/** The playback feature that the content needs (catch-up, restart, ...) is not enabled. */
public class PlaybackFeatureMissingException extends Exception {
    public PlaybackFeatureMissingException() {
        super("playback feature missing");
    }
}
