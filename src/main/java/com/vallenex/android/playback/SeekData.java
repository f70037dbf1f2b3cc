/*
 * Holds the seek and trickplay values for one stream in final fields. getThumbnailIndex uses the
 * seek interval to turn a time position into a thumbnail number. The positions array is stored as
 * passed in, not copied.
 */
package com.vallenex.android.playback;

import com.vallenex.android.interfaces.PlayMode;

/**
 * Class for carrying seek/trickplay data
 */
public class SeekData {

    public SeekData(long seekIntervalMillis, long[] positions, PlayMode playMode, long padIn, long padOut, long playerDuration, long totalDuration) {
        this.seekIntervalMillis = seekIntervalMillis;
        this.positions = positions;
        this.playMode = playMode;
        this.padIn = padIn;
        this.padOut = padOut;
        this.playerDuration = playerDuration;
        this.totalDuration = totalDuration;
    }

    /**
     * Divides in float and rounds to the nearest integer, halves going up: with a 10000 ms
     * interval, 14999 gives 1 and 15000 gives 2.
     */
    public int getThumbnailIndex(long thumbnailPos) {
        return Math.round(((float) thumbnailPos) / seekIntervalMillis);
    }

    public final long seekIntervalMillis;
    public final long[] positions;
    public final PlayMode playMode;
    public final long padIn;
    public final long padOut;
    public final long playerDuration;
    public final long totalDuration;


}
