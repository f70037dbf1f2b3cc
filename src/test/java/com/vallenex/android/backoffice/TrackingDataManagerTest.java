/*
 * Logs in against a local BackendServer and checks through BackendServer.streams() that
 * TrackingDataManager takes a stream when playback is requested and gives it back when released.
 * The singleton is set up twice: first with the session's own stream-management setting, for a PRM
 * playback of the first channel, then with old stream management forced, for a plain URL.
 * instantiate must come before getInstance, and release is needed between the two set-ups and
 * after each test. waitFor polls the server's list, because a release shows up there only after
 * the main looper runs.
 */
package com.vallenex.android.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ItvSessionTest;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.PlayableResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import opbackend.BackendServer;

/** The player's stream as the backend counts it: held when playback starts, given back when it stops. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvSessionTest.App.class)
public class TrackingDataManagerTest {
    private int port;
    private ItvSession session;

    @Before
    public void startServer() throws Exception {
        port = BackendServer.start(0);
        session = ItvSessionTest.newSession();
    }

    @After
    public void stopServer() {
        // The singleton is released first so it does not outlive the session and the server it was
        // built on.
        TrackingDataManager.release();
        session.shutdown();
        BackendServer.stop(port);
    }

    @Test
    public void theStreamOfThePrmOrOfTheTrackingIsHeldAndGivenBack() throws Exception {
        ManagerHolder managers = ItvSessionTest.login(session, port, "demo", "demo123");
        TrackingDataManager.TrackingInfoProvider provider =
                new TrackingDataManager.TrackingInfoProvider(managers.sessionData.getDeviceId());
        // The last argument chooses the stream management; here it comes from the logged-in
        // session's data.
        TrackingDataManager.instantiate(RuntimeEnvironment.getApplication(), provider, managers.sessionData, managers.edge,
                managers.sessionData.hasOldStreamManagement());
        // The first channel of the lineup, requested from the PRM for the native player, gives the
        // resource whose stream is held.
        PlayableResource live = ItvSessionTest.await(
                managers.prmManager.requestPlayback(managers.epg.getChannelLineup()[0], PlayerType.NATIVE));
        TrackingDataManager.getInstance().requestStream(live);
        // The hold is checked at once, while the release below is polled.
        assertEquals(1, BackendServer.streams().size());
        TrackingDataManager.getInstance().releaseStream();
        assertTrue("the PRM's stream is given back", waitFor(List::isEmpty).isEmpty());

        // old stream management: the backend's stream tracking grants the stream
        TrackingDataManager.release();
        // true forces old stream management, so the stream is granted through the backend's stream
        // tracking.
        TrackingDataManager.instantiate(RuntimeEnvironment.getApplication(), provider, managers.sessionData, managers.edge, true);
        String url = "http://127.0.0.1:" + port + "/media/ch1.m3u8";
        TrackingDataManager.getInstance().requestStream(PlayableResource.forUrl(url));
        // The tracked stream record carries the URL that was played.
        assertEquals(url, waitFor(s -> s.size() == 1).get(0).get("url"));
        TrackingDataManager.getInstance().releaseStream();
        assertTrue("the tracked stream is given back", waitFor(List::isEmpty).isEmpty());
    }

    /**
     * Polls for up to 10 seconds, each round running 100 ms of the Robolectric main looper and
     * sleeping 20 ms; it returns the last list even when the condition never holds, so the
     * caller's assert reports it.
     */
    private static List<Map<String, Object>> waitFor(Predicate<List<Map<String, Object>>> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        List<Map<String, Object>> streams = BackendServer.streams();
        while (!condition.test(streams) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            streams = BackendServer.streams();
        }
        return streams;
    }
}
