package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvConfirmation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

import opbackend.BackendServer;

/**
 * Buying a pay-per-view event with the profile's PIN and without one, as SingleActivity runs it against the backend
 * stand-in, whose billing answers unpaid. The seed's first profile (Alex, PIN 1234) asks for its PIN. The event of 105
 * reached from the player offers its purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayPerViewJobsTest {
    @SuppressWarnings("unchecked")
    @Rule
    public final RunningApp app = new RunningApp(RunningApp.seed(seed -> {
        Map<String, Object> customer = ((List<Map<String, Object>>) seed.get("customers")).get(0);
        ((List<Map<String, Object>>) customer.get("accounts")).get(0).put("isLoginRequired", true);
        // The second profile (Kim) without a PIN, where the seed gives it one.
        ((List<Map<String, Object>>) customer.get("accounts")).get(1).put("pin", "");
        ((List<Map<String, Object>>) customer.get("accounts")).get(1).put("isLoginRequired", false);
        // 105's events sold for their whole time, without a free preview.
        ((List<Map<String, Object>>) seed.get("channels")).get(4).put("ppv", Map.of("previewMinutes", 0, "impulseMinutes", 180));
    }));

    @Test
    public void anEventBoughtWithThePinIsRefusedAsUnpaid() throws Exception {
        buyTheNextEvent(logInWithPin());
        app.enter(CheckLoginPINFragment.class, "1234");
        String failed = app.activity.getString(R.string.purchase_ppv_failed);
        app.waitFor(() -> app.texts().contains(failed));
        assertTrue(app.texts(), app.texts().contains(failed));
        assertTrue(BackendServer.streams().toString(), BackendServer.streams().isEmpty());
    }

    @Test
    public void anEventBoughtWithoutAPinIsRefusedAndItsDialogCloses() throws Exception {
        // The second profile (Kim) has no PIN.
        toProfiles();
        app.play("DPAD_RIGHT", "DPAD_CENTER");
        buyTheNextEvent(app.home());
        String failed = app.activity.getString(R.string.purchase_ppv_failed);
        app.waitFor(() -> app.texts().contains(failed));
        assertTrue(app.texts(), app.texts().contains(failed) && app.find(PpvConfirmation.class) == null);
    }

    @Test
    public void theEventOf105ReachedByZappingOffersItsPurchase() {
        // The second profile (Kim) has no PIN; from 104 up to 105, whose event is not bought.
        toProfiles();
        app.play("DPAD_RIGHT", "DPAD_CENTER");
        app.home();
        app.startPlayback(app.managers().epg.getChannelWithId("c4"), 0, PlayMode.LIVE);
        app.play("CHANNEL_UP", "wait:3000");
        String offer = app.activity.getString(R.string.purchase_ppv_main_title_part1);
        app.waitFor(() -> app.texts().contains(offer));
        assertTrue(app.texts(), app.texts().contains(offer)
                && !app.texts().contains(app.activity.getString(R.string.playback_lbl_msg_title_fullscreen)));
        // The centre key opens the event's details, whose Buy programme asks to confirm the purchase.
        app.play("DPAD_CENTER", "wait:2000");
        app.await(VideoDetailsFragment.class);
        app.clickStartingWith(app.activity.getString(R.string.purchase_ppv_program));
        app.step(PpvConfirmation.class);
    }

    /** Opens the details of the next event of the pay-per-view channel (105) from the guide and buys it (Purchase). */
    private void buyTheNextEvent(HomeFragment home) {
        app.guide(home);
        for (int i = 0; i < 6 && !"105".equals(app.focusedProgram().getChannel().getChannelNumber()); i++) {
            app.key("DPAD_DOWN");
        }
        // The channel's next event, which can be bought until a while after its start.
        TvProgram now = app.focusedProgram();
        for (int i = 0; i < 8 && app.focusedProgram().getStartDateTime() <= now.getStartDateTime(); i++) {
            app.key("DPAD_RIGHT");
        }
        app.key("DPAD_CENTER");
        app.key("DPAD_CENTER");
        app.await(VideoDetailsFragment.class);
        app.clickStartingWith(app.activity.getString(R.string.purchase_ppv_program));
        app.choose(PpvConfirmation.class, 0);
    }

    /** Logs in as RunningApp.logIn does, the first profile with its PIN. */
    private HomeFragment logInWithPin() {
        toProfiles();
        app.play("DPAD_CENTER");
        app.enter(CheckLoginPINFragment.class, "1234");
        return app.home();
    }

    /** Logs in as RunningApp.logIn does, up to the profiles. */
    private void toProfiles() {
        app.play("DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER", "type:${server}", "ENTER", "wait:3000", "DPAD_CENTER", "ENTER",
                "wait:3000", "web:username=demo&password=demo123", "wait:3000");
        app.await(AccountListFragment.class);
    }
}
