/*
 * Robolectric tests that run the app through a RunningApp rule seeded from m10-seed.json and feed
 * it voice commands and emergency alerts as "voice:" and "eas:" steps. Each test logs in first,
 * plays a step, waits until the expected state appears, then asserts the same condition. The
 * failure message carries the screen's texts.
 */
package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Paths;

/**
 * The voice gateway's commands and the operator's emergency alerts, which reach SingleActivity only through
 * the M10 multiscreen service (MscsHttpCommunicator's "mscs" subscription): the stand-in as an M10 backend
 * (src/test/start/m10-seed.json), logged in on home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceAndAlertJobsTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own RunningApp
     * from the same seed.
     */
    @Rule
    public final RunningApp app = new RunningApp(Paths.get("src/test/start/m10-seed.json"));

    @Test
    public void aVoiceCommandTunesTheChannelOfItsNumber() {
        app.logIn();
        app.play("voice:{\"action\": \"TUNE\", \"query\": \"103\"}", "wait:1000");
        // The channel numbered 103 is expected to play as id "c3".
        app.waitFor(() -> app.playing("c3"));
        assertTrue("channel 103 does not play:\n" + app.texts(), app.playing("c3"));
    }

    @Test
    public void anAlertShowsItsTextUntilItsStop() {
        app.logIn();
        String text = "Severe weather warning";
        app.play("eas:{\"action\": \"start\", \"text\": \"" + text + "\"}");
        app.waitFor(() -> app.texts().contains(text));
        assertTrue("no alert shown:\n" + app.texts(), app.texts().contains(text));
        // The stop message carries no text; the test expects the shown alert to go.
        app.play("eas:{\"action\": \"stop\"}");
        app.waitFor(() -> !app.texts().contains(text));
        assertTrue("the alert stays:\n" + app.texts(), !app.texts().contains(text));
    }
}
