package com.vallenex.itvfusion.tv.yourtv.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.start.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A stream that the server refuses, through PlaybackFragment as SingleActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefusedStreamTest {
    /** The customer without the sport package: the server refuses Sport Plus's stream (returnCode 463). */
    @Rule
    public final RunningApp app = new RunningApp(
            "\"channelPackages\": [\"pkg-basic\", \"pkg-sport\"]=>\"channelPackages\": [\"pkg-basic\"]");

    @Test
    public void aStreamRefusedByTheServerShowsItsError() throws Exception {
        SingleActivity.startPlayback(app.activity, app.managers.epg.getChannelWithId("c3"), 0, PlayMode.LIVE);
        String message = app.activity.getString(R.string.generic_msg_nt_missing_service);
        RunningApp.waitFor(() -> Start.texts(app.activity).contains(message));

        assertTrue(Start.texts(app.activity), Start.texts(app.activity).contains(message));
        assertFalse(app.player() != null && app.player().isPlaying());
    }
}
