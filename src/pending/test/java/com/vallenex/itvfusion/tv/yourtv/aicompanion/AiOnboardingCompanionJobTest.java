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

    // Fails: the onboarding's autoplay (FullScreenPlaybackInfo.java:413) plays News One before the guide holds its
    // programme, so the channel stays the playable, PlaybackFragment.java:380 gives a channel no AI button and
    // tryShowTrickplayForAiOnboarding (PlaybackFragment.java:2543) has nothing to focus; the guide is never asked
    // for it either: PlaybackHandler.java:79 collects it only when getNextProgramStartTime is <= 0, while
    // DailyEpgCacheProvider.getNextProgramStartTime answers Long.MAX_VALUE when it knows none (a change to 0 did
    // not yet bring the programme within the test's time).
    @Test
    public void theOnboardingsLastStepOpensTheCompanion() {
        AiCompanionJobsTest.logInToTheOnboarding(app);
        app.createVideoSurface();
        app.play("DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:10000", "DPAD_CENTER");
        app.await(AiCompanionFragment.class);
    }
}
