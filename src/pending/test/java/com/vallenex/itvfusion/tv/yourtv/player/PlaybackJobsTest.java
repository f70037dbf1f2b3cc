package com.vallenex.itvfusion.tv.yourtv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.start.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The player's jobs through PlaybackFragment as SingleActivity hosts it: what the screens ask (startPlayback) and
 * the remote's keys, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackJobsTest {
    @Rule
    public final RunningApp app = new RunningApp();

    private CommonInfo channel(String id) {
        return app.managers.epg.getChannelWithId(id);
    }

    @Test
    public void aLiveChannelPlaysFullScreen() throws Exception {
        // (home plays News One behind it from the start; the user picks Info 24)
        MinervaPlayer player = app.play(channel("c2"), 0, PlayMode.LIVE);

        assertTrue(app.activity.isPlaybackToFront());
        assertEquals(PlayMode.LIVE, player.getMode());
        assertTrue(player.getCurrentPlayback().getSavedPlayerVideoUrl().endsWith("/media/live-c2.m3u8"));
    }

    @Test
    public void zappingUpDownAndByNumberChangesTheChannel() throws Exception {
        app.play(channel("c2"), 0, PlayMode.LIVE);

        app.press(KeyEvent.KEYCODE_CHANNEL_UP);
        RunningApp.waitFor(() -> app.playing("c3"));
        assertTrue("channel up: 103", app.playing("c3"));

        app.press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        RunningApp.waitFor(() -> app.playing("c2"));
        assertTrue("channel down: 102 " + app.player().getCurrentContent().getContentId() + " playing=" + app.player().isPlaying() + "\n" + Start.texts(app.activity), app.playing("c2"));

        app.press(KeyEvent.KEYCODE_1);
        app.press(KeyEvent.KEYCODE_0);
        app.press(KeyEvent.KEYCODE_4);
        RunningApp.waitFor(() -> app.playing("c4"));
        assertTrue("104 typed", app.playing("c4"));
    }

    @Test
    public void pauseSeekAndFastForwardMoveThePosition() throws Exception {
        CommonInfo programme = app.catchUpProgramme();
        MinervaPlayer player = app.play(programme, 0, PlayMode.CUTV);

        app.press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        RunningApp.waitFor(player::isPaused);
        long paused = player.getCurrentPosition();
        Start.run(3000);
        assertTrue(player.isPaused());
        assertEquals("paused, the position stays", paused, player.getCurrentPosition(), 500);

        app.press(KeyEvent.KEYCODE_MEDIA_PLAY);
        RunningApp.waitFor(player::isPlaying);
        // the controls that the play brought up hide again; then the right key steps forward (30 s)
        RunningApp.waitFor(() -> !app.activity.getPlaybackFragment().isControlsOverlayVisible());
        long[] from = {player.getCurrentPosition(), SystemClock.uptimeMillis()};
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        RunningApp.waitFor(() -> gain(player, from) >= 25_000);
        assertTrue("seek: " + gain(player, from), gain(player, from) >= 25_000);

        from[0] = player.getCurrentPosition();
        from[1] = SystemClock.uptimeMillis();
        app.press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        RunningApp.waitFor(() -> SystemClock.uptimeMillis() - from[1] > 3000 && gain(player, from) > SystemClock.uptimeMillis() - from[1]);
        assertTrue("fast forward: " + gain(player, from), gain(player, from) > SystemClock.uptimeMillis() - from[1]);
    }

    /** How far the position went beyond the time that passed since from (position, clock). */
    private static long gain(MinervaPlayer player, long[] from) {
        return player.getCurrentPosition() - from[0] - (SystemClock.uptimeMillis() - from[1]);
    }

    @Test
    @Config(shadows = ShadowMediaPlayerWithTracks.class)
    public void theSubtitleChoiceChangesTheTrack() throws Exception {
        MinervaPlayer player = app.play(app.catchUpProgramme(), 0, PlayMode.CUTV);
        RunningApp.waitFor(player::hasSubtitleTracks);

        // the captions key opens the choices (audio, subtitles); in the subtitles' list, "Off" then English
        app.press(KeyEvent.KEYCODE_CAPTIONS);
        for (String step : new String[]{"wait:1000", "DPAD_DOWN", "DPAD_CENTER", "wait:1000", "DPAD_DOWN", "DPAD_CENTER"}) {
            Start.run(Start.play(app.activity, step, app.port));
        }
        RunningApp.waitFor(() -> Integer.valueOf(ShadowMediaPlayerWithTracks.SUBTITLE_EN).equals(subtitle()));

        assertEquals(Integer.valueOf(ShadowMediaPlayerWithTracks.SUBTITLE_EN), subtitle());
    }

    private static Integer subtitle() {
        return ShadowMediaPlayerWithTracks.selected.get(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
    }

    @Test
    public void aProgrammeOnDemandResumesFromItsBookmark() throws Exception {
        Playable programme = (Playable) app.catchUpProgramme();
        programme.setPosition(600);
        app.managers.edge.setBookmark(programme);

        // the details screen's Resume: the content as the backend now tells it, from its position
        CommonInfo again = app.item(programme.getContentId());
        MinervaPlayer player = app.play(again, ((Playable) again).getPosition(), PlayMode.getDefault(again));

        long position = player.getCurrentPosition();
        assertTrue("position " + position, position >= 600_000 && position < 660_000);
    }
}
