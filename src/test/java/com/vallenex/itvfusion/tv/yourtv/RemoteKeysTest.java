package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {

    /** A key pressed while the screen is not in front reaches it through an intent, which gives the key back. */
    @Test
    public void keyQueuedAsIntentComesBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        IntentWithKeyCodeHelper.init(activity);
        IntentWithKeyCodeHelper.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP), activity, 1);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity.class.getName(), sent.getComponent().getClassName());
        KeyEvent key = IntentWithKeyCodeHelper.getKeyEventFromIntent(sent, KeyEvent.ACTION_DOWN);
        assertEquals(KeyEvent.KEYCODE_CHANNEL_UP, key.getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, key.getAction());
        assertNull("another link carries no key",
                IntentWithKeyCodeHelper.getKeyEventFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://content/vod")), 0));

        // Without a context the key goes from the application to SingleActivity.
        IntentWithKeyCodeHelper.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP), null, 1);
        assertEquals(SingleActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A remote's own key arrives as the standard one, keeping the code the remote sent; others pass as they are. */
    @Test
    public void remoteKeysMapToStandardOnes() {
        RemoteControllerKeyHandler.init();
        KeyEvent skip = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
        KeyEvent mapped = RemoteControllerKeyHandler.getKey(skip);
        assertTrue(mapped instanceof CustomKeyEvent);
        assertEquals(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, mapped.getKeyCode());
        assertEquals(KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD, ((CustomKeyEvent) mapped).getOriginalEventKey());
        KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(left, RemoteControllerKeyHandler.getKey(left));
    }
}
