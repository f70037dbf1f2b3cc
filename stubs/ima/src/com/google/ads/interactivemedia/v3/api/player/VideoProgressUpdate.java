// Stand-in for the IMA SDK's VideoProgressUpdate (an ad service's SDK that can't be had): a position in a video.
package com.google.ads.interactivemedia.v3.api.player;

/** Where a video is (ms) and how long it is; VIDEO_TIME_NOT_READY while neither is known. */
public final class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long currentTimeMs;
    private final long durationMs;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTimeMs = currentTimeMs;
        this.durationMs = durationMs;
    }

    public long getCurrentTimeMs() {
        return currentTimeMs;
    }

    public long getDurationMs() {
        return durationMs;
    }
}
