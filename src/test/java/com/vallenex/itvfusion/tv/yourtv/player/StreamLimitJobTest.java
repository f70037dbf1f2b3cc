package com.vallenex.itvfusion.tv.yourtv.player;

import static org.junit.Assert.assertTrue;

import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RunningApp;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.start.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;


/**
 * The stream limit through PlaybackFragment as SingleActivity hosts it: the account's one stream is held by the phone,
 * so the PRM registers the TV's stream refused, the player gives up on it and prm.status answers 409 with streamLimit,
 * which reaches PlaybackFragment.onError as the player's ConcurrencyCheckException and shows the limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamLimitJobTest {
    /** The customer plays one stream at a time. */
    @SuppressWarnings("unchecked")
    @Rule
    public final RunningApp app = new RunningApp(RunningApp.seed(seed -> {
        ((List<Map<String, Object>>) seed.get("customers")).get(0).put("maxStreams", 1);
    }));

    @Test
    public void aStreamPastTheAccountsLimitShowsTheLimit() throws Exception {
        // the customer's phone plays News One, the one stream of the account
        Map<String, Object> phone = Map.of("uuid", "phone-1", "deviceName", "Phone");
        String token = (String) Start.post(app.port, "client/login", null, Map.of("username", "demo", "password", "demo123", "device", phone)).get("authorization");
        Start.post(app.port, "prm/playback", token, Map.of("id", "c1"));
        app.logIn();

        SingleActivity.startPlayback(app.activity, app.managers().epg.getChannelWithId("c2"), 0, PlayMode.LIVE);
        RunningApp.idle(3000);
        // the user waits while the player gives up on a stream that does not get ready (33 s)
        ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
        String message = app.activity.getResources().getQuantityString(R.plurals.prm_msg_er_stream_limit, 1, 1);
        app.waitFor(() -> app.texts().contains(message));

        assertTrue(app.texts(), app.texts().contains(message));
    }
}
