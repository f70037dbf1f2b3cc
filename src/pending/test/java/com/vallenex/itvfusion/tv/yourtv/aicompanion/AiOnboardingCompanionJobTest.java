package com.vallenex.itvfusion.tv.yourtv.aicompanion;

import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.RunningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import aichat.AiChatServer;

/** The onboarding's last step hands over to the player's AI button, whose centre key opens the companion. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiOnboardingCompanionJobTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Before
    public void startTheChatService() throws Exception {
        AiChatServer.start(8091);
    }

    @After
    public void stopTheChatService() {
        AiChatServer.stop(8091);
    }

    // Fails: the autoplayed channel's programme now plays (ItvEdgeManager.createPlaybackDetailsPromise), the player
    // has the AI button (secondary action 0; clicking it opens the companion) and the trickplay tooltip was shown, but
    // the focus ends on a primary control (controls_dock's ControlBar), not on the AI button that
    // PlaybackFragment.java:2549 (VideoPlayerGlue.focusOnAiCompanionButton) asks for, so the last centre key misses it.
    @Test
    public void theOnboardingsLastStepOpensTheCompanion() {
        AiCompanionJobsTest.logInToTheOnboarding(app);
        app.createVideoSurface();
        app.play("DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:10000", "DPAD_CENTER");
        app.await(AiCompanionFragment.class);
    }
}
