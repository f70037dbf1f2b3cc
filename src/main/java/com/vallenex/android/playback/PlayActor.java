package com.vallenex.android.playback;

/**
 * This internal interface provides debugging helpers.
 */
public interface PlayActor {
    /**
     * A Log wrapper for the current stream
     */
    void printStreamInfo();

    /**
     * A Log wrapper for the current state of Player object
     */
    void printPlayerInfo();

    /**
     * Pad-in and pad-out here carry the same names as padIn and padOut in SeekData.
     */
    long getPadin();

    long getPadout();

    long getMinPosition();

    long getMaxPosition();

    long getPlayerPosition();

    String getTag();
}
