/*
 * Starts the app on a seed in which one channel is moved into a package that the customer does not
 * have, so the server refuses its stream. The test plays c3 live and waits for the missing-service
 * message, then checks that the channel is not playing.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RunningApp;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

/** A stream that the server refuses, through PlaybackFragment as SingleActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefusedStreamTest {
    /** Sport Plus in a package that the customer has not: the server refuses its stream (returnCode 463). */
    @SuppressWarnings("unchecked")
    @Rule
    public final RunningApp app = new RunningApp(RunningApp.seed(seed -> {
        // The third entry of the seed's channels list is moved into the premium package before the
        // rule starts the app.
        Map<String, Object> sportPlus = ((List<Map<String, Object>>) seed.get("channels")).get(2);
        sportPlus.put("package", "pkg-premium");
    }));

    @Test
    public void aStreamRefusedByTheServerShowsItsError() {
        app.logIn();
        // Playback goes through SingleActivity.startPlayback, the way the screens start it.
        SingleActivity.startPlayback(app.activity, app.managers().epg.getChannelWithId("c3"), 0, PlayMode.LIVE);
        String message = app.activity.getString(R.string.generic_msg_nt_missing_service);
        // The wait ends when the error string from the resources shows among the texts.
        app.waitFor(() -> app.texts().contains(message));

        assertTrue(app.texts(), app.texts().contains(message));
        // The channel must not play while its error shows.
        assertFalse(app.playing("c3"));
    }
}
