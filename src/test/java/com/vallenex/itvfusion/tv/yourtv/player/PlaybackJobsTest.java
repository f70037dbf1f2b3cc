/*
 * Drives the player the way the screens and the remote do: each test logs in through the
 * RunningApp rule (or navigates from home), starts playback of a channel, a catch-up programme or
 * a title, sends keys with app.play, then waits with app.waitFor before asserting on the
 * MinervaPlayer, the activity's views or the visible texts. Most assertions repeat the condition
 * just waited for, so a failure prints app.texts(). Tests that need other backend data start a
 * second BackendServer, point app.port at it before logging in, and restore the rule's port in
 * finally. Position checks go through gain, which subtracts the clock time that passed, so normal
 * playback does not count as a seek.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.ItvParentObject;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.VideoDetailsFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodFiltersFragment;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RunningApp;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import opbackend.BackendServer;


/**
 * The player's jobs through PlaybackFragment as SingleActivity hosts it: what the screens ask
 * (startPlayback) and the remote's keys, against the backend stand-in, logged in on home.
 * Over a catch-up programme, the channel change dialog takes the arrow keys while it is open, and so do
 * the buttons of a channel's app offer while it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackJobsTest {
    /**
     * Each test gets a fresh running app from this rule: its activity, managers, backend port and
     * the key and wait helpers; the app-offer tests reassign its port and put it back.
     */
    @Rule
    public final RunningApp app = new RunningApp();

    /**
     * Looks a channel up by id in the EPG manager of the logged-in app; the tests use ids from c1
     * to c7.
     */
    private CommonInfo channel(String id) {
        return app.managers().epg.getChannelWithId(id);
    }

    @Test
    public void aLiveChannelPlaysFullScreen() {
        // Login must come first: startPlayback and the channel lookups use the managers that the
        // login fills.
        app.logIn();
        MinervaPlayer player = app.startPlayback(channel("c2"), 0, PlayMode.LIVE);

        assertTrue(app.activity.isPlaybackToFront());
        assertEquals(PlayMode.LIVE, player.getMode());
        // The saved URL ends in the channel's own id, which ties the stream that the player opened
        // to the channel asked for.
        assertTrue(player.getCurrentPlayback().getSavedPlayerVideoUrl().endsWith("/media/live-c2.m3u8"));
    }

    @Test
    public void zappingUpDownAndByNumberChangesTheChannel() {
        app.logIn();
        app.startPlayback(channel("c2"), 0, PlayMode.LIVE);

        // Each zap is awaited before the next key, so CHANNEL_DOWN starts from c3 and not from a
        // tune still in progress; the messages give the channel numbers (102, 103, 104).
        app.play("CHANNEL_UP");
        app.waitFor(() -> app.playing("c3"));
        assertTrue("channel up: 103\n" + app.texts(), app.playing("c3"));

        app.play("CHANNEL_DOWN");
        app.waitFor(() -> app.playing("c2"));
        assertTrue("channel down: 102\n" + app.texts(), app.playing("c2"));

        // Three digit keys in a row make one number, 104, which tunes c4.
        app.play("1", "0", "4");
        app.waitFor(() -> app.playing("c4"));
        assertTrue("104 typed\n" + app.texts(), app.playing("c4"));
    }

    @Test
    public void pauseSeekAndFastForwardMoveThePosition() throws Exception {
        app.logIn();
        MinervaPlayer player = app.startPlayback(app.catchUpProgramme(), 0, PlayMode.CUTV);

        app.play("MEDIA_PAUSE");
        app.waitFor(player::isPaused);
        // The position is read once the pause is confirmed; after 3 s of idling it may drift by at
        // most the 500 ms tolerance of the assertEquals below.
        long paused = player.getCurrentPosition();
        RunningApp.idle(3000);
        assertTrue("paused: playing " + player.isPlaying() + ", active " + player.isActive() + "\n" + app.texts(), player.isPaused());
        assertEquals("paused, the position stays", paused, player.getCurrentPosition(), 500);

        app.play("MEDIA_PLAY");
        // Play first has to be confirmed, otherwise the seek below would be measured from a paused
        // start.
        app.waitFor(player::isPlaying);
        // the controls that the play brought up hide again; then the right key steps forward (30 s)
        app.waitFor(() -> !app.activity.getPlaybackFragment().isControlsOverlayVisible());
        // The baseline is an array, so the lambdas can read it and the fast-forward step can reset
        // it in place, which a captured local variable would not allow.
        long[] from = {player.getCurrentPosition(), SystemClock.uptimeMillis()};
        app.play("DPAD_RIGHT");
        // gain must reach 25 s of the 30 s step; for example, a position that goes from 10 000 to
        // 41 000 while 1 000 ms pass gives 41 000 - 10 000 - 1 000 = 30 000, which passes.
        app.waitFor(() -> gain(player, from) >= 25_000);
        assertTrue("seek: " + gain(player, from), gain(player, from) >= 25_000);

        // The baseline is reset, so the fast-forward gain does not include the 30 s step.
        from[0] = player.getCurrentPosition();
        from[1] = SystemClock.uptimeMillis();
        app.play("MEDIA_FAST_FORWARD");
        // gain > elapsed means the position moved more than twice the clock: after 4 000 ms it
        // must have gone past 8 000 ms; the 3 s minimum keeps a small early jump from passing.
        app.waitFor(() -> SystemClock.uptimeMillis() - from[1] > 3000 && gain(player, from) > SystemClock.uptimeMillis() - from[1]);
        assertTrue("fast forward: " + gain(player, from), gain(player, from) > SystemClock.uptimeMillis() - from[1]);
    }

    @Test
    public void aSeekBackToTheStartReadsPositionZero() throws Exception {
        app.logIn();
        MinervaPlayer player = app.startPlayback(app.catchUpProgramme(), 0, PlayMode.CUTV);
        RunningApp.idle(3000);

        // The seek is called on the player directly, not through a key, so no controls or dialogs
        // are involved.
        player.seekTo(0);
        // the seek completes and the position is read at once, before the player moves on
        ShadowLooper.idleMainLooper();
        // Exact zero, with no tolerance, is possible only because the looper was idled just once
        // and no playback time has yet been added.
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void playStaysPausedWhileAnotherAppHoldsTheAudio() throws Exception {
        app.logIn();
        MinervaPlayer player = app.startPlayback(app.catchUpProgramme(), 0, PlayMode.CUTV);
        app.play("MEDIA_PAUSE");
        // The pause is confirmed before the focus response is rigged, so the failed request
        // applies only to the later MEDIA_PLAY.
        app.waitFor(player::isPaused);

        // another app holds the audio focus, so the system refuses the player's request
        Shadows.shadowOf((AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // The wait step lets 3 s pass after the key, time enough for a play to take hold; the
        // player must still report paused.
        app.play("MEDIA_PLAY", "wait:3000");
        assertTrue("playing " + player.isPlaying(), player.isPaused());
    }

    @Test
    public void aPauseShowsInTheMediaSession() throws Exception {
        app.logIn();
        MinervaPlayer player = app.startPlayback(app.catchUpProgramme(), 0, PlayMode.CUTV);

        app.play("MEDIA_PAUSE");
        // The test waits for both conditions: the player's pause alone does not show that the
        // session state has been updated.
        app.waitFor(() -> player.isPaused() && sessionState() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals("playing " + player.isPlaying(), PlaybackStateCompat.STATE_PAUSED, sessionState());
    }

    /** The state that the app's media session gives the system (its controllers). */
    private int sessionState() {
        // Reads the state through the MediaControllerCompat attached to the activity, as an
        // outside controller would see it.
        return MediaControllerCompat.getMediaController(app.activity).getPlaybackState().getState();
    }

    @Test
    public void theChannelChangeDialogOverACatchUpProgrammeTakesTheArrowKeys() throws Exception {
        app.logIn();
        MinervaPlayer player = app.startPlayback(app.catchUpProgramme(), 0, PlayMode.CUTV);
        // Once the overlay is hidden, DPAD_DOWN goes to the playback and opens the channel change
        // dialog instead of moving inside the controls.
        app.waitFor(() -> !app.activity.getPlaybackFragment().isControlsOverlayVisible());
        // The dialog is detected by its message string among the screen's texts, not by a view id.
        String ask = app.activity.getString(R.string.change_channel_confirmation_msg);
        app.play("DPAD_DOWN", "wait:1000");
        assertTrue(app.texts(), app.texts().contains(ask));
        // RIGHT does not seek the programme behind the dialog; DOWN moves to No, which closes it
        long[] from = {player.getCurrentPosition(), SystemClock.uptimeMillis()};
        app.play("DPAD_RIGHT", "wait:2000", "DPAD_DOWN", "wait:1000", "DPAD_CENTER", "wait:1000");
        assertTrue("seek behind the dialog: " + gain(player, from), gain(player, from) < 25_000);
        // After No the dialog's message is gone and the catch-up programme is still playing, not
        // retuned.
        assertTrue(app.texts(), !app.texts().contains(ask) && player.isPlaying());
    }

    @Test
    public void theAppOffersButtonsKeepTheKeysAndDismissHidesIt() throws Exception {
        // 107's app (Arena) with its prompt data: the offer shows over the channel with Go to Arena focused, which
        // LEFT leaves focused.
        int port = app.port;
        // The saved port belongs to the rule's server; the new one, started with the seed file for
        // the app offer, must be in app.port before logIn so the login reaches it.
        app.port = BackendServer.start(0, Paths.get("src/test/start/arena-seed.json"));
        try {
            app.logIn();
            app.startPlayback(channel("c7"), 0, PlayMode.LIVE);
            View offer = app.activity.findViewById(R.id.app_prompt);
            app.waitFor(() -> offer.getVisibility() == View.VISIBLE);
            app.play("DPAD_LEFT");
            assertTrue(app.texts(), app.activity.findViewById(R.id.app_prompt_launch).isFocused());
            // From the launch button RIGHT reaches the dismiss button, so the offer's buttons take
            // the arrow keys in both directions.
            app.play("DPAD_RIGHT");
            assertTrue(app.texts(), app.activity.findViewById(R.id.app_prompt_dismiss).isFocused());
            // After dismissing, both the offer and the player's controls overlay must be hidden,
            // so the press did not also reach the controls.
            app.play("DPAD_CENTER", "wait:3000");
            assertTrue(app.texts(), offer.getVisibility() != View.VISIBLE
                    && !app.activity.getPlaybackFragment().isControlsOverlayVisible());
        } finally {
            // The extra server is stopped and the rule's port restored even when an assertion
            // fails, so the rule's own teardown sees its own server.
            BackendServer.stop(app.port);
            app.port = port;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void goToTheAppOverAChannelGivesItsLinkNoAsset() throws Exception {
        // Arena's offer on 107, whose link asks for an asset; a channel's programme has none.
        int port = app.port;
        // The seed is edited in place: the second external app's first event gets a link with an
        // {assetId} placeholder, and its prompt gets short timings so the offer shows soon.
        app.port = BackendServer.start(0, RunningApp.seed(seed -> {
            Map<String, Object> arena = ((List<Map<String, Object>>) seed.get("externalApps")).get(1);
            ((List<Map<String, Object>>) arena.get("events")).get(0).put("link", "arena://live?asset={assetId}");
            arena.put("prompt", Map.of("offerDelay", 2, "retryTimeout", 3, "notificationTimeout", 5, "maxRetries", 1));
        }));
        try {
            app.logIn();
            app.startPlayback(channel("c7"), 0, PlayMode.LIVE);
            View offer = app.activity.findViewById(R.id.app_prompt);
            app.waitFor(() -> offer.getVisibility() == View.VISIBLE);
            // The launch button has the focus when the offer shows, so CENTER follows the link.
            app.play("DPAD_CENTER", "wait:1000");
            // Robolectric records the intent that was started; for a live channel the placeholder
            // is replaced with nothing, leaving "asset=" empty.
            assertEquals("arena://live?asset=", Shadows.shadowOf(app.activity).getNextStartedActivity().getDataString());
        } finally {
            BackendServer.stop(app.port);
            app.port = port;
        }
    }

    /** How far the position went beyond the time that passed since from (position, clock). */
    private static long gain(MinervaPlayer player, long[] from) {
        // For example, a position from 5 000 to 9 000 over 4 000 ms of clock gives a gain of 0, as
        // plain playback does; only a seek or faster play makes it positive.
        return player.getCurrentPosition() - from[0] - (SystemClock.uptimeMillis() - from[1]);
    }

    @Test
    @Config(shadows = ShadowMediaPlayerWithTracks.class)
    public void theAudioChoiceChangesTheTrack() throws Exception {
        app.logIn();
        MinervaPlayer player = app.startPlayback(app.catchUpProgramme(), 0, PlayMode.CUTV);
        // Waiting for the tracks first ensures the English default being read comes from the
        // shadow's track list, not from an empty player.
        app.waitFor(player::hasAudioTracks);
        assertEquals(Integer.valueOf(ShadowMediaPlayerWithTracks.AUDIO_EN), audio());

        // the captions key opens the choices (audio focused, subtitles); in the audio's list, English then French
        app.play("CAPTIONS", "wait:1000", "DPAD_CENTER", "wait:1000", "DPAD_DOWN", "DPAD_CENTER");
        app.waitFor(() -> Integer.valueOf(ShadowMediaPlayerWithTracks.AUDIO_FR).equals(audio()));

        assertEquals(app.texts(), Integer.valueOf(ShadowMediaPlayerWithTracks.AUDIO_FR), audio());
    }

    private static Integer audio() {
        // Reads the static map of the shadow, which keeps the last selected index for each track
        // type, or null if none is selected.
        return ShadowMediaPlayerWithTracks.selected.get(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
    }

    @Test
    public void aProgrammeOnDemandResumesFromItsBookmark() throws Exception {
        app.logIn();
        Playable programme = (Playable) app.catchUpProgramme();
        // The bookmark is in seconds: 600 here is expected to become a player position from 600
        // 000 ms to under 660 000 ms.
        programme.setPosition(600);
        app.managers().edge.setBookmark(programme);

        // the details screen's Resume: the content as the backend now tells it, from its position
        CommonInfo again = app.item(programme.getContentId());
        MinervaPlayer player = app.startPlayback(again, ((Playable) again).getPosition(), PlayMode.getDefault(again));

        long position = player.getCurrentPosition();
        // The upper bound allows up to a minute of playback past the bookmark; a start from 0 or a
        // position taken as milliseconds would fail.
        assertTrue("position " + position, position >= 600_000 && position < 660_000);
    }

    @Test
    public void anEpisodesEndCreditsOfferTheNextEpisode() throws Exception {
        app.logIn();
        CommonInfo episode = app.item("ser-coast-s1e1");
        // Its end credits (the last minute of the host's hour) begin some seconds after this position.
        app.startPlayback(episode, 0, PlayMode.getDefault(episode)).seekTo(3535_000);
        app.waitFor(() -> app.texts().contains("Dunes"));
        assertTrue(app.texts(), app.texts().contains("Dunes"));
    }

    @Test
    public void aTitlesAdPlaysThenItsContent() {
        // The helper's click time is not needed here; the ad has to play first, and no limit is
        // placed on its wait.
        play("Harbour Lights");
        app.waitFor(() -> app.player().isAdDisplayed() && app.player().isPlaying());
        assertTrue("no ad plays:\n" + app.texts(), app.player().isAdDisplayed() && app.player().isPlaying());
        // The ad's URL ends in the title's id, m1, the same title whose content then plays.
        assertTrue(app.activity.getAdsPlayerController().getAdVideoUrl().endsWith("/media/ad-m1.mp4"));

        app.waitFor(() -> app.playing("m1"));
        assertTrue(app.texts(), app.playing("m1"));
    }

    @Test
    public void aTitlesYearShowsOnceBesideItsName() throws Exception {
        app.logIn();
        app.startPlayback(app.item("m1"), 0, PlayMode.VOD);
        // CENTER brings up the controls, which hold the title and year views.
        app.play("DPAD_CENTER");
        TextView title = app.activity.findViewById(R.id.fullscreen_title);
        TextView year = app.activity.findViewById(R.id.fullscreen_title_year);
        // Joining the two views with one space fails if the year also appears in the title view or
        // is missing from its own view.
        assertEquals("Harbour Lights (2019)", title.getText() + " " + year.getText());
    }

    @Test
    public void aTitleWhoseAdCannotBeFetchedPlaysAtOnce() {
        // Quiet Shore stands past the three titles of On Demand's stripe: its See all shows it.
        app.clickItem(app.onDemand(), item -> item instanceof VodStorefrontManager.VodStorefrontCategoryStripe
                && "collection://vod.catalog".equals(((ItvParentObject) item).getUri()));
        app.clickItem(app.await(VodFiltersFragment.class), RunningApp.titled("Quiet Shore"));
        app.await(VideoDetailsFragment.class);
        // The clock is read before the click, so the check covers the whole wait until the content
        // plays.
        long asked = SystemClock.uptimeMillis();
        app.click(app.activity.getString(R.string.generic_btn_play));
        app.waitFor(() -> app.playing("m5"));
        assertTrue(app.texts(), app.playing("m5"));
        // Under 15 s from the click means playback did not wait for the ad that could not be
        // fetched.
        assertTrue("the content waited for an ad", SystemClock.uptimeMillis() - asked < 15_000);
    }

    /** Opens the title's details and plays it (the Play button); answers the clock's time of the click. */
    private long play(String title) {
        // Opens the title's details screen from its title; the Play button is then clicked on that
        // screen.
        app.details(title);
        long asked = SystemClock.uptimeMillis();
        app.click(app.activity.getString(R.string.generic_btn_play));
        return asked;
    }

    @Test
    public void theLastChannelKeyShowsTheRecentlyWatchedChannelsAndOneTunes() {
        app.logIn();
        app.startPlayback(channel("c3"), 0, PlayMode.LIVE);
        // Each channel is watched past the 10 s mark before the next tune, so c3 and then c4 count
        // as watched, and the list has channels to show.
        watch();
        app.play("1", "0", "4");
        app.waitFor(() -> app.playing("c4"));
        watch();
        app.play("1", "0", "3");
        // The overlay must also be hidden, so the LAST_CHANNEL key goes to the playback and not to
        // the controls.
        app.waitFor(() -> app.playing("c3") && !app.activity.getPlaybackFragment().isControlsOverlayVisible());

        app.key("LAST_CHANNEL");
        View recent = app.activity.findViewById(R.id.recently_watched_container);
        app.waitFor(() -> RunningApp.findText(recent, "Family"::contentEquals) != null);
        assertNotNull(app.texts(), RunningApp.findText(recent, "Family"::contentEquals));

        // with the list up, the key again moves the focus to its first channel, the latest left
        app.play("LAST_CHANNEL", "wait:1000", "DPAD_CENTER", "wait:1000");
        app.waitFor(() -> app.playing("c4"));
        assertTrue(app.texts(), app.playing("c4"));
    }

    @Test
    public void upFromTheControlsWithNoRecentChannelsKeepsTheFocusOnThem() {
        // 101, the only channel watched: no recent channels, so their row stays hidden and UP does not reach it
        app.logIn();
        app.startPlayback(channel("c1"), 0, PlayMode.LIVE);
        // CENTER shows the controls, two LEFT presses move inside them, then UP meets no row
        // above.
        app.play("DPAD_CENTER", "wait:1000", "DPAD_LEFT", "DPAD_LEFT", "DPAD_UP", "wait:1000");
        assertTrue(app.texts(), app.activity.getPlaybackFragment().isControlsOverlayVisible()
                && app.activity.getPlaybackFragment().getView().hasFocus());
    }

    @Test
    public void aChannelWithAnAppThatOffersNothingPlaysOn() {
        // 107 has an app's event whose entry in the app library sets no offer (no delays, no displays)
        app.logIn();
        // The default seed's c7 event sets no offer, so tuning away to 102 must not be blocked by
        // a prompt.
        app.startPlayback(channel("c7"), 0, PlayMode.LIVE);
        app.play("1", "0", "2");
        app.waitFor(() -> app.playing("c2"));
        assertTrue(app.texts(), app.playing("c2"));
    }

    /** Watches the channel for longer than it takes to count as watched (10 s of the wall clock). */
    private void watch() {
        // The wall clock is used because 10 s of waiting is needed; the extra 500 ms is a margin
        // beyond the threshold.
        long until = System.currentTimeMillis() + 10_500;
        app.waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void theAdultChannelTypedWhileLockedAsksItsPinAndPlaysAfterIt() {
        app.logIn();
        app.startPlayback(channel("c2"), 0, PlayMode.LIVE);
        // Typing 106 while locked tunes to c6, which shows the restricted content message instead
        // of playing.
        app.play("1", "0", "6");
        app.waitFor(() -> app.texts().contains(app.activity.getString(R.string.parental_lbl_restricted_content)));
        app.play("DPAD_CENTER");
        app.waitFor(() -> app.activity.getCurrentFocus() != null && app.activity.getCurrentFocus().getId() == R.id.parental_pin);
        // A PIN that is refused shows the wrong-PIN message and c6 stays unplayed; the next one,
        // the seed's PIN, plays it.
        app.play("type:0000", "ENTER", "wait:1000");
        assertTrue(app.texts(), app.texts().contains(app.activity.getString(R.string.generic_msg_er_wrong_pin)) && !app.playing("c6"));
        app.play("type:1234", "ENTER");
        app.waitFor(() -> app.playing("c6"));
        assertTrue(app.texts(), app.playing("c6"));
    }

    @Test
    public void afterTheMenusUnlockTheAdultChannelIsInLiveTvAndTheGuide() {
        HomeFragment home = app.logIn();
        // The unlock comes from the menu, not from a channel; the same PIN field then takes the
        // code.
        app.click(app.activity.getString(R.string.parental_btn_nav_item_unlock));
        app.waitFor(() -> app.activity.getCurrentFocus() != null && app.activity.getCurrentFocus().getId() == R.id.parental_pin);
        app.play("type:1234", "ENTER", "wait:2000");
        app.select(home, "Live TV");
        View liveTv = app.await(VodStorefrontFragment.class).getView();
        // After the unlock the adult channel's card must appear in the Live TV storefront.
        app.waitFor(() -> RunningApp.card(liveTv, RunningApp.titled("Night Zone")) != null);
        assertTrue(app.texts(), RunningApp.card(liveTv, RunningApp.titled("Night Zone")) != null);
        EpgFragment guide = app.guide(home);
        // The guide's lineup must also hold c6, so the unlock reaches both lists.
        assertTrue(app.texts(), java.util.Arrays.stream(guide.getChannelLineup()).anyMatch(ch -> "c6".equals(ch.getChannelId())));
    }
}
