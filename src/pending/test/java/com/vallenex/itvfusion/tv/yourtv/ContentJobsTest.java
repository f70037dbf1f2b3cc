package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.ObjectAdapter;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.VideoPlayerGlue;
import com.vallenex.itvfusion.tv.yourtv.recommendation.RecommendationService;
import com.vallenex.itvfusion.tv.yourtv.watchwithme.WatchWithMeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * The content jobs that still fail on a fault of the app (the others pass in src/test/java's ContentJobsTest): a
 * channel opened in details and played from there, and Watch With Me (the customer has it here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentJobsTest {
    @SuppressWarnings("unchecked")
    @Rule
    public final RunningApp app = new RunningApp(RunningApp.seed(seed -> {
        Map<String, Object> customer = ((List<Map<String, Object>>) seed.get("customers")).get(0);
        ((List<Object>) customer.get("features")).add("WATCH_WITH_ME");
    }));

    // Fault seen: "Watch" on the channel's details ends in "Playback error" (player/FullScreenPlaybackInfo.java:414 logs
    // EpgNotCollected for the channel; the player then stops). A catch-up programme whose channel is known fails alike.
    @Test
    public void aChannelOpensItsDetailsAndPlaysFromThere() {
        app.logIn();
        // What the launcher hands on when the home screen's recommendation of a channel is picked (RecommendationUpdater).
        app.activity.onNewIntent(new Intent(RecommendationService.LAUNCHER_RECOMMENDATION_ACTION)
                .putExtra(RecommendationService.MOVIE_URI, "collection://content.details?id=c1"));
        app.await(VideoDetailsFragment.class);
        app.waitFor(() -> app.texts().contains("News One"));
        app.clickStartingWith(app.activity.getString(R.string.playback_btn_watch));
        PlaybackFragment player = playing(info -> "c1".equals(channelId(info)));
        assertEquals("c1", channelId(player.getCurrentPlayback()));
    }

    // Fault seen: watchwithme/WwmHelper.kt:239 (getChannelNumber) throws: the catch-up programme played from its details
    // has no channel (ItvProgramObject.getChannel() is null for a programme of a stripe); VOD stops at its ad, where
    // WwmInfo finds no video url (getVideoUrlForReporting is null).
    @Test
    public void thePlayerGivesAWatchWithMeLink() {
        app.select(app.logIn(), "Live TV");
        AtomicReference<TvProgram> program = new AtomicReference<>();
        app.clickItem(app.await(VodStorefrontFragment.class), item -> item instanceof TvProgram
                && !((TvProgram) item).isCurrentlyRunning() && (program.compareAndSet(null, (TvProgram) item) | program.get() == item));
        app.await(VideoDetailsFragment.class);
        app.click(app.activity.getString(R.string.generic_btn_play));
        playing(info -> program.get().getTitle().equals(info.getTitle()));
        VideoPlayerGlue glue = app.activity.getPlaybackFragment().getVideoPlayerGlue();
        app.waitFor(() -> action(glue, R.id.wwm_action) != null);
        Action button = action(glue, R.id.wwm_action);
        assertNotNull("no Watch With Me button in the player:\n" + app.texts(), button);
        glue.onActionClicked(button);
        WatchWithMeFragment wwm = app.await(WatchWithMeFragment.class);
        WebView page = findWebView(wwm.getView());
        assertNotNull(app.texts(), page);
        String link = Shadows.shadowOf(page).getLastLoadedUrl();
        String host = app.activity.getString(R.string.watch_with_me_host);
        assertTrue(link, link.startsWith(host) && link.length() > host.length());
    }

    /** Waits for the player to come to the front with the content, and answers it. */
    private PlaybackFragment playing(Predicate<CommonInfo> content) {
        PlaybackFragment player = app.await(PlaybackFragment.class);
        app.waitFor(() -> app.activity.isPlaybackToFront() && player.getCurrentPlayback() != null
                && content.test(player.getCurrentPlayback()));
        assertTrue("the player is not in front:\n" + app.texts(), app.activity.isPlaybackToFront());
        assertNotNull(app.texts(), player.getCurrentPlayback());
        return player;
    }

    private static String channelId(CommonInfo info) {
        return info instanceof EpgProgram ? ((EpgProgram) info).getChannelId()
                : info instanceof TvChannelUnit ? ((TvChannelUnit) info).getChannelId() : null;
    }

    private static Action action(VideoPlayerGlue glue, int id) {
        ObjectAdapter actions = glue.getControlsRow() == null ? null : glue.getControlsRow().getSecondaryActionsAdapter();
        for (int i = 0; actions != null && i < actions.size(); i++) {
            if (actions.get(i) instanceof Action && ((Action) actions.get(i)).getId() == id) {
                return (Action) actions.get(i);
            }
        }
        return null;
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
