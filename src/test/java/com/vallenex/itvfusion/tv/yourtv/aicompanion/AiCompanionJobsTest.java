package com.vallenex.itvfusion.tv.yourtv.aicompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.leanback.widget.Action;

import com.vallenex.android.backoffice.ai.models.ChatItem;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RunningApp;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightsEndUserOptPrompt;
import com.vallenex.itvfusion.tv.yourtv.start.Start;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.VideoPlayerGlue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import aichat.AiChatServer;

/**
 * The AI companion's jobs as SingleActivity runs them, against the backend and the AI chat stand-ins (the
 * latter at R.string.ai_server_url's port): with a title playing, its button opens the companion, and a prompt adds
 * the service's answer about that title, as do a typed question and a stale token's renewal; an answer's play action
 * starts the content it names. A new account's onboarding shows its three steps, then the player with the AI button focused, once.
 * A rental refused after it shows over the player, without the companion, and its Dismiss takes the centre key;
 * an episode's companion names it by its title.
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
    public void withATitlePlayingTheAiButtonOpensTheCompanionBesideTheShrunkenVideo() {
        View video = app.activity.getVideoParent();
        AiCompanionFragment companion = openCompanion();
        assertNotNull(app.texts(), RunningApp.findText(companion.getView(), "About Harbour Lights"::contentEquals));
        app.waitFor(() -> video.getScaleX() < 1);
        assertTrue("video not shrunk: scale " + video.getScaleX(), video.getScaleX() < 1 && video.getScaleY() < 1);
        assertTrue("video not moved aside", video.getTranslationX() < 0);
    }

    @Test
    public void aPromptAddsTheServicesAnswer() {
        AiCompanionFragment companion = openCompanion();
        app.click("About Harbour Lights");
        String answer = "Harbour Lights (Drama, 2019): A fisherman's last season.";
        app.waitFor(() -> RunningApp.findText(companion.getView(), answer::contentEquals) != null);
        assertNotNull(app.texts(), RunningApp.findText(companion.getView(), answer::contentEquals));
    }

    @Test
    public void twoPromptsInARowEachAddTheirAnswer() {
        AiCompanionFragment companion = openCompanion();
        // the focus starts on "About ...", the first of the service's prompts; "More like ..." is next to it
        app.play("DPAD_CENTER");
        String about = "Harbour Lights (Drama, 2019): A fisherman's last season.";
        app.waitFor(() -> RunningApp.findText(companion.getView(), about::contentEquals) != null);
        app.play("wait:1000", "DPAD_RIGHT", "DPAD_CENTER");
        String similar = "If you like Harbour Lights, watch Quiet Shore: Two sisters and a lighthouse.";
        app.waitFor(() -> RunningApp.findText(companion.getView(), similar::contentEquals) != null);
        assertNotNull(app.texts(), RunningApp.findText(companion.getView(), similar::contentEquals));
        assertNull(app.texts(), RunningApp.findText(companion.getView(), shown -> shown.toString().startsWith("Answering")));
    }

    @Test
    public void aTypedQuestionAddsTheServicesAnswer() {
        // a Fire TV: the companion's first chip, two to the left of "About ...", opens the keyboard on its field
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        AiCompanionFragment companion = openCompanion();
        app.play("DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER", "wait:1000");
        View focused = app.activity.getWindow().getDecorView().findFocus();
        assertTrue("the focus is not in a field to type in: " + focused, focused instanceof EditText);
        // the keyboard's part: the text and its action
        ((EditText) focused).setText("How long is it?");
        ((EditText) focused).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        String answer = "Harbour Lights runs 102 minutes.";
        app.waitFor(() -> RunningApp.findText(companion.getView(), answer::contentEquals) != null);
        assertNotNull(app.texts(), RunningApp.findText(companion.getView(), answer::contentEquals));
    }

    @Test
    public void aPlayActionInAnAnswerStartsThatContent() {
        AiCompanionFragment companion = openCompanion();
        app.click("More like Harbour Lights");
        app.waitFor(() -> RunningApp.card(companion.getView(), AiCompanionJobsTest::playable) != null);
        app.clickItem(companion, AiCompanionJobsTest::playable);
        // Quiet Shore (m5), whose ad cannot be fetched, plays at once
        app.waitFor(() -> app.playing("m5"));
        assertTrue(app.texts(), app.playing("m5"));
    }

    @Test
    public void aStaleTokenIsRenewedOnceAndTheAnswerStillArrives() {
        AiCompanionFragment companion = openCompanion();
        // the companion's first requests (the player may start its set-up twice) are all answered before the tokens
        // go stale: one of them still under way would meet the stale token too and rightly authenticate again
        app.waitFor(() -> System.currentTimeMillis() - AiChatServer.lastRequestAt() > 3000);
        int authentications = AiChatServer.authentications();
        AiChatServer.expireTokens();
        app.click("About Harbour Lights");
        String answer = "Harbour Lights (Drama, 2019): A fisherman's last season.";
        app.waitFor(() -> RunningApp.findText(companion.getView(), answer::contentEquals) != null);
        assertNotNull(app.texts(), RunningApp.findText(companion.getView(), answer::contentEquals));
        assertEquals("authenticated again once", authentications + 1, AiChatServer.authentications());
    }

    @Test
    public void theOnboardingShowsItsThreeStepsOnceThenOpensTheCompanion() {
        logInToTheOnboarding(app);
        assertTrue("no onboarding:\n" + app.texts(), app.activity.isShowingAiOnboarding());

        List<String> seen = new ArrayList<>();
        for (int title : new int[] {R.string.ai_onboarding_slide1_title, R.string.ai_onboarding_slide2_title, R.string.ai_onboarding_slide3_title}) {
            app.waitFor(() -> app.activity.getString(title).equals(focusedStepTitle()));
            seen.add(focusedStepTitle());
            app.play("DPAD_CENTER", "wait:1000");
        }
        assertEquals(app.texts(), List.of("Ask", "Discover", "Watch"), seen);
        assertFalse(app.activity.isShowingAiOnboarding());

        assertTrue(app.activity.isPlaybackToFront());
        // the last step left the focus on the player's AI button
        app.play("wait:1000", "DPAD_CENTER");
        app.await(AiCompanionFragment.class);

        // the next start
        app.activity.finish();
        app.activity = Start.launch().get();
        app.home();
        assertFalse(app.activity.isShowingAiOnboarding());
    }

    @Test
    public void aRentalRefusedAfterTheOnboardingShowsOverThePlayerAndTheCentreKeyDismissesIt() {
        logInToTheOnboarding(app);
        app.play("DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:1000", "DPAD_CENTER", "wait:6000", "BACK");
        app.select(app.home(), "On Demand");
        app.clickItem(app.await(VodStorefrontFragment.class), RunningApp.titled("The Vault"));
        app.clickStartingWith("Rent");
        app.click(app.activity.getString(R.string.generic_btn_yes));
        String refused = app.activity.getString(R.string.vod_msg_er_allowance_exceeded);
        app.waitFor(() -> app.texts().contains(refused));
        // the player comes to the front with the refusal, which the companion does not cover
        app.play("wait:3000", "DPAD_CENTER", "wait:2000");
        assertFalse(app.texts(), app.activity.isAiCompanionVisible() || app.texts().contains(refused));
    }

    /** A new account (its onboarding not gone through) logs in; the onboarding shows over home. */
    static void logInToTheOnboarding(RunningApp app) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ai_onboarding", Context.MODE_PRIVATE).edit().clear().commit();
        app.play("DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER", "type:${server}", "ENTER", "wait:3000", "DPAD_CENTER", "ENTER",
                "wait:3000", "web:username=demo&password=demo123", "wait:3000");
        app.await(AccountListFragment.class);
        app.play("DPAD_CENTER");
        app.waitFor(() -> app.find(SmartHighlightsEndUserOptPrompt.class) != null || app.activity.isShowingAiOnboarding());
        if (app.find(SmartHighlightsEndUserOptPrompt.class) != null) {
            SmartHighlightsEndUserOptPrompt prompt = app.find(SmartHighlightsEndUserOptPrompt.class);
            prompt.onGuidedActionClicked(prompt.getActions().get(0));
        }
        app.waitFor(() -> app.activity.isShowingAiOnboarding());
    }

    /** The title of the onboarding step whose button has the focus. */
    private String focusedStepTitle() {
        View focus = app.activity.getWindow().getDecorView().findFocus();
        View step = focus == null || !(focus.getParent() instanceof View) ? null : (View) focus.getParent();
        TextView title = step == null ? null : step.findViewById(R.id.ai_onboarding_item_title);
        return title == null ? null : title.getText().toString();
    }

    /** An answer of the AI's that carries an action (a play action, from the stand-in). */
    private static boolean playable(Object item) {
        return item instanceof ChatItem && ((ChatItem) item).getMessageOrigin() == ChatItem.ChatMessageOrigin.AI
                && !((ChatItem) item).getMessage().getAiActionList().isEmpty();
    }

    @Test
    public void anEpisodesCompanionNamesItByItsTitle() throws Exception {
        app.logIn();
        app.startPlayback(app.item("ser-coast-s1e1"), 0, PlayMode.VOD);
        AiCompanionFragment companion = clickAiButton();
        app.waitFor(() -> RunningApp.findText(companion.getView(), t -> t.toString().contains("Wild Coasts: Cliffs")) != null);
        assertNotNull(app.texts(), RunningApp.findText(companion.getView(), t -> t.toString().contains("Wild Coasts: Cliffs")));
    }

    /** Plays Harbour Lights from its details, waits for the player's AI button and clicks it. */
    private AiCompanionFragment openCompanion() {
        app.details("Harbour Lights");
        app.click(app.activity.getString(R.string.generic_btn_play));
        AiCompanionFragment companion = clickAiButton();
        app.waitFor(() -> RunningApp.findText(companion.getView(), "About Harbour Lights"::contentEquals) != null);
        return companion;
    }

    /** Waits for the player's AI button and clicks it. */
    private AiCompanionFragment clickAiButton() {
        VideoPlayerGlue glue = app.await(PlaybackFragment.class).getVideoPlayerGlue();
        app.waitFor(() -> RunningApp.secondaryAction(glue, R.id.playback_ai_companion_action) != null);
        Action button = RunningApp.secondaryAction(glue, R.id.playback_ai_companion_action);
        assertNotNull("no AI button in the player:\n" + app.texts(), button);
        glue.onActionClicked(button);
        return app.await(AiCompanionFragment.class);
    }
}
