/*
 * Tracks inactivity during playback and runs a countdown message that ends by asking the delegate
 * to stop playback. startInactivityTimer arms a timeout, and when it fires the delegate is told
 * through onReadyToDisplay. startDisplayingProcess marks the timeout as reached and queues this
 * object in the shared DisplayableMessageQueue. The queue then calls display(), which shows the
 * message only while playback is active. Every delegate call goes through a weak reference and is
 * skipped when no delegate is set or it has been collected, and all timers run on the main looper.
 */
package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class StreamSaver implements DisplayableMessage {

    private DisplayableMessageQueue displayableMessageQueue;
    private long inactivityTimeMs;
    private long messageDurationMs;
    private long remainingMessageDurationMs;
    private boolean inactivityTimeOver = false;
    private boolean showingMessage = false;
    private WeakReference<Delegate> delegateWr;
    private Handler handler;

    public StreamSaver(long inactivityTimeMs, long messageDurationMs) {
        this.displayableMessageQueue = DisplayableMessageQueue.getInstance();
        this.delegateWr = new WeakReference<>(null);
        this.handler = new Handler(Looper.getMainLooper());
        // The inactivity timeout has a floor of 10 seconds: 3000 becomes 10000.
        this.inactivityTimeMs = (inactivityTimeMs >= 10000) ? inactivityTimeMs : 10000;
        this.messageDurationMs = messageDurationMs;
        this.remainingMessageDurationMs = messageDurationMs;
    }

    public void startDisplayingProcess() {
        inactivityTimeOver = true;
        displayableMessageQueue.add(this);
    }

    public void setDelegate(Delegate delegate) {
        this.delegateWr = new WeakReference<>(delegate);
    }

    public void startInactivityTimer() {
        // Restarting first resets the flag, cancels the pending timeout and hides any message, so
        // each user action starts a fresh full timeout.
        stopInactivityTimer();
        handler.postDelayed(inactivityRunnable, inactivityTimeMs);
    }

    public void stopInactivityTimer() {
        inactivityTimeOver = false;
        handler.removeCallbacks(inactivityRunnable);
        hideMessage();
    }

    private void showMessage() {
        if (!showingMessage) {
            showingMessage = true;
            remainingMessageDurationMs = messageDurationMs;
            if (delegateWr.get() != null) {
                delegateWr.get().onShowMessage((int) (remainingMessageDurationMs / 1000));
            }
            handler.postDelayed(messageRunnable, 1000);
        }
    }

    private void hideMessage() {
        showingMessage = false;
        handler.removeCallbacks(messageRunnable);
        // Removing this object from the queue also schedules the queue to try its next message.
        displayableMessageQueue.remove(this);
        if (delegateWr.get() != null) {
            delegateWr.get().onHideMessage();
        }
    }

    private Runnable inactivityRunnable = new Runnable() {
        @Override
        public void run() {
            if (delegateWr.get() != null) {
                delegateWr.get().onReadyToDisplay();
            }
        }
    };

    private boolean checkPlaybackActive() {
        if (delegateWr.get() != null) {
            return delegateWr.get().isPlaybackActive();
        }
        return false;
    }

    private Runnable messageRunnable = new Runnable() {
        @Override
        public void run() {
            // Worked example: with a 5000 ms duration, onShowMessage reports 5 and the ticks
            // report 4, 3, 2, 1, 0 and then -1. Only at -1 is the remaining time below zero, so
            // the message hides and the stop is requested about six seconds after it was shown.
            remainingMessageDurationMs -= 1000;
            if (delegateWr.get() != null) {
                delegateWr.get().onMessageCountDown((int) (remainingMessageDurationMs / 1000));
            }
            if (remainingMessageDurationMs < 0) {
                hideMessage();
                callOnStopPlayback();
            } else {
                handler.postDelayed(messageRunnable, 1000);
            }
        }
    };

    private void callOnStopPlayback() {
        if (delegateWr.get() != null) {
            delegateWr.get().onStopPlayback();
        }
    }

    @Override
    public boolean display() {
        // Returning false makes the queue drop this message, which happens when the timeout has
        // not been reached or playback has stopped.
        if (inactivityTimeOver && checkPlaybackActive()) {
            showMessage();
            return true;
        }
        return false;
    }

    @Override
    public boolean isDisplaying() {
        return showingMessage;
    }

    public interface Delegate {
        void onReadyToDisplay();

        void onShowMessage(int countDownSeconds);

        void onMessageCountDown(int remainingSeconds);

        void onHideMessage();

        boolean isPlaybackActive();

        void onStopPlayback();
    }
}
