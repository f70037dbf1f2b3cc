/*
 * Turns key-ups into a tuned channel. onKeyUp edits the digit buffer, labels it through
 * findChannel, then either commits at once when canGrow finds no longer number with that prefix,
 * or posts commit on the main-thread handler. Hiding the view in any way goes through the
 * setVisibility override, which drops the buffer, the label and any pending commit.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.vallenex.android.interfaces.TvChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel switch by number: the digit keys build a channel number, shown with the name of the
 * channel it matches; the delete key takes the last digit back. The channel is tuned once no
 * channel number can start with the digits typed, or when no key comes for a while. A number that
 * matches no channel is dropped.
 */
public class KeypadChannelSwitchView extends TextView {

    /**
     * Pause after the last key before the typed number is tuned; each key-up restarts it.
     */
    static final long COMMIT_DELAY_MILLIS = 2000;

    public interface Callbacks {
        void tuneToChannel(TvChannel channel);
    }

    private final List<TvChannel> channels = new ArrayList<>();
    private final StringBuilder digits = new StringBuilder();
    private Callbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can find and cancel the commit that postDelayed
     * queued.
     */
    private final Runnable commitRunnable = this::commit;

    public KeypadChannelSwitchView(Context context) {
        super(context);
    }

    public KeypadChannelSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean isChannelNumberKey(int keyCode) {
        return (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9);
    }

    public static boolean isDelKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DEL;
    }

    public static boolean isKeypadChannelSwitchKey(int keyCode) {
        return isChannelNumberKey(keyCode) || isDelKey(keyCode);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setChannels(List<TvChannel> channels) {
        this.channels.clear();
        if (channels != null) {
            this.channels.addAll(channels);
        }
    }

    public boolean hasChannels() {
        return !channels.isEmpty();
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void onKeyUp(int keyCode) {
        // Cancels the earlier timer first, so only the latest key-up's wait can commit.
        handler.removeCallbacks(commitRunnable);
        if (isDelKey(keyCode)) {
            if (digits.length() > 0) {
                digits.setLength(digits.length() - 1);
            }
            // Deleting the only digit, or deleting with none typed, hides the view, and
            // setVisibility then clears the buffer.
            if (digits.length() == 0) {
                setVisibility(View.GONE);
                return;
            }
        } else if (isChannelNumberKey(keyCode)) {
            // Numpad codes sit above the top-row codes in KeyEvent, so the comparison picks the
            // base to subtract; KEYCODE_NUMPAD_7 minus KEYCODE_NUMPAD_0 gives 7.
            int digit = keyCode >= KeyEvent.KEYCODE_NUMPAD_0
                    ? keyCode - KeyEvent.KEYCODE_NUMPAD_0 : keyCode - KeyEvent.KEYCODE_0;
            digits.append(digit);
        }
        TvChannel channel = findChannel();
        setText(channel != null ? digits + "  " + channel.getTitle() : digits);
        // With channel numbers 1, 12 and 120, typing 1 or 12 waits because a longer number shares
        // the prefix, while 120 commits at once.
        if (canGrow()) {
            handler.postDelayed(commitRunnable, COMMIT_DELAY_MILLIS);
        } else {
            commit();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any hiding, from commit or from outside, drops the digits and any pending commit.
        if (visibility != View.VISIBLE) {
            handler.removeCallbacks(commitRunnable);
            digits.setLength(0);
            setText(null);
        }
    }

    /** The channel of the number typed: its number as written, else its number's value. */
    private TvChannel findChannel() {
        String typed = digits.toString();
        TvChannel byValue = null;
        for (TvChannel channel : channels) {
            // An exact text match wins at once; the first channel whose int number equals the
            // typed value is only a fallback, so typed 07 prefers a channel numbered 07 over one
            // numbered 7.
            if (typed.equals(channel.getChannelNumber())) {
                return channel;
            }
            // The length check keeps parseInt within int range: nine digits reach at most
            // 999999999, below 2147483647.
            if (byValue == null && typed.length() < 10 && channel.getChannelIntNumber() == Integer.parseInt(typed)) {
                byValue = channel;
            }
        }
        return byValue;
    }

    /** Whether a channel number starts with the digits typed and is longer. */
    private boolean canGrow() {
        String typed = digits.toString();
        for (TvChannel channel : channels) {
            String number = channel.getChannelNumber();
            // Only the text numbers are compared, and channels without one are skipped.
            if (number != null && number.length() > typed.length() && number.startsWith(typed)) {
                return true;
            }
        }
        return false;
    }

    private void commit() {
        // The channel is looked up before hiding, because hiding clears the digits; without a
        // match or without callbacks nothing is tuned.
        TvChannel channel = digits.length() > 0 ? findChannel() : null;
        setVisibility(View.GONE);
        if (channel != null && callbacks != null) {
            callbacks.tuneToChannel(channel);
        }
    }
}
