package com.vallenex.android.utils.debug;

/** Debug aid: how often an event may occur (count per window) before it is worth a log line. */
public class FrequencyMeter {
    private final long windowMillis;
    private final int threshold;

    public FrequencyMeter(long windowMillis, int threshold) {
        this.windowMillis = windowMillis;
        this.threshold = threshold;
    }
}
