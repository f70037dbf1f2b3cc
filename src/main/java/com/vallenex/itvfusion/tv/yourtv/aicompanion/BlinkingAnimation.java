/*
 * Toggles a view between VISIBLE and GONE every duration milliseconds, using a Handler, until it
 * is stopped. setView must come before startBlinking. stopBlinking only clears the flag, so the
 * next scheduled run hides the view and stops re-posting.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion;

import android.os.Handler;
import android.view.View;

public class BlinkingAnimation {
    private final Handler handler = new Handler();
    private final long duration;
    private View view;
    private boolean isBlinking = false;

    public BlinkingAnimation(long duration) {
        this.duration = duration;
    }

    public void startBlinking() {
        // Clearing pending posts keeps a second start from running two loops at once.
        handler.removeCallbacksAndMessages(null);
        isBlinking = true;
        Runnable blinkRunnable = new Runnable() {
            boolean isVisible = true;

            @Override
            public void run() {
                if (isBlinking) {
                    view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    isVisible = !isVisible;
                    handler.postDelayed(this, duration);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        };
        handler.post(blinkRunnable);
    }

    public void stopBlinking() {
        isBlinking = false;
    }

    public void setView(View view) {
        this.view = view;
    }
}
