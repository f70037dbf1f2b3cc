package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginLaunchFragment;
import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginWebLoginFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.anonymous.AnonymousLoginFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.DebugSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.TargetLatencyFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.about.AboutPageFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.account_settings.AccountSetting;
import com.vallenex.itvfusion.tv.yourtv.settings.account_settings.AccountSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.setting.Setting;
import com.vallenex.itvfusion.tv.yourtv.settings.setting.SettingFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.uicomponents.UIComponentsGridFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.uicomponents.UITags;
import com.vallenex.itvfusion.tv.yourtv.start.Start;
import com.vallenex.itvfusion.tv.yourtv.widget.UpdateFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

import opbackend.BackendServer;

/**
 * Settings, account settings and logging out as SingleActivity runs them against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void settingsOpenTheAboutPageTargetLatencyAndTheGallery() {
        // The testers' settings show when the device's developer options are on (read when the settings' page first
        // opens; no other test opens it).
        Settings.Global.putInt(app.activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        HomeFragment home = app.logIn();
        app.select(home, "Settings");
        app.clickItem(app.await(SettingFragment.class), item -> item == Setting.ABOUT);
        app.await(AboutPageFragment.class);
        app.waitFor(() -> app.texts().contains("cust-1"));
        // The application's card names the customer and the profile logged in.
        assertTrue(app.texts(), app.texts().contains("cust-1") && app.texts().contains("acc-1"));
        app.activity.findViewById(R.id.about_page_ok_btn).performClick();
        app.waitFor(() -> app.find(AboutPageFragment.class) == null);

        app.clickItem(app.await(SettingFragment.class), item -> item == Setting.DEBUG_SETTINGS);
        app.choose(DebugSettingsFragment.class, 0);
        app.enter(TargetLatencyFragment.class, "5");
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app.activity).getInt("pref_target_latency", 3));
        app.play("BACK");
        app.choose(DebugSettingsFragment.class, 1);
        UIComponentsGridFragment gallery = app.await(UIComponentsGridFragment.class);
        app.clickItem(gallery, item -> Integer.valueOf(R.string.ui_components_tags).equals(item));
        app.await(UITags.class);
    }

    @Test
    public void loggingOutRestartsOnTheLoginChoice() throws Exception {
        app.logIn();
        SingleActivity next = logOut();
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.main) instanceof AssistedLoginLaunchFragment);
    }

    @Test
    public void theWebLoginShowsACodeWithItsQrAndTheTvLogsInOnceItIsActivated() throws Exception {
        logInWithCode();
        // The menu of this login (no profile pick builds it again) has the recordings page and the parental lock.
        assertTrue(app.texts(), app.texts().contains("Recordings"));
        assertTrue(app.texts(), app.texts().contains(app.activity.getString(R.string.parental_btn_nav_item_unlock)));
    }

    @Test
    public void afterTheWebLoginsCodeUnlockWithAWrongThenTheRightPinLeavesHomeWithLock() throws Exception {
        logInWithCode();
        app.click(app.activity.getString(R.string.parental_btn_nav_item_unlock));
        app.await(ParentalFragment.class);
        app.play("type:0000", "ENTER", "wait:1000");
        assertTrue(app.texts(), app.texts().contains(app.activity.getString(R.string.generic_msg_er_wrong_pin)));
        app.play("type:1234", "ENTER", "wait:2000");
        app.waitFor(() -> app.find(ParentalFragment.class) == null);
        assertTrue(app.texts(), app.texts().contains(app.activity.getString(R.string.parental_btn_nav_item_lock)));
        assertNull(app.texts(), app.find(AssistedLoginLaunchFragment.class));
    }

    @Test
    public void anAppOlderThanTheOperatorsMinimumShowsTheUpdateScreen() throws Exception {
        int port = app.port;
        app.port = BackendServer.start(0, Paths.get("src/test/start/update-seed.json"));
        try {
            app.play("DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER", "type:${server}", "ENTER", "wait:3000", "DPAD_CENTER",
                    "ENTER", "wait:3000", "web:username=demo&password=demo123", "wait:3000");
            app.await(UpdateFragment.class);
            // Update (focused) opens the update's address; Later goes back to the first screen.
            Shadows.shadowOf(app.activity).clearNextStartedActivities();
            app.key("DPAD_CENTER");
            assertEquals("https://apps.example.com/update", Shadows.shadowOf(app.activity).getNextStartedActivity().getDataString());
            app.key("DPAD_RIGHT");
            app.key("DPAD_CENTER");
            app.await(AssistedLoginLaunchFragment.class);
        } finally {
            BackendServer.stop(app.port);
            app.port = port;
        }
    }

    @Test
    public void theWebLoginWithoutAServerShowsTheErrorScreen() {
        app.activity.findViewById(R.id.log_in_on_web).performClick();
        app.await(AssistedLoginErrorFragment.class);
        app.activity.findViewById(R.id.ok_btn).performClick();
        app.await(AssistedLoginLaunchFragment.class);
    }

    /** A configuration change remakes the activity with the fragments that it showed; the app then starts over. */
    @Test
    public void aRecreatedActivityOnTheWebLoginsErrorScreenComesBackOnTheLoginChoice() {
        app.activity.findViewById(R.id.log_in_on_web).performClick();
        app.await(AssistedLoginErrorFragment.class);
        SingleActivity before = app.activity;
        before.recreate();
        app.waitFor(() -> Start.activity() != before);
        app.activity = Start.activity();
        app.await(AssistedLoginLaunchFragment.class);
    }

    /**
     * This build gives the session no anonymous token (AndroidTvApp) and no register_url, so no start offers the anonymous
     * screen; the test opens it as home and the details pages do for an anonymous session. Its log in leads to the login.
     */
    @Test
    public void theAnonymousScreenLeadsToTheLogin() {
        app.activity.showAnonymousLoginFragment(R.id.main);
        app.await(AnonymousLoginFragment.class);
        assertNull(app.find(AssistedLoginLaunchFragment.class));
        assertEquals(View.GONE, app.activity.findViewById(R.id.register).getVisibility());
        assertEquals(View.GONE, app.activity.findViewById(R.id.browse_only).getVisibility());
        app.activity.findViewById(R.id.log_in).performClick();
        app.await(AssistedLoginLaunchFragment.class);
    }

    /** Logs in, logs out and logs in again with the web login's code, which the user activates with the account. */
    private void logInWithCode() throws Exception {
        app.logIn();
        app.activity = logOut();
        app.activity.findViewById(R.id.log_in_on_web).performClick();
        app.await(AssistedLoginWebLoginFragment.class);
        TextView code = app.activity.findViewById(R.id.code);
        app.waitFor(() -> code.getText().length() > 0);
        assertTrue(app.texts(), code.getText().length() > 0);
        assertNotNull(((ImageView) app.activity.findViewById(R.id.qr_code)).getDrawable());
        // The user signs in on the web page that the QR code names, with the code.
        URL activate = new URL("http://127.0.0.1:" + app.port + "/activate?code=" + code.getText() + "&username=demo&password=demo123");
        assertEquals(200, ((HttpURLConnection) activate.openConnection()).getResponseCode());
        app.home();
    }

    /** Logs out from account settings; answers the activity that the app restarts with (the host starts it), on its first screen. */
    private SingleActivity logOut() throws Exception {
        app.activity.findViewById(R.id.profile_menu_view).requestFocus();
        app.clickItem(app.await(AccountSettingsFragment.class), item -> item == AccountSetting.LOG_OUT);
        SingleActivity before = app.activity;
        app.waitFor(() -> Start.activity() != before);
        assertTrue(before.isFinishing());
        assertFalse(SingleActivity.isLoggedIn(before));
        Start.run(2000);
        return Start.activity();
    }
}
