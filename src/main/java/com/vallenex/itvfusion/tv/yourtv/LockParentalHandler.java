/*
 * Schedules an automatic parental lock on the main thread after a delay in minutes. Starting the
 * check first removes any pending lock, and cancelling removes it, so at most one lock from this
 * handler is ever waiting.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;

import java.util.concurrent.TimeUnit;

/**
 * Locks parental control again when the app has stayed in the background for the given time.
 */
public class LockParentalHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable lockRunnable = () -> {
        ParentalControlManager parental = ItvSession.getInstance().getParental();
        // A missing or disabled parental control is left alone when the delay runs out.
        if (parental != null && !parental.isDisabled()) {
            parental.lock(ParentalControlManager.LOCK_AUTOMATIC);
        }
    };

    public void startLockParentalCheck(int inBackgroundMinutes) {
        cancelLockParentalCheck();
        // Example: 5 minutes becomes 300000 ms, and 0 posts the lock for the next pass of the main
        // loop.
        handler.postDelayed(lockRunnable, TimeUnit.MINUTES.toMillis(inBackgroundMinutes));
    }

    public void cancelLockParentalCheck() {
        handler.removeCallbacks(lockRunnable);
    }
}
