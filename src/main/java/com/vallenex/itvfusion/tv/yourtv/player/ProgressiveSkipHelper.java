package com.vallenex.itvfusion.tv.yourtv.player;

/**
 * Speeds up step seeking while a seek key is held: every STEPS_PER_LEVEL steps in the same
 * direction add one to the multiplier of the seek step, up to MAX_MULTIPLIER. Letting the key go,
 * turning back or the end of the seek starts again from one.
 */
public class ProgressiveSkipHelper {
    static final int STEPS_PER_LEVEL = 5;
    static final int MAX_MULTIPLIER = 6;

    private boolean keyDown;
    private boolean forward;
    private int steps;

    /** Whether the seek key is held down. */
    public void setKeyAction(boolean isKeyDown) {
        keyDown = isKeyDown;
        if (!isKeyDown) {
            steps = 0;
        }
    }

    /** Counts a seek step in the direction. */
    public void startProgressiveSkip(boolean isForward) {
        if (isForward != forward) {
            steps = 0;
            forward = isForward;
        }
        steps++;
    }

    public void stopProgressiveSkip() {
        steps = 0;
    }

    public int getSpeedMultiplier() {
        if (!keyDown || steps <= 0) {
            return 1;
        }
        return Math.min(1 + (steps - 1) / STEPS_PER_LEVEL, MAX_MULTIPLIER);
    }
}
