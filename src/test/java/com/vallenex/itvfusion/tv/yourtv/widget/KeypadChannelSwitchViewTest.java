/*
 * Tests switching channels by number on a view that holds channels 5, 52 and 7 and reports each
 * tuned channel to a callback that appends to a list. One ordered walk covers several cases: a
 * digit that no longer number starts with tunes at once, and a full two-digit number tunes too. A
 * prefix shared with a longer number waits COMMIT_DELAY_MILLIS on the main looper before it
 * commits. Deleting the only digit closes the view, and an unknown number tunes nothing. Later
 * assertions index into the list and count its entries, so each step depends on the ones before
 * it.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.vallenex.android.interfaces.TvChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Zapping by number: the digits typed tune the channel of that number. */
@RunWith(RobolectricTestRunner.class)
public class KeypadChannelSwitchViewTest {

    /**
     * Every channel the view reports, in order; each step adds at most one entry, which is what
     * the index and size assertions below rely on.
     */
    private final List<TvChannel> tuned = new ArrayList<>();

    /**
     * Builds a channel whose id and channelId are "ch" plus the number, so "52" becomes id "ch52"
     * with title "Channel 52".
     */
    private static TvChannel channel(String number) throws Exception {
        return TvChannel.fromJSON(new JSONObject().put("contentType", "TV_CHANNEL").put("id", "ch" + number)
                .put("channelId", "ch" + number).put("number", number).put("title", "Channel " + number));
    }

    @Test
    public void digitsTuneTheChannelOfTheirNumber() throws Exception {
        KeypadChannelSwitchView view = new KeypadChannelSwitchView(RuntimeEnvironment.getApplication());
        view.setCallbacks(tuned::add);
        TvChannel five = channel("5"), fiftyTwo = channel("52"), seven = channel("7");
        view.setChannels(Arrays.asList(five, fiftyTwo, seven));

        // No other channel number begins with 7, so the view needs no delay: it tunes 7 and hides.
        type(view, KeyEvent.KEYCODE_7);
        assertEquals("no longer number starts with 7: tuned at once", Arrays.asList(seven), tuned);
        assertFalse(view.isVisible());

        // Keypad 2 counts as the digit 2; "52" is a whole number that no longer one extends, so it
        // tunes at once as entry 1.
        type(view, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_2);
        assertEquals(fiftyTwo, tuned.get(1));

        // "5" names channel 5 but is also the start of 52, so the view only shows the candidate's
        // title.
        type(view, KeyEvent.KEYCODE_5);
        assertEquals("5 may grow into 52: it waits", 2, tuned.size());
        assertTrue(view.getText().toString().contains("Channel 5"));
        // Advancing the main looper by exactly the commit delay runs the pending commit, which
        // tunes 5 as entry 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KeypadChannelSwitchView.COMMIT_DELAY_MILLIS));
        assertEquals(five, tuned.get(2));

        // One digit and then delete leaves the entry empty, which closes the view without tuning.
        type(view, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DEL);
        assertFalse("deleting the last digit closes it", view.isVisible());
        // "9" matches no channel, so after the delay the list still holds 3 entries and the view
        // is hidden.
        type(view, KeyEvent.KEYCODE_9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KeypadChannelSwitchView.COMMIT_DELAY_MILLIS));
        assertEquals("no channel 9: nothing tuned", 3, tuned.size());
        assertFalse(view.isVisible());
    }

    /**
     * Shows the view before each digit key, as a real digit press would open it, but leaves it as
     * is for delete keys so that their closing effect can be seen.
     */
    private static void type(KeypadChannelSwitchView view, int... keyCodes) {
        for (int keyCode : keyCodes) {
            if (!KeypadChannelSwitchView.isDelKey(keyCode)) {
                view.setVisibility(View.VISIBLE);
            }
            view.onKeyUp(keyCode);
        }
    }
}
