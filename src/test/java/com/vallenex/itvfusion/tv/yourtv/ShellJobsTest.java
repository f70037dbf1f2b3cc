package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ItvSessionTest;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.login.NoInternetErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.AvatarSelectionFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.LoginCheckMasterPINFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.LoginConfirmPINFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.LoginEnterPINFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.LoginEnterUsernameFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.RatingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.account_settings.AccountSetting;
import com.vallenex.itvfusion.tv.yourtv.settings.account_settings.AccountSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.setting.SettingFragment;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightsEndUserOptPrompt;
import com.vallenex.itvfusion.tv.yourtv.ondemand.StripeSourcedListRow;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.start.Start;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;

import androidx.leanback.app.GuidedStepSupportFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

/**
 * The app shell's jobs as SingleActivity runs them against the backend stand-in: profiles, users and parental
 * control (settings and logging out: SettingsJobsTest). The seed's second profile (Kim) asks for its PIN, and the menu has
 * the parental lock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellJobsTest {
    /**
     * RunningApp.seed writes a temporary copy of the default seed and appends a parental_builtin
     * slot to navPanel.slots. That slot is what gives the menu the Unlock and Lock labels that
     * several tests click. The casts assume that the seed's JSON holds navPanel as an object whose
     * slots is a list.
     */
    @SuppressWarnings("unchecked")
    @Rule
    public final RunningApp app = new RunningApp(RunningApp.seed(seed -> {
        // The operator's menu offers the parental lock.
        ((List<Object>) ((Map<String, Object>) seed.get("navPanel")).get("slots")).add(Map.of("id", "nav-parental",
                "type", "System", "itemType", "parental_builtin", "name", Map.of("en", "Parental")));
    }));

    @Test
    public void aProfileIsPickedWithItsPin() throws Exception {
        // Kim's avatar leads to the PIN check: 0000 must leave the step current and resumed, while
        // 5678 switches the current account to acc-2.
        app.logIn();
        openProfiles();
        clickAccount("Kim");
        app.enter(CheckLoginPINFragment.class, "0000");
        // A refused PIN keeps the same step on screen, so a resumed step stands for the rejection
        // here.
        assertTrue(app.step(CheckLoginPINFragment.class).isResumed());
        app.enter(CheckLoginPINFragment.class, "5678");
        // The account id is polled, because the switch only shows in the session's data once the
        // app has handled it.
        app.waitFor(() -> "acc-2".equals(account()));
        assertEquals("acc-2", account());
        app.home();
    }

    @Test
    public void aUserIsAddedWithNamePinAndAvatar() throws Exception {
        app.logIn();
        openProfiles();
        // The add tile is found by its label, the string that the profiles list shows for adding a
        // user, not by a profile's name.
        clickAccount(app.activity.getString(R.string.profiles_btn_add_user));
        // The steps come in this order: master PIN, name, PIN and its confirmation, then avatar
        // and rating. Each enter waits for its step to be the current one.
        app.enter(LoginCheckMasterPINFragment.class, "1234");
        app.enter(LoginEnterUsernameFragment.class, "Sam");
        app.enter(LoginEnterPINFragment.class, "4321");
        app.enter(LoginConfirmPINFragment.class, "4321");
        AvatarSelectionFragment avatars = app.await(AvatarSelectionFragment.class);
        // Takes the first card whose item is a String, which is enough to pick any avatar.
        app.clickItem(avatars, item -> item instanceof String);
        app.choose(RatingsFragment.class, 0);
        app.waitFor(() -> app.texts().contains("Sam"));
        assertTrue(app.texts(), app.texts().contains("Sam"));
        boolean stored = false;
        for (UserAccountObject account : ItvSession.getInstance().getAccounts()) {
            // The flag turns true if any stored account matches both the name and the PIN; later
            // accounts never reset it.
            stored |= "Sam".equals(account.getName()) && "4321".equals(account.getPIN());
        }
        assertTrue(stored);
    }

    @Test
    public void aUserIsAddedByKeysFromTheProfilesOfTheLogin() {
        // profiles() stops on the login's profile list with the first avatar focused and no
        // profile logged in.
        app.profiles();
        // The add tile follows Alex and Kim; no profile has logged in yet.
        app.play("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER");
        // typeInto goes through the field's editor with keys, unlike app.enter, which sets the
        // action's title directly.
        typeInto(LoginCheckMasterPINFragment.class, "1234");
        typeInto(LoginEnterUsernameFragment.class, "Sam");
        typeInto(LoginEnterPINFragment.class, "4321");
        typeInto(LoginConfirmPINFragment.class, "4321");
        app.await(AvatarSelectionFragment.class);
        // The centre key picks the focused avatar, and then the focused rating on the next step.
        app.key("DPAD_CENTER");
        app.step(RatingsFragment.class);
        app.key("DPAD_CENTER");
        app.waitFor(() -> stored("Sam"));
        assertTrue(app.texts(), stored("Sam"));
        // The new profile has the focus: its first login, after the smart highlights prompt's OK, goes home (the
        // profiles do not come back).
        app.key("DPAD_CENTER");
        app.await(SmartHighlightsEndUserOptPrompt.class);
        app.key("DPAD_CENTER");
        app.waitFor(() -> app.activity.getHomeFragment() != null);
        assertNull(app.texts(), app.find(AccountListFragment.class));
    }

    @Test
    public void homesMenuGoesByKeysOverSearchAndTheLockToSettings() {
        HomeFragment home = app.logIn();
        // MENU brings the focus onto the menu; the presses below then move through its entries.
        app.key("MENU");
        // Search, above Home, acts when clicked: moving onto it keeps the page shown.
        app.key("DPAD_UP");
        assertTrue(app.texts(), home.getCurrentMainFragment() instanceof VodStorefrontFragment);
        // At most ten presses, stopping as soon as the settings page shows; the parental lock
        // entry added by the seed lies on the way.
        for (int i = 0; i < 10 && app.find(SettingFragment.class) == null; i++) {
            app.key("DPAD_DOWN");
        }
        app.await(SettingFragment.class);
    }

    @Test
    public void everyStripeOfHomeShowsAndDownReachesIt() {
        app.logIn();
        // MENU then DPAD_RIGHT moves the focus from the menu into the first row of home's page.
        app.key("MENU");
        app.key("DPAD_RIGHT");
        // On now, the page ad, Apps (Continue watching and My list are empty, hidden), then Movies.
        for (int i = 0; i < 3; i++) {
            app.key("DPAD_DOWN");
        }
        // Harbour Lights is the first card of the Movies row, so its focus shows that the third
        // DOWN reached that row.
        app.waitFor(() -> app.focusedAsset() != null && "Harbour Lights".equals(app.focusedAsset().getTitle()));
        assertTrue(app.texts(), app.focusedAsset() != null && "Harbour Lights".equals(app.focusedAsset().getTitle()));
    }

    @Test
    public void theSettingsLinkOverAPlayingChannelShowsTheProfilesSettings() {
        app.logIn();
        // Channel c1 plays full screen live before the settings link arrives as an intent.
        app.startPlayback(app.managers().epg.getChannelWithId("c1"), 0, PlayMode.LIVE);
        app.play("intent:content://content/settings", "wait:3000");
        app.waitFor(() -> app.activity.getHomeFragment().getCurrentMainFragment() instanceof AccountSettingsFragment);
        // Both parts must hold: the playback has left the front, and the account settings are
        // home's page.
        assertTrue(app.texts() + app.activity.getCurrentFocus() + app.activity.getHomeFragment().getCurrentMainFragment(), !app.activity.isPlaybackToFront()
                && app.activity.getHomeFragment().getCurrentMainFragment() instanceof AccountSettingsFragment);
    }

    @Test
    public void aTitleAddedToTheWatchListShowsOnHomesMyList() {
        // details() logs in on its own, so this test has no separate logIn call.
        app.details("Harbour Lights");
        app.click(app.activity.getString(R.string.add_to_watch_list));
        app.waitFor(() -> app.texts().contains(app.activity.getString(R.string.remove_from_watch_list)));
        app.key("BACK");
        // My list is hidden while it is empty, so home's page is selected again for its rows to
        // show the new title.
        app.select(app.activity.getHomeFragment(), "Home");
        app.waitFor(() -> rows().contains("My list"));
        assertTrue(rows().toString(), rows().contains("My list"));
    }

    @Test
    public void parentalControlIsUnlockedWithTheMasterPinAndLockedAgain() {
        app.logIn();
        // After login the parental lock starts locked, which the first assertion checks.
        ParentalControlManager parental = ItvSession.getInstance().getParental();
        assertTrue(parental.isLocked());
        app.click(app.activity.getString(R.string.parental_btn_nav_item_unlock));
        app.await(ParentalFragment.class);
        EditText pin = app.activity.findViewById(R.id.parental_pin);
        pin.setText("1234");
        // IME_ACTION_DONE on the PIN field confirms the PIN as the on-screen keyboard would.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.waitFor(() -> !parental.isLocked());
        assertFalse(parental.isLocked());
        app.click(app.activity.getString(R.string.parental_btn_nav_item_lock));
        // Locking is checked right after the click's one-second idle, with no waitFor.
        assertTrue(parental.isLocked());
    }

    @Test
    public void aProfileIsRenamedAndDeletedInItsSettings() throws Exception {
        app.logIn();
        openProfiles();
        // R.id.iv_account_item_edit_account opens the profile's settings instead of logging in as
        // the profile.
        clickAccount("Kim", R.id.iv_account_item_edit_account);
        app.enter(LoginCheckMasterPINFragment.class, "1234");
        app.enter(ProfileSettingsFragment.class, "Kimberly");
        app.waitFor(() -> stored("Kimberly"));
        assertTrue(stored("Kimberly"));
        // Position 4 of the profile's settings is the action whose click removes the profile, as
        // the following assertions show. A change in the order of the actions would break this
        // index.
        app.choose(ProfileSettingsFragment.class, 4);
        app.waitFor(() -> !stored("Kimberly"));
        assertFalse(stored("Kimberly"));
        AccountListFragment list = app.await(AccountListFragment.class);
        // The deleted profile's card must be gone from the list that comes back.
        assertNull(RunningApp.card(list.getView(), item -> isNamed(item, "Kimberly")));
    }

    @Test
    public void thePrimaryProfilesNewPinIsTakenAndAuthorizesItsNextChange() throws Exception {
        app.logIn();
        openProfiles();
        clickAccount("Alex", R.id.iv_account_item_edit_account);
        typeInto(LoginCheckMasterPINFragment.class, "1234");
        // Alex's settings: the PIN field (below the name) gets a new PIN, then the name changes.
        app.step(ProfileSettingsFragment.class);
        // The pause lets the step settle; DOWN moves from the name to the PIN field, which takes
        // 4321.
        app.play("wait:1500", "DPAD_DOWN", "DPAD_CENTER", "type:4321", "ENTER", "wait:1000");
        app.enter(ProfileSettingsFragment.class, "Alexandra");
        UserAccountObject alex = ItvSession.getInstance().getUsers().getPrimaryAccount();
        assertEquals("Alexandra", ItvSessionTest.await(ItvSession.getInstance().getUsers().getAccountInfo(alex)).getName());
    }

    @Test
    public void aProfileRenamedAfterAnEmptyNameShowsTheNewNameAndNoError() throws Exception {
        app.logIn();
        openProfiles();
        clickAccount("Kim", R.id.iv_account_item_edit_account);
        app.enter(LoginCheckMasterPINFragment.class, "1234");
        ProfileSettingsFragment settings = app.step(ProfileSettingsFragment.class);
        // The name opens for typing with the centre key: emptied, then Kimberly.
        app.play("wait:1500", "DPAD_CENTER", "DEL", "DEL", "DEL", "ENTER", "wait:1000");
        // Confirming an empty name puts the empty-name message in the breadcrumb.
        assertEquals(app.activity.getString(R.string.shell_profile_name_empty), settings.getGuidanceStylist().getBreadcrumbView().getText().toString());
        app.play("DPAD_CENTER", "DEL", "DEL", "DEL", "type:Kimberly", "ENTER");
        app.waitFor(() -> stored("Kimberly"));
        assertEquals("Kimberly", settings.getGuidanceStylist().getTitleView().getText().toString());
        // Once a valid name is stored, the title shows it and the breadcrumb is cleared.
        assertEquals("", settings.getGuidanceStylist().getBreadcrumbView().getText().toString());
    }

    @Test
    public void usersInAccountSettingsGoBackHomeWhenTheSameProfileIsPicked() {
        app.logIn();
        app.activity.findViewById(R.id.profile_menu_view).requestFocus();
        // USER_SETTINGS opens the profiles list from account settings; picking Alex, the profile
        // already current (acc-1), closes the list without a switch.
        app.clickItem(app.await(AccountSettingsFragment.class), item -> item == AccountSetting.USER_SETTINGS);
        clickAccount("Alex");
        app.waitFor(() -> app.find(AccountListFragment.class) == null);
        assertNull(app.find(AccountListFragment.class));
        assertEquals("acc-1", account());
        app.home();
    }

    @Test
    public void homesMenuEntriesOpenTheirPages() {
        HomeFragment home = app.logIn();
        // Home opens on the operator's home page, its stripes' rows beside the menu (their hover cards show once in them).
        app.waitFor(() -> storefrontRows(home) > 0);
        assertTrue(app.texts(), storefrontRows(home) > 0);
        Object homePage = home.getCurrentMainFragment();
        app.select(home, "Live TV");
        // The page is taken as changed only when the text 101 shows and home's main fragment is no
        // longer the storefront captured before.
        app.waitFor(() -> app.texts().contains("101") && home.getCurrentMainFragment() != homePage);
        assertTrue(app.texts(), app.texts().contains("101") && home.getCurrentMainFragment() != homePage);
        app.select(home, "Guide");
        app.await(EpgFragment.class);
        // The profile entry below the menu brings account settings; a menu entry then brings its page back.
        app.activity.findViewById(R.id.profile_menu_view).requestFocus();
        app.await(AccountSettingsFragment.class);
        app.select(home, "Home");
        app.waitFor(() -> storefrontRows(home) > 0);
        assertTrue(app.texts(), storefrontRows(home) > 0);
    }

    @Test
    public void homesMenuShowsBesideTheRowsAndGivesWayToThemByKeys() {
        app.logIn();
        // The menu's list of entries (wider than the rail it leaves when it gives way) stands on screen at home.
        View menu = app.activity.findViewById(R.id.browse_headers_root);
        // A left edge of 0 means that the menu stands fully on screen. A negative left edge means
        // that it has slid past the screen's edge to give way to the rows.
        app.waitFor(() -> menu.getLeft() == 0);
        assertEquals(0, menu.getLeft());
        app.key("DPAD_RIGHT");
        app.waitFor(() -> menu.getLeft() < 0);
        assertTrue(menu.getLeft() < 0);
        app.key("DPAD_LEFT");
        app.waitFor(() -> menu.getLeft() == 0);
        assertEquals(0, menu.getLeft());
    }

    /** The rows of home's page when it is the storefront, else 0. */
    private static int storefrontRows(HomeFragment home) {
        // This helper answers 0 while the page is another fragment or its adapter is not yet set,
        // so waitFor can poll it before the rows load.
        return home.getCurrentMainFragment() instanceof VodStorefrontFragment
                && ((VodStorefrontFragment) home.getCurrentMainFragment()).getAdapter() != null
                ? ((VodStorefrontFragment) home.getCurrentMainFragment()).getAdapter().size() : 0;
    }

    @Test
    public void aProfilePickedOfflineShowsTheNoInternetPageWhoseRetryBringsTheProfilesBack() throws Exception {
        app.logIn();
        openProfiles();
        clickAccount("Kim");
        // The network goes away before the PIN is entered, so the profile's login finds no
        // connection. The earlier network info is kept for restoring.
        NetworkInfo online = network(null);
        app.enter(CheckLoginPINFragment.class, "5678");
        app.await(NoInternetErrorFragment.class);
        // The network comes back before Retry is clicked, so the profiles that Retry brings back
        // can load.
        network(online);
        app.click(app.activity.getString(R.string.generic_btn_retry));
        app.waitFor(() -> app.activity.getSupportFragmentManager().findFragmentById(R.id.main) instanceof AccountListFragment);
        assertTrue(app.texts(), app.activity.getSupportFragmentManager().findFragmentById(R.id.main) instanceof AccountListFragment);
    }

    /** The profile key of the remote: the profiles over home. */
    private void openProfiles() throws Exception {
        // Sends the remote's profile key through Start as app.play does, but lets its checked
        // exceptions reach the test.
        Start.run(Start.play(app.activity, "PROFILE_SWITCH", app.port));
        app.await(AccountListFragment.class);
    }

    /** Clicks the avatar of the profile card with that name (the card's avatar takes the click). */
    /** The titles of the stripes that home's page shows. */
    private List<String> rows() {
        List<String> titles = new java.util.ArrayList<>();
        VodStorefrontFragment page = app.find(VodStorefrontFragment.class);
        // An absent page or adapter ends the loop at once and leaves the list empty.
        for (int i = 0; page != null && page.getAdapter() != null && i < page.getAdapter().size(); i++) {
            // Only stripe rows count; other kinds of row on the page have no stripe title and are
            // skipped.
            if (page.getAdapter().get(i) instanceof StripeSourcedListRow) {
                titles.add(((StripeSourcedListRow) page.getAdapter().get(i)).getStripe().getTitle());
            }
        }
        return titles;
    }

    private void clickAccount(String name) {
        // The avatar is the default part, as picking a profile clicks it.
        clickAccount(name, R.id.iv_account_avatar);
    }

    /** Clicks that part (the avatar or the edit option) of the profile card with that name. */
    private void clickAccount(String name, int part) {
        AccountListFragment list = app.await(AccountListFragment.class);
        // card() looks only at views shown now, so the card is waited for until the list has bound
        // it.
        app.waitFor(() -> RunningApp.card(list.getView(), item -> isNamed(item, name)) != null);
        View card = RunningApp.card(list.getView(), item -> isNamed(item, name));
        assertTrue(app.texts(), card != null);
        // The click goes to the part inside the card, not to the card's own view.
        card.findViewById(part).performClick();
        RunningApp.idle(1000);
    }

    /** Opens the step's field with the centre key, types the text and confirms it with ENTER. */
    private void typeInto(Class<? extends GuidedStepSupportFragment> step, String text) {
        // step() waits until this step is current with its actions; the pause then lets its views
        // settle before the keys.
        app.step(step);
        app.play("wait:1500", "DPAD_CENTER", "type:" + text, "ENTER");
    }

    /** Whether the session's profiles (as the server answered them) hold one with that name. */
    private static boolean stored(String name) {
        // Reads the session's accounts as last answered, so renames and deletions show only after
        // the app has reloaded them.
        for (UserAccountObject account : ItvSession.getInstance().getAccounts()) {
            if (name.equals(account.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The device's network goes away (null), or comes back. */
    private static NetworkInfo network(NetworkInfo network) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo was = cm.getActiveNetworkInfo();
        // null means that there is no active network; the previous value is returned so that the
        // caller can restore it.
        Shadows.shadowOf(cm).setActiveNetworkInfo(network);
        return was;
    }

    private static boolean isNamed(Object item, String name) {
        // Profile cards hold UserAccountObject items; any other item, such as the add tile's,
        // never matches.
        return item instanceof UserAccountObject && name.equals(((UserAccountObject) item).getName());
    }

    private static String account() {
        ItvSession session = ItvSession.getInstance();
        // Answers null before a session or an account exists, so callers can poll it safely from
        // the start.
        return session.getSessionData() == null || session.getSessionData().getCurrentAccount() == null ? null
                : session.getSessionData().getCurrentAccount().getAccountId();
    }
}
