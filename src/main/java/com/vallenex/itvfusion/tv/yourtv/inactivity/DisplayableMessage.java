package com.vallenex.itvfusion.tv.yourtv.inactivity;

/**
 * A message that DisplayableMessageQueue shows one at a time.
 */
public interface DisplayableMessage {
    /**
     * Shows the message; false when it cannot be shown now, so the queue drops it.
     */
    boolean display();

    boolean isDisplaying();
}
