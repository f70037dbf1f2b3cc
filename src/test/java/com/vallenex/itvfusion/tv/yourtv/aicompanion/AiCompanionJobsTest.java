package com.vallenex.itvfusion.tv.yourtv.aicompanion;

import static org.junit.Assert.assertNotNull;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.ObjectAdapter;

import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RunningApp;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.VideoPlayerGlue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import aichat.AiChatServer;

/**
 * The AI companion's jobs (issue 11) as SingleActivity runs them, against the backend and the AI chat stand-ins (the
 * latter at R.string.ai_server_url's port): with a title playing, its button opens the companion, and a prompt adds
 * the service's answer about that title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiCompanionJobsTest {
    private static final int AI_PORT = 8091;

    @Rule
    public final RunningApp app = new RunningApp();

    @Before
    public void startTheChatService() throws Exception {
        AiChatServer.start(AI_PORT);
    }

    @After
    public void stopTheChatService() {
        AiChatServer.stop(AI_PORT);
    }

    @Test
    public void withATitlePlayingTheAiButtonOpensTheCompanion() {
        AiCompanionFragment companion = openCompanion();
        assertNotNull(app.texts(), RunningApp.findText(companion.getView(), "About Harbour Lights"::contentEquals));
    }

    @Test
    public void aPromptAddsTheServicesAnswer() {
        AiCompanionFragment companion = openCompanion();
        app.click("About Harbour Lights");
        String answer = "Harbour Lights (Drama, 2019): A fisherman's last season.";
        app.waitFor(() -> RunningApp.findText(companion.getView(), answer::contentEquals) != null);
        assertNotNull(app.texts(), RunningApp.findText(companion.getView(), answer::contentEquals));
    }

    /** Plays Harbour Lights from its details, waits for the player's AI button and clicks it. */
    private AiCompanionFragment openCompanion() {
        app.details("Harbour Lights");
        app.click(app.activity.getString(R.string.generic_btn_play));
        VideoPlayerGlue glue = app.await(PlaybackFragment.class).getVideoPlayerGlue();
        app.waitFor(() -> aiButton(glue) != null);
        Action button = aiButton(glue);
        assertNotNull("no AI button in the player:\n" + app.texts(), button);
        glue.onActionClicked(button);
        AiCompanionFragment companion = app.await(AiCompanionFragment.class);
        app.waitFor(() -> RunningApp.findText(companion.getView(), "About Harbour Lights"::contentEquals) != null);
        return companion;
    }

    private static Action aiButton(VideoPlayerGlue glue) {
        ObjectAdapter actions = glue.getControlsRow() == null ? null : glue.getControlsRow().getSecondaryActionsAdapter();
        for (int i = 0; actions != null && i < actions.size(); i++) {
            if (actions.get(i) instanceof Action && ((Action) actions.get(i)).getId() == R.id.playback_ai_companion_action) {
                return (Action) actions.get(i);
            }
        }
        return null;
    }
}
