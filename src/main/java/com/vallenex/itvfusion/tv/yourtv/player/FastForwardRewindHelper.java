/*
 * Runs a repeating fast-forward or rewind tick on the main thread and reports each tick through
 * Callbacks with a step size and a speed multiplier. A button press either switches direction,
 * restarting at the first multiplier, or steps to the next multiplier. The first press enables a
 * self-rescheduling Runnable, and stop() cancels it and resets the multiplier. Multipliers come
 * from a comma-separated string resource read once in the constructor, and each state change is
 * announced with text such as "4x".
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.playback.ConfigSeekForwardRewind;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.Locale;

public class FastForwardRewindHelper {
    private static final String TAG = "FastForwardRewindHelper";

    private static final int DIRECTION_FORWARD = 1;
    private static final int DIRECTION_BACKWARD = 2;

    private boolean enabled = false;
    private ArrayList<Integer> multipliersList = new ArrayList<>();
    private int currentMultiplierIndex = 0;
    private int currentDirection = DIRECTION_FORWARD;

    private final boolean CONFIG_USE_THUMBS = ConfigSeekForwardRewind.useThumbnails ();
    /**
     * In thumbnail mode the real delay between ticks is this value divided by the multiplier, e.g.
     * 2000 / 4 = 500 ms; otherwise it stays 3000 ms whatever the multiplier.
     */
    private final long TICK_INTERVAL = CONFIG_USE_THUMBS ? 2000 : 3000; // 2 sec with thumbnails, 3 sec otherwise

    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after stop() finds enabled false, calls nothing and does not
            // reschedule, which ends the loop.
            if (enabled) {
                ItvLog.d(TAG, String.format(Locale.US, "Tick, Direction (%d), currentMultiplierIndex: %d", currentDirection, currentMultiplierIndex));
                if (currentDirection == DIRECTION_FORWARD) {
                    callbacks.onSeekForward(getStepSize(), getSpeedMultiplier());
                } else {
                    callbacks.onSeekBackward(getStepSize(), getSpeedMultiplier());
                }

                // Reschedule the next tick
                long delay = CONFIG_USE_THUMBS ? TICK_INTERVAL /getSpeedMultiplier() : TICK_INTERVAL;
                handler.postDelayed(this, delay);
            }
        }
    };

    private Callbacks callbacks;

    public FastForwardRewindHelper(Callbacks callbacks) {
        this.callbacks = callbacks;
        // Each token goes straight to Integer.parseInt without trimming, so the resource must hold
        // bare integers separated by commas. The list must not be empty, since getSpeedMultiplier
        // reads the current index.
        for (String speed : AndroidTvApp.getInstance().getString(R.string.FFW_REWIND_SPEEDS).split(",")) {
            multipliersList.add(Integer.parseInt(speed));
        }

    }

    public void onFastForwardButton() {
        // With multipliers 2,4,8, successive forward presses give 2x, 4x, 8x and then stay at 8x,
        // because the index is capped at the last entry; a rewind press then switches direction
        // and drops back to 2x.
        if (currentDirection != DIRECTION_FORWARD) { // Direction change
            currentDirection = DIRECTION_FORWARD;
            currentMultiplierIndex = 0;
        } else if (enabled) {
            currentMultiplierIndex = Math.min(currentMultiplierIndex + 1, multipliersList.size()-1);
        }

        if (!enabled) {
            enabled = true;
            // Forward starts with an immediate synchronous tick, so the first onSeekForward fires
            // before the state-change notification.
            tickRunnable.run(); // we run immediately, no delay at start
        }
        notifyStateChanged();
    }

    public void onRewindButton() {
        if (currentDirection != DIRECTION_BACKWARD) { // Direction change
            currentDirection = DIRECTION_BACKWARD;
            currentMultiplierIndex = 0;
        } else if (enabled) {
            currentMultiplierIndex = Math.min(currentMultiplierIndex+1, multipliersList.size()-1);
        }
        if (!enabled) {
            enabled = true;
            // Rewind, unlike forward, waits one full interval before its first tick.
            long delay = CONFIG_USE_THUMBS ? TICK_INTERVAL /getSpeedMultiplier() : TICK_INTERVAL;
            handler.postDelayed(tickRunnable, delay);
        }
        notifyStateChanged();
    }

    public void onSeekCompleted() {
        if (enabled) {
            ItvLog.d(TAG, "onSeekCompleted");
        }
    }

    public void stop() {
        if (enabled) {
            enabled = false;
            currentMultiplierIndex = 0;
            handler.removeCallbacks(tickRunnable);
            notifyStateChanged();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDirectionForward() {
        return currentDirection == DIRECTION_FORWARD;
    }

    public int getSpeedMultiplier() {
        return multipliersList.get(currentMultiplierIndex);
    }

    private long getStepSize() {
        if (enabled) {
            // Step size is the multiplier times the interval, e.g. 4 × 3000 = 12000 ms per tick
            // without thumbnails.
            return getSpeedMultiplier() * TICK_INTERVAL;
        } else {
            return 0;
        }
    }

    private void notifyStateChanged() {
        callbacks.onFastForwardRewindStateChanged(getInfoText(), currentDirection == DIRECTION_FORWARD);
    }

    private String getInfoText() {
        StringBuilder builder = new StringBuilder();
        if (enabled) {
            builder.append(multipliersList.get(currentMultiplierIndex));
            builder.append("x");
        }
        return builder.toString();
    }

    public interface Callbacks {
        void onSeekForward(long stepSize, int speedMultiplier);
        void onSeekBackward(long stepSize, int speedMultiplier);
        void onFastForwardRewindStateChanged(String infoText, boolean forward);
    }

}
