/*
 * Rate-limits actions. canPerform admits a call only once at least minimumIntervalMillis of uptime
 * has passed since the last admitted call, and records that time.
 */
package com.vallenex.itvfusion.tv.yourtv.utils;

import android.os.SystemClock;

public class DebounceActon {

    private long previousActionTimestamp;
    private final long minimumIntervalMillis;

    public DebounceActon(long minimumIntervalMillis) {
        this.minimumIntervalMillis = minimumIntervalMillis;
    }

    public void acton(Callbacks callback) {
        // canPerform runs first, so a null callback still uses up the interval.
        if (canPerform() && callback != null)
            callback.onDebounceAction();
    }

    public boolean canPerform() {
        if (Math.abs(SystemClock.uptimeMillis() - previousActionTimestamp) >= minimumIntervalMillis) {
            this.previousActionTimestamp = SystemClock.uptimeMillis();
            return true;
        }
        return false;
    }

    public interface Callbacks {
        void onDebounceAction();
    }
}
