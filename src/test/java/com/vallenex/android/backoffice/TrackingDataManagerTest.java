package com.vallenex.android.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ItvSessionTest;
import com.vallenex.android.ManagerHolder;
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

/** The player's stream as the backend counts it: asked for when playback starts, given back when it stops. */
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
        TrackingDataManager.release();
        session.shutdown();
        BackendServer.stop(port);
    }

    @Test
    public void aStreamIsRequestedAndReleased() throws Exception {
        ManagerHolder managers = ItvSessionTest.login(session, port, "demo", "demo123");
        TrackingDataManager.instantiate(RuntimeEnvironment.getApplication(),
                new TrackingDataManager.TrackingInfoProvider(managers.sessionData.getDeviceId()),
                managers.sessionData, managers.edge, managers.sessionData.hasOldStreamManagement());
        String url = "http://127.0.0.1:" + port + "/media/ch1.m3u8";

        TrackingDataManager.getInstance().requestStream(PlayableResource.forUrl(url));
        List<Map<String, Object>> streams = waitFor(s -> s.size() == 1);
        assertEquals(url, streams.get(0).get("url"));

        TrackingDataManager.getInstance().releaseStream();
        assertTrue(waitFor(List::isEmpty).isEmpty());
    }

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
