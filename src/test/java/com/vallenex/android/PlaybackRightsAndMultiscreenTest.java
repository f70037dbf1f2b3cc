/*
 * Logs a session into a BackendServer on a fresh port before each test, then checks the PRM
 * manager's playback answers and the StbManager's multiscreen traffic. Phone plays the customer's
 * other devices: it logs in over raw HTTP with its own device uuid, then calls the server's /api
 * collections with the token it got. This lets the tests take up streams, add favourites and read
 * what the session sent. StbManager is reached through the static instantiate and getInstance, so
 * it is released after each test, before the session is shut down and the server stopped.
 */
package com.vallenex.android;

import static com.vallenex.android.ItvSessionTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MscsHttpCommunicator;
import com.vallenex.android.multiscreen.StbManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import opbackend.BackendServer;

/**
 * The playback rights manager and the multiscreen service of a logged-in session against the backend stand-in, with
 * the customer's other devices (phones) talking to the backend over plain HTTP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvSessionTest.App.class)
public class PlaybackRightsAndMultiscreenTest {
    private int port;
    private ItvSession session;
    private ManagerHolder managers;

    @Before
    public void login() throws Exception {
        port = BackendServer.start(0);
        session = new ItvSession(RuntimeEnvironment.getApplication(), DeviceFollowData.DeviceType.ANDROID_TV,
                EnumSet.noneOf(ServicePackage.Feature.class), false, new CasIdProvider(), null);
        managers = ItvSessionTest.login(session, port, "demo", "demo123");
    }

    @After
    public void stop() {
        // The manager was created statically by startMultiscreen and would otherwise outlive this
        // test.
        StbManager.release();
        session.shutdown();
        BackendServer.stop(port);
    }

    /** Runs the main looper (its clock going on) until the condition holds, at most 30 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // If the condition never holds, the method simply returns after 30 s, so each caller
        // asserts the condition again afterwards.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Another device of the customer: it logs in with its own device id and calls the backend's collections. */
    private final class Phone {
        final String id;
        /**
         * Null while the constructor's login call runs, so that call sends no Authorization
         * header; every later call sends the authorization value from the login answer.
         */
        private String token;

        Phone(String id) throws Exception {
            this.id = id;
            token = ((JSONObject) call("POST", "client/login", new JSONObject().put("username", "demo").put("password", "demo123")
                    .put("device", new JSONObject().put("uuid", id).put("deviceName", "Phone " + id)))).getString("authorization");
        }

        /** The collection's answer (a JSONObject, a JSONArray or a plain value). */
        Object call(String method, String collection, JSONObject body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/" + collection).openConnection();
            c.setRequestMethod(method);
            if (token != null) {
                c.setRequestProperty("Authorization", token);
            }
            if (body != null) {
                // Output is enabled only when there is a body, so a GET with a null body sends
                // none.
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the response code sends the request; any status other than 200 fails the
            // test with the collection name as the message.
            assertEquals(collection, 200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                // nextValue parses whatever value the body holds, so callers cast it to the type
                // the collection returns.
                return new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
            }
        }
    }

    @Test
    public void thePrmGivesTheStreamOfAChannelAndOfAVodAsset() throws Exception {
        TvChannel channel = managers.epg.getChannelLineup()[0];
        PlayableResource live = await(managers.prmManager.requestPlayback(channel, PlayerType.NATIVE));
        assertTrue(live.getPlaybackUrl().contains("/media/live-" + channel.getContentId()));
        assertEquals(PlayableResource.Protocol.HLS, live.getPlayableProtocol());
        // Only a PRMContentSource carries the concurrency flag, so the resource is cast to it.
        assertTrue(((PRMManager.PRMContentSource) live).isConcurrencyChecked);

        Playable movie = (Playable) await(managers.edge.getDetailsPromiseByUri("collection://content.details?id=m1"));
        PlayableResource vod = await(managers.prmManager.requestPlayback(movie, PlayerType.NATIVE));
        assertTrue(vod.getPlaybackUrl().endsWith("/media/m1.mp4"));
        assertTrue("an ad plays before the title", vod.getVastUrl().contains("/vast/m1"));
    }

    @Test
    public void theStreamPastTheAccountsLimitIsRefused() throws Exception {
        // Each phone takes one stream, a channel and a movie, filling the account's limit of two
        // before the session asks for a third.
        new Phone("phone-1").call("POST", "prm/playback", new JSONObject().put("id", "c1"));
        new Phone("phone-2").call("POST", "prm/playback", new JSONObject().put("id", "m1"));
        TvChannel channel = managers.epg.getChannelLineup()[0];
        // the third stream is registered refused: its player fails, and the PRM tells why
        PlayableResource third = await(managers.prmManager.requestPlayback(channel, PlayerType.NATIVE));
        try {
            await(((PRMManager.PRMContentSource) third).getErrorReason(channel));
            fail("a third stream played");
        } catch (ExecutionException e) {
            PRMManager.ConcurrencyCheckResponse refused = ((PRMManager.ConcurrencyCheckException) e.getCause()).getConcurrencyCheckResponse();
            assertEquals(2, refused.streamLimit);
            assertEquals(2, refused.devicesCurrentlyPlaying.size());
        }
    }

    /** The StbManager of the session, started as the app starts it, and the phone once the manager knows it. */
    private ItvScreenDevice startMultiscreen(Phone phone) throws Exception {
        StbManager.instantiate(managers.sessionData, managers.edge);
        StbManager.getInstance().start(session.getContext(), 0);
        // An AtomicReference lets the lambda record the device, since a lambda can only capture
        // effectively final locals.
        AtomicReference<ItvScreenDevice> known = new AtomicReference<>();
        waitFor(() -> {
            try {
                // Each pass lists the devices known through MscsHttpCommunicator and matches the
                // phone by the uuid it logged in with. The checked InstantiationException is
                // wrapped because a BooleanSupplier cannot throw it.
                for (ItvScreenDevice d : StbManager.getInstance().getAllDevicesFrom(MscsHttpCommunicator.class)) {
                    if (d.getIdentifier().equals(phone.id)) {
                        known.set(d);
                    }
                }
            } catch (InstantiationException e) {
                throw new AssertionError(e);
            }
            return known.get() != null;
        });
        assertNotNull("the phone joined the device list", known.get());
        return known.get();
    }

    @Test
    public void aResyncPushedByTheServerReachesTheListener() throws Exception {
        Phone phone = new Phone("phone-1");
        startMultiscreen(phone);
        AtomicReference<StbManager.ResyncCommand> heard = new AtomicReference<>();
        // heard::set keeps the latest command; the listener is set after the phone has joined and
        // before the phone makes its change.
        StbManager.getInstance().setOnResyncCommandReceivedListener(heard::set);

        // The checks below expect this favourite change to come back to the session as a
        // VOD_FAVORITES resync naming m2.
        phone.call("POST", "user/addFavorite", new JSONObject().put("id", "m2"));
        waitFor(() -> heard.get() != null);
        assertNotNull("no resync arrived", heard.get());
        assertEquals(StbManager.ResyncCommand.Type.VOD_FAVORITES, heard.get().getType());
        assertEquals("m2", heard.get().getChangedContentId());
    }

    @Test
    public void aStatusWrittenToADeviceReachesIt() throws Exception {
        Phone phone = new Phone("phone-1");
        ItvScreenDevice device = startMultiscreen(phone);
        // 7 is the command id, which the phone must read back as CommandID.
        StbManager.getInstance().sendStatusUpdate(device, PlayStatus.NO_CONTENT.getValue(), 7);

        // Starts as an empty array so the length check reads 0 until the phone's first read
        // returns something.
        AtomicReference<JSONArray> read = new AtomicReference<>(new JSONArray());
        waitFor(() -> {
            try {
                // Each poll reads the phone's messages with GET mscs/read. A non-200 status fails
                // through call's own assertion, and any other exception, a body that is not an
                // array included, is rethrown as an AssertionError.
                read.set((JSONArray) phone.call("GET", "mscs/read", null));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return read.get().length() > 0;
        });
        assertFalse("nothing reached the phone", read.get().length() == 0);
        // The first message's payload must name the Status command, the command id 7, the status
        // value, and the session's own device id as the sender.
        JSONObject command = read.get().getJSONObject(0).getJSONObject("payload");
        assertEquals("Status", command.getString("Command"));
        assertEquals(7, command.getInt("CommandID"));
        assertEquals(PlayStatus.NO_CONTENT.getValue(), command.getInt("Status"));
        assertEquals(managers.sessionData.getDeviceId(), command.getString("DeviceID"));
    }
}
