/*
 * Plays a VOD asset through MinervaPlayerImpl against a local backend and Robolectric's
 * ShadowMediaPlayer, and records the listener's events in a list. Before each test the server
 * starts and then a session is built; after each test the session shuts down before the server
 * stops. The test sets a start position and runs the main looper. It then checks the playing
 * state, the position, the saved URL and, after more looper time, the completion event.
 */
package com.vallenex.android.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ItvSessionTest;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableResource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import opbackend.BackendServer;

/** The default engine opens a stream of the backend stand-in, starts it at the asked position (the bookmark) and tells its end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvSessionTest.App.class)
public class MinervaPlayerImplTest {
    private int port;
    private ItvSession session;

    @Before
    public void startServer() throws Exception {
        // The port the server returns is used to build the media URL, and it is needed again to
        // stop the server.
        port = BackendServer.start(0);
        session = ItvSessionTest.newSession();
    }

    @After
    public void stopServer() {
        session.shutdown();
        BackendServer.stop(port);
    }

    @Test
    public void aStreamStartsAtTheAskedPositionAndEnds() throws Exception {
        String url = "http://127.0.0.1:" + port + "/media/m1.mp4";
        ItvVodAssetObject movie = ItvJSONParser.parse(ItvVodAssetObject.class,
                new JSONObject("{\"contentType\": \"ASSET\", \"id\": \"m1\", \"title\": \"Harbour Lights\", \"duration\": 6120}"));
        // Registers the URL with ShadowMediaPlayer as a 600,000 ms (ten-minute) stream with a 100
        // ms preparation delay, so playback advances with the looper's clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600_000, 100));
        MinervaPlayerImpl player = new MinervaPlayerImpl(RuntimeEnvironment.getApplication());
        List<Integer> events = new ArrayList<>();
        player.addPlayerListener(new MinervaPlayerCallback() {
            @Override
            public void onInfo(int what, int arg1, int arg2) {
                events.add(what);
            }

            @Override
            public void onError(int what, int extra) {
                // Errors are stored shifted, so an error code of 1 is recorded as -1001, apart
                // from the info codes and the -1 that marks completion.
                events.add(-what - 1000);
            }

            @Override
            public void onPlayComplete() {
                events.add(-1);
            }
        });

        // 120_000 is the start position in ms. After five seconds of looper time the position
        // should be about 125,000, hence the window from 120,000 to 130,000.
        player.setVideo(movie, PlayableResource.forUrl(url), PlayMode.VOD, 120_000, true, false, null);
        player.start();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertTrue("started: " + events, events.contains(3));
        assertTrue(player.isPlaying());
        long position = player.getCurrentPosition();
        assertTrue("position " + position, position >= 120_000 && position < 130_000);
        assertEquals(url, player.getCurrentPlayback().getSavedPlayerVideoUrl());

        // Eight more minutes carry the position past the 600,000 ms end: 125,000 + 480,000 =
        // 605,000.
        ShadowLooper.idleMainLooper(8, TimeUnit.MINUTES);
        assertTrue("the end of the stream is told: " + events, events.contains(-1));
    }
}
