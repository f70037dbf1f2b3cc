package com.vallenex.itvfusion.tv.yourtv.player;

import static org.junit.Assert.assertEquals;

import androidx.test.platform.app.InstrumentationRegistry;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import opbackend.BackendServer;

/**
 * Watching content through SingleActivity: the player reports it to the analytics hub, and when the app
 * leaves the foreground its batch goes to the backend stand-in, which takes a batch only with a valid checksum.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackAnalyticsTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void watchingAProgrammeSendsItsEventsInABatch() throws Exception {
        app.logIn();
        CommonInfo programme = app.catchUpProgramme();
        app.startPlayback(programme, 0, PlayMode.CUTV);
        RunningApp.idle(3000);
        app.play("MEDIA_STOP");
        app.waitFor(() -> !app.playing(programme.getContentId()));

        // the user goes to the TV's home screen and comes back: the activity pauses (the batch goes) and resumes
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity);

        app.waitFor(() -> types(programme).size() >= 2);
        assertEquals("start, stop: " + BackendServer.analyticsEvents(), List.of(31, 36), types(programme));
    }

    /** The types of the events that the backend stand-in took about that content. */
    private static List<Integer> types(CommonInfo content) {
        List<Integer> types = new ArrayList<>();
        for (Map<String, Object> event : BackendServer.analyticsEvents()) {
            if (String.valueOf(content.getAnalyticsObjectId()).equals(String.valueOf(event.get("14")))) {
                types.add(((Number) event.get("10")).intValue());
            }
        }
        return types;
    }
}
