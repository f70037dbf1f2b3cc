/*
 * Runs the AI chat manager of a logged-in session (from the LoggedInSession rule) against
 * AiChatServer. The server is started on the port of the app's ai_server_url setting, so the
 * manager's configured address reaches it without changes. One test sets the chat up for content
 * m1, follows a prompt and its PLAY action, asks a question after the server expires its tokens,
 * and then switches to content m2.
 */
package com.vallenex.android.backoffice.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.vallenex.android.LoggedInSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ai.models.AiAction;
import com.vallenex.android.backoffice.ai.models.ChatItem;
import com.vallenex.android.backoffice.ai.models.Prompt;
import com.vallenex.android.backoffice.ai.models.messages.TextChatMessage;
import com.vallenex.android.interfaces.PlayMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import aichat.AiChatServer;

/** The AI companion's chat against the AI service stand-in, at the address the app's setting gives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoggedInSession.App.class)
public class AiChatManagerTest {
    @Rule
    public final LoggedInSession logged = new LoggedInSession();
    private int aiPort;

    @Before
    public void startAiService() throws Exception {
        // Only the port is taken from the configured URL; the server listens there for the
        // manager's requests.
        aiPort = AiChatServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.ai_server_url)).getPort());
    }

    @After
    public void stopAiService() {
        AiChatServer.stop(aiPort);
    }

    private static String text(ChatItem item) {
        // Assumes the item holds a text message; any other kind fails the cast.
        return ((TextChatMessage) item.getMessage()).getTextMessage();
    }

    @Test
    public void promptsAndQuestionsAreAnsweredAboutTheContentAndAStaleTokenReauthenticatesOnce() throws Exception {
        AiChatManager chat = logged.managers.aiChatManager;
        // Setting up for asset m1 yields a content-change item naming its title.
        LoggedInSession.await(chat.initAiPromise("m1", "ASSET", PlayMode.VOD, true, false));
        assertTrue(text(chat.getContentChangeItem()).contains("Harbour Lights"));
        // Picks the prompt with id similar; get() fails the test if it is not offered.
        Prompt similar = chat.getCurrentPrompts().stream().filter(p -> "similar".equals(p.getId())).findFirst().get();

        List<ChatItem> answer = LoggedInSession.await(chat.selectItem(similar, true, false));
        assertTrue(text(answer.get(0)).contains("Quiet Shore"));
        // The first action of the answer is expected to be PLAY, and resolving its content gives
        // the recommended title.
        AiAction play = answer.get(0).getMessage().getAiActionList().get(0);
        assertEquals(AiAction.ActionType.PLAY, play.getType());
        assertEquals("Quiet Shore", LoggedInSession.await(play.promiseContent()).getTitle());

        // With the tokens expired, the question below must still be answered; the count of 2 is
        // the first authentication plus exactly one more.
        AiChatServer.expireTokens();
        answer = LoggedInSession.await(chat.selectItem(new Prompt("How long is it?"), true, false));
        assertEquals("Harbour Lights runs 102 minutes.", text(answer.get(0)));
        assertEquals("authenticated again once", 2, AiChatServer.authentications());

        // Setting up for m2 changes which content the same question is about.
        LoggedInSession.await(chat.initAiPromise("m2", "ASSET", PlayMode.VOD, true, false));
        answer = LoggedInSession.await(chat.selectItem(new Prompt("How long is it?"), true, false));
        assertTrue(text(answer.get(0)).startsWith("Red Canyon runs"));
    }
}
