package com.vallenex.android.utils.async;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * Runs an action at most once per period on the main thread: a poke runs it next on the main thread when the
 * last run is a period old, else one run is scheduled for the end of the period, however many
 * pokes come meanwhile.
 */
public class Throttler {
    private final String name;
    private final Runnable action;
    private final long periodMillis;
    private long lastRun = Long.MIN_VALUE / 2;
    private boolean scheduled;
    private final Runnable run = this::run;

    public Throttler(String name, Runnable action, long period, TimeUnit unit) {
        this.name = name;
        this.action = action;
        this.periodMillis = unit.toMillis(period);
    }

    public synchronized void poke() {
        if (scheduled) {
            return;
        }
        scheduled = true;
        long delay = Math.max(0, lastRun + periodMillis - SystemClock.uptimeMillis());
        Promise.HANDLER.postDelayed(run, delay);
    }

    private void run() {
        synchronized (this) {
            scheduled = false;
            lastRun = SystemClock.uptimeMillis();
        }
        action.run();
    }

    @Override
    public String toString() {
        return "Throttler(" + name + ")";
    }
}
