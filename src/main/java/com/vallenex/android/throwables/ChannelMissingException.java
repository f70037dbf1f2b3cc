package com.vallenex.android.throwables;

/** A channel that the request needs is not in the lineup. */
public class ChannelMissingException extends Exception {
    public ChannelMissingException(Object channel) {
        super("channel missing: " + channel);
    }
}
