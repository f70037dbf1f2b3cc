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
    // has the AI button, its content matches and the trickplay tooltip was shown (shouldShowTrickplayTooltip false),
    // with the focus on a control (app:id/button); yet the last centre key opens no AiCompanionFragment (cause not yet
    // found: what PlaybackFragment.java:2543-2550 focused, or where the key goes while the tooltip shows).
    @Test
    public void theOnboardingsLastStepOpensTheCompanion() {
        AiCompanionJobsTest.logInToTheOnboarding(app);
        app.createVideoSurface();
        app.play("DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:10000", "DPAD_CENTER");
        app.await(AiCompanionFragment.class);
    }
}
