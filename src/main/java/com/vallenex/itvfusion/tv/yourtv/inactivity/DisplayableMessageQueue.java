/*
 * Queue that shows one DisplayableMessage at a time, on the main thread through a one-second
 * debounced retry. Only the head item is offered for display, and an item whose display() returns
 * false is dropped so the next one can try. Adding, removing and enabling all reschedule the
 * check. Disabling only stops new displays and leaves a showing item alone.
 */
package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.os.Handler;
import android.os.Looper;

import com.vallenex.android.utils.ItvLog;

import java.util.ArrayDeque;

public class DisplayableMessageQueue {

    private static final String TAG = DisplayableMessageQueue.class.getSimpleName();

    private static DisplayableMessageQueue instance;
    private ArrayDeque<DisplayableMessage> items;
    private Handler handler;
    private boolean isEnabled;

    /**
     * Lazily created single shared instance, so every message shares one queue and one handler.
     */
    public static DisplayableMessageQueue getInstance() {
        if (instance == null) {
            instance = new DisplayableMessageQueue();
        }
        return instance;
    }

    private DisplayableMessageQueue() {
        isEnabled = true;
        handler = new Handler(Looper.getMainLooper());
        items = new ArrayDeque<>(5);
    }

    public void add(DisplayableMessage item) {
        ItvLog.d(TAG, "add() item =" + item);
        // Duplicates are detected by equals and ignored, so repeated adds do not queue the same
        // message twice.
        if (items.contains(item)) {
            return;
        }
        items.add(item);
        tryDisplayDelayed();
    }

    public boolean remove(DisplayableMessage item) {
        ItvLog.d(TAG, "remove() item=" + items);
        boolean b = items.remove(item);
        tryDisplayDelayed();
        return b;
    }

    private void tryDisplay() {
        ItvLog.d(TAG, "tryDisplay() items.size()=" + items.size());
        DisplayableMessage item = items.peek();
        // A head that is already displaying blocks the queue until it is removed.
        if (item != null && !item.isDisplaying() && isEnabled) {
            if (!item.display()) {
                items.remove(item);
                tryDisplayDelayed();
            }
        }
    }

    private void tryDisplayDelayed() {
        // Clearing every pending callback first means a burst of calls runs tryDisplay once, one
        // second after the last call.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::tryDisplay, 1000);
    }

    public void enable() {
        isEnabled = true;
        tryDisplayDelayed();
    }

    public void disable() {
        isEnabled = false;
    }
}
