package com.vallenex.itvfusion.tv.yourtv.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RunningApp;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import opbackend.Json;

/** A stream that the server refuses, through PlaybackFragment as SingleActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefusedStreamTest {
    /**
     * Sport Plus in a package that the customer has not: the server refuses its stream (returnCode 463); the customer
     * plays one stream at a time.
     */
    @SuppressWarnings("unchecked")
    @Rule
    public final RunningApp app = new RunningApp(RunningApp.seed(seed -> {
        Map<String, Object> sportPlus = ((List<Map<String, Object>>) seed.get("channels")).get(2);
        sportPlus.put("package", "pkg-premium");
        ((List<Map<String, Object>>) seed.get("customers")).get(0).put("maxStreams", 1);
    }));

    @Test
    public void aStreamRefusedByTheServerShowsItsError() {
        app.logIn();
        SingleActivity.startPlayback(app.activity, app.managers().epg.getChannelWithId("c3"), 0, PlayMode.LIVE);
        String message = app.activity.getString(R.string.generic_msg_nt_missing_service);
        app.waitFor(() -> app.texts().contains(message));

        assertTrue(app.texts(), app.texts().contains(message));
        assertFalse(app.playing("c3"));
    }

    @Test
    public void aStreamPastTheAccountsLimitShowsTheLimit() throws Exception {
        app.logIn();
        // the customer's phone plays News One, the one stream of the account
        Map<String, Object> phone = Map.of("uuid", "phone-1", "deviceName", "Phone");
        String token = (String) post("client/login", null, Map.of("username", "demo", "password", "demo123", "device", phone)).get("authorization");
        post("prm/playback", token, Map.of("id", "c1"));

        SingleActivity.startPlayback(app.activity, app.managers().epg.getChannelWithId("c2"), 0, PlayMode.LIVE);
        RunningApp.idle(500);
        String message = app.activity.getResources().getQuantityString(R.plurals.prm_msg_er_stream_limit, 1, 1);
        app.waitFor(() -> app.texts().contains(message));

        assertTrue(app.texts(), app.texts().contains(message));
    }

    /** Another device's call to the backend stand-in's collection. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String collection, String token, Map<String, Object> body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + app.port + "/api/" + collection).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("Authorization", token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(Json.write(body).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
