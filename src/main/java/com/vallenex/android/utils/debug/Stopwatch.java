package com.vallenex.android.utils.debug;

import android.os.SystemClock;

import com.vallenex.android.utils.ItvLog;

/** Measures and logs how long something takes. */
public class Stopwatch {
    private final String name;
    private final long startedAt = SystemClock.elapsedRealtime();

    public Stopwatch(String name) {
        this.name = name;
    }

    public static Stopwatch start(String name) {
        return new Stopwatch(name);
    }

    /** The milliseconds since the start, logged under the stopwatch's name. */
    public long stop() {
        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        ItvLog.d("Stopwatch", "%s: %d ms", name, elapsed);
        return elapsed;
    }
}
