package com.vallenex.itvfusion.tv.yourtv.widget;

import android.os.Handler;
import android.os.Looper;

/**
 * The timing of a third-party application prompt, in seconds as the application's prompt data
 * gives it: the prompt is offered after the offer delay (the first time) or the retry timeout
 * (later), hides by itself after the notification timeout, and a lock keeps it from being offered
 * until the unlock timeout has passed.
 */
public class ApplicationPromptVisibilityHandler {

    public interface PromptActionListener {
        void onPromptShow(boolean fromUserAction);

        void onPromptHide(boolean isAutohide);

        void onPromptUnlock();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long offerDelayMillis;
    private final long retryTimeoutMillis;
    private final long notificationTimeoutMillis;
    private PromptActionListener listener;
    private boolean locked;

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            // The auto-hide is posted first, so a listener that stops the offer (none left) cancels it too.
            handler.postDelayed(hideRunnable, notificationTimeoutMillis);
            if (listener != null) {
                listener.onPromptShow(false);
            }
        }
    };

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onPromptHide(true);
            }
        }
    };

    private final Runnable unlockRunnable = new Runnable() {
        @Override
        public void run() {
            locked = false;
            if (listener != null) {
                listener.onPromptUnlock();
            }
        }
    };

    public ApplicationPromptVisibilityHandler(long offerDelay, long retryTimeout, long notificationTimeout) {
        offerDelayMillis = offerDelay * 1000;
        retryTimeoutMillis = retryTimeout * 1000;
        notificationTimeoutMillis = notificationTimeout * 1000;
    }

    public void setPromptActionListener(PromptActionListener listener) {
        this.listener = listener;
    }

    /** Offers the prompt after the offer delay when first, else after the retry timeout. */
    public void start(boolean first) {
        stop();
        handler.postDelayed(showRunnable, first ? offerDelayMillis : retryTimeoutMillis);
    }

    /** Cancels the pending offer and auto-hide; a lock runs on. */
    public void stop() {
        handler.removeCallbacks(showRunnable);
        handler.removeCallbacks(hideRunnable);
    }

    public void lock(long unlockTimeout) {
        stop();
        locked = true;
        handler.removeCallbacks(unlockRunnable);
        handler.postDelayed(unlockRunnable, unlockTimeout * 1000);
    }

    public boolean isLocked() {
        return locked;
    }
}
