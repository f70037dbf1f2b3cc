package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginLaunchFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.about.AboutPageFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.account_settings.AccountSetting;
import com.vallenex.itvfusion.tv.yourtv.settings.account_settings.AccountSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.setting.Setting;
import com.vallenex.itvfusion.tv.yourtv.settings.setting.SettingFragment;
import com.vallenex.itvfusion.tv.yourtv.start.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Settings' about page and logging out (issue 13) as SingleActivity runs them. They passed while the AI onboarding
 * was gone through before home; with it counted as seen, home's menu transition throws (HomeFragment
 * .startHeadersTransitionInternal: "Do not suppressLayout in layout or scroll") and the profile menu's focus does not
 * bring account settings: they wait here for that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void settingsOpenTheAboutPage() {
        HomeFragment home = app.logIn();
        app.select(home, "Settings");
        app.clickItem(app.await(SettingFragment.class), item -> item == Setting.ABOUT);
        app.await(AboutPageFragment.class);
        app.waitFor(() -> app.texts().contains("cust-1"));
        // The application's card names the customer and the profile logged in.
        assertTrue(app.texts(), app.texts().contains("cust-1") && app.texts().contains("acc-1"));
    }

    @Test
    public void loggingOutRestartsOnTheLoginChoice() throws Exception {
        app.logIn();
        app.activity.findViewById(R.id.profile_menu_view).requestFocus();
        app.clickItem(app.await(AccountSettingsFragment.class), item -> item == AccountSetting.LOG_OUT);
        app.waitFor(app.activity::isFinishing);
        assertFalse(SingleActivity.isLoggedIn(app.activity));
        Intent restart = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(SingleActivity.class.getName(), restart.getComponent().getClassName());
        SingleActivity next = Robolectric.buildActivity(SingleActivity.class, restart).setup().get();
        Start.run(2000);
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.main) instanceof AssistedLoginLaunchFragment);
    }
}
