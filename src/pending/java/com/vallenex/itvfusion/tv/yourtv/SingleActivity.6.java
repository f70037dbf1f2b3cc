package com.vallenex.itvfusion.tv.yourtv;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ProvisionCredentialsResult;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding.AiOnboardingHelper;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import com.vallenex.itvfusion.tv.yourtv.login.LoginErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.login.NoInternetErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.login.UsernameFragment;
import com.vallenex.itvfusion.tv.yourtv.login.cognito.CognitoAuthFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.recommendation.RecommendationService;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.DeviceSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ForgetCredentialsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.about.AboutPageFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightHome;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightsEndUserOptPrompt;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;

import java.net.UnknownHostException;
import java.util.List;

/**
 * Single activity that hosts login, account selection, playback, search, EPG and settings, and
 * acts as the callback target for all of them.
 */
public class SingleActivity extends BaseTvActivity implements
        ItvSession.CredentialsProvider, Promise.Hopeful,
        ActionListener, SessionExpireListener, PlaybackHandler.ParentalChecker,
        PlaybackFragment.PlaybackDelegate, KeypadChannelSwitchView.Callbacks,
        TrackingDataManager.StreamStatusListener, ConnectionListener,
        OnResyncCommandReceivedListener, SearchFragment.Callbacks,
        EpgView.EpgNavigationListener, OnVoiceCommandReceivedListener,
        RemoteKeyEmulator, UxByService.ResyncContext {

    private ItvSession session;

    private ManagerHolder managers;

    private List<UserAccountObject> users = null;

    private boolean saveEachPassword;
    private boolean isLoginWithMacForOtt;

    private boolean isAnonymousLogin = false;
    private boolean skipAnonymousLogin = false;

    private FullscreenOverlayInfoView overlayInfoView;
    private PlaybackFragment playbackFragment;

    private AboutPageFragment aboutPageFragment;

    private AiOnboardingHelper aiOnboardingHelper;

    public void showLoginFragment(int errorMessageStringId, String errorMessageText, boolean showSkip, boolean skipAutologinOnStart) {
        ItvLog.d("SingleActivity", "showLoginFragment()");

        // Clears app state and marks the user logged out before showing the username screen.
        ItvFusionApp.cleanup();
        dismissEasPopup();

        LoginUtils.setLoggedIn(getLoginPreferences(), false);

        final UsernameFragment usernameFragment = UsernameFragment.newInstance(this, null,
                LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword).
                        getString("server_url"),
                ItvSession.getInstance().getLastLoggedUsername(),
                ItvSession.getInstance().getLastLoggedPassword(),
                errorMessageStringId, errorMessageText,
                false, showSkip, skipAutologinOnStart);

        finishGuidedStepFragments();

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment loadingFragment = fragmentManager.findFragmentByTag("LoadingFragment");
        // A leftover loading screen is removed so it does not stay over the username screen.
        if (loadingFragment != null) {
            fragmentManager.beginTransaction().remove(loadingFragment).commit();
        }

        beginTransaction(R.id.main, usernameFragment, "showLoginFragment_UsernameFragment", false).commit();
    }

    public String getPredefinedServer() {
        return LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword).
                getString("server_url");
    }

    public void showCognitoFragment(String loginPageUrl) {
        ItvLog.d("SingleActivity", "showCognitoFragment()");
        beginTransaction(CognitoAuthFragment.newInstance(loginPageUrl, false), "CognitoAuthFragment", false).commit();
    }

    public void selectOAuthProvider(List<ItvEdgeManager.OAuthProvider> oAuthProviders) {
        // Only the first configured provider is used; an empty list shows the not-configured
        // error.
        if (oAuthProviders.size() > 0) {
            finishGuidedStepFragments();
            showCognitoFragment(oAuthProviders.get(0).getLoginPageUrl());
        } else {
            showError(R.string.login_msg_oauth_not_configured, null);
            ItvLog.w("SingleActivity", "No OAuth providers are configured");
        }
    }

    private void showChooserAuthFragment(boolean noAutoRequest, boolean skipAutologinOnStart) {
        ItvLog.d("SingleActivity", "showChooserAuthFragment()");

        Bundle props = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);

        props.putBoolean("initiallyDoNotForceRequestAccount", noAutoRequest);
        props.putBoolean("skipAutologinOnStart", skipAutologinOnStart);

        AccountListFragment accountListFragment = new AccountListFragment();
        accountListFragment.setArguments(props);
        beginTransaction(accountListFragment, "AccountListFragment", false).commit();
    }

    public void showSmartHighlightFragment(final CommonInfo program) {
        if(!getResources().getBoolean(R.bool.enable_smart_highlights_feature)) return;

        // Anonymous sessions get the anonymous-login prompt instead of smart highlights.
        if(managers.sessionData.isAnonymousLogin()){
            showAnonymousLoginFragment(android.R.id.content);
            return;
        }
        ItvLog.d("SingleActivity","showSmartHighlightFragment()");

        Promise.UICallback<ItvSmartHighlightData> smarthighlightCB = new Promise.UICallback<ItvSmartHighlightData>(this) {
            @Override
            protected void onArrival(ItvSmartHighlightData smartHighlightData) {
                final SmartHighlightHome fragment = new SmartHighlightHome();
                fragment.setSmartHighlightData(program, smartHighlightData);
                SingleActivity.this.presentFragment(fragment, "SmartHighlightHome");
            }

            @Override
            protected void onError(Exception e) {
                Toast.makeText(SingleActivity.this, SingleActivity.this.getResources().getString(R.string.smarth_msg_nt_prompt_unavailable), Toast.LENGTH_LONG).show();
            }
        };

        ItvSession.getInstance().getEdgeManager().getSmartHighlightData(SingleActivity.this, program).subscribe(smarthighlightCB);
    }

    private void serverInputFragment(boolean skipAutologinOnStart) {
        showLoginFragment(0, null, isAnonymousLogin, skipAutologinOnStart);
    }

    public void showErrorFragment(int title, String body, SessionDataManager.UsernameType usernameType) {
        ItvLog.d("SingleActivity", "showErrorFragment()");
        beginTransaction(LoginErrorFragment.newInstance(title, body, usernameType), "LoginErrorFragment", false).commit();
    }

    public void showErrorFragment(String title, String body, SessionDataManager.UsernameType usernameType) {
        ItvLog.d("SingleActivity", "showErrorFragment(): ");
        beginTransaction(LoginErrorFragment.newInstance(title, body, usernameType), "LoginErrorFragment", false).commit();
    }

    public void showNoInternetErrorFragment(final NoInternetErrorFragment.NoInternetCase connectivityError,
                                            final String... args){
        // The Exception is only logged, to record the caller's stack trace; it is never thrown.
        ItvLog.d("SingleActivity", "showNoInternetErrorFragment(): "+connectivityError, new Exception());

        closeTopFragments();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment oldFragment = fragmentManager.findFragmentByTag("NoInternetErrorFragment");
        // A visible error screen is kept as is; one that exists but is not visible is replaced by
        // a new one.
        if(oldFragment != null && oldFragment.isVisible()){
            return;
        }
        // Committing on a destroyed FragmentManager throws, so nothing is shown after destruction.
        if(!fragmentManager.isDestroyed()) {
            beginTransaction(NoInternetErrorFragment.newInstance(connectivityError, args),
                    "NoInternetErrorFragment", false).commit();
        }
    }

    private boolean hasNoInternetErrorFragment() {
        return getSupportFragmentManager().findFragmentByTag("NoInternetErrorFragment") != null;
    }

    public void onAttachingNoInternetErrorFragment() {
        ItvLog.d("SingleActivity", "onAttachingNoInternetErrorFragment");
        if (overlayInfoView != null) {
            overlayInfoView.hide(false);
        }
    }

    /**
     * Login with given credentials. Handles progress UI.
     */
    public void login(ItvSession.LoginData loginData) {
        login(loginData, null, false, false);
    }

    /**
     * Login with given credentials. Handles progress UI.
     */
    public void login(final ItvSession.LoginData loginData,
                         String accountIdIfError, boolean onTopIfError, boolean logoutBeforeLogin) {
        login(loginData, accountIdIfError, onTopIfError, logoutBeforeLogin, null, true);
    }

    public void login(final ItvSession.LoginData loginData,
                         String accountIdIfError, boolean onTopIfError, boolean logoutBeforeLogin, ProvisionCredentialsResult credentialsResult, boolean showLoading) {
        // Logs out without showing the login screen, so initiateLogin(false) only clears the
        // selected account and pops anonymous fragments before this login starts.
        if (logoutBeforeLogin) {
            logout(true, false, /*showAuthFragment*/false);
        }

        // Logout has already run above when requested, so a destroyed activity still ends up
        // logged out; only the new login is skipped here.
        switch (getLifecycle().getCurrentState()) {
            case DESTROYED:
                return;
        }

        SmartHighlightsEndUserOptPrompt smOptInPrompt =
                (SmartHighlightsEndUserOptPrompt) getSupportFragmentManager().findFragmentByTag("SmartHighlightsEndUserOptPrompt");
        // While the smart-highlight opt-in is in progress the login is dropped, not queued: the
        // login promise is left unresolved and no loading screen is shown.
        if( smOptInPrompt!=null && smOptInPrompt.isShUserOptInProgress()){
            ItvLog.d("SingleActivity", "Smart highlight prompt is in on display.Log in deferred...");
            return;
        }

        ItvLog.d("SingleActivity", "starting login...");

        final int replaceId;
        // With no account id to restore on error, the loading screen goes into the main container.
        // A matching ACCOUNT_ID login may go on top instead; any other account stops playback and
        // clears retained tracks and AI content first.
        if(TextUtils.isEmpty(accountIdIfError)) {
            replaceId = R.id.main;
        } else {
            // The launching intent is replaced with an empty one.
            setIntent(new Intent());
            if (loginData.type == SessionDataManager.UsernameType.ACCOUNT_ID && accountIdIfError.equals(loginData.username)) {
                replaceId = onTopIfError ? R.id.top_fragment_container : R.id.main;
            } else {
                stopPlayback();
                clearRetainedTracks();
                clearAIContent();
                replaceId = R.id.main;
            }
        }

        if (showLoading) {
            closeTopFragments();

            // A second loading screen is not added if one is already present.
            if (getSupportFragmentManager().findFragmentByTag("LoadingFragment") == null) {
                beginTransaction(replaceId, LoadingFragment.newInstance(true), "LoadingFragment", false).commit();
            }
        }

        // Provision credentials and login data are saved only when a provision result was
        // supplied.
        if (credentialsResult != null) {
            session.setProvisionCredentials(credentialsResult);
            session.saveLoginData(loginData);
        }
        // The cached home is forgotten before waitHome, so the previous account's home cannot be
        // reused by the new session.
        session.forgetHome(Promise.Amnesia.FULL);
        waitHome();

        final boolean hadHadPredefinedServer = LoginUtils.hasPredefinedServer(this);

        ItvSession.LoginData possiblyFixedLoginData = loginData;
        // A predefined server uses the legacy default URL port, whatever port the login data
        // carried.
        if (hadHadPredefinedServer) { // predefined server uses the legacy default url port
            possiblyFixedLoginData = loginData.dataWithLegacyDefaultUrlPort();
        }

        final boolean selected = possiblyFixedLoginData.type == SessionDataManager.UsernameType.ACCOUNT_ID;
        setAccountSelected(selected);
        // Account selection is set before the promise resolves, so listeners on the login promise
        // see the matching state.
        getLoginPromise().resolve(Promise.forValue(possiblyFixedLoginData));
    }

    public void managedLogin() {

        final String server = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword).
                getString("server_url");
        if (TextUtils.isEmpty(server)) {
            serverInputFragment(isLoginWithMacForOtt);
        } else {
            session.promiseGuessApiLevel(server).subscribe(new Promise.UICallback<Integer>(this) {
                @Override
                protected void onArrival(Integer apiLevel) {
                    onApiLevelDecided(apiLevel);
                }

                private void onApiLevelDecided(int apiLevel) {
                    final String operator = SingleActivity.this.getString(R.string.m11_operator_id);
                    // From API level 9 an operator id is required; if the resource is empty the
                    // user is sent to server input. Below 9 login proceeds with whatever operator
                    // string the resource holds.
                    if (apiLevel >= 9) {
                        if (TextUtils.isEmpty(operator)) {
                            serverInputFragment(isLoginWithMacForOtt);
                        } else {
                            SingleActivity.this.login(server, apiLevel, operator, "", "");
                        }
                    } else {
                        SingleActivity.this.login(server, apiLevel, operator, "", "");
                    }
                }

                @Override
                protected void onError(Exception e) {
                    if (e instanceof UnknownHostException) {
                        SingleActivity.this.showError(R.string.login_msg_er_server_unreachable, null);

                    } else {
                        // Any failure other than an unknown host falls back to API level 4, which
                        // is below 9, so login goes ahead on the legacy default port even with an
                        // empty operator id.
                        onApiLevelDecided(4/*guess*/);
                    }
                }
            });
        }
    }

    public void login(final String standardBase64Server, final int apiLevelGuess, final String operator, String username, String password) {
        final ItvSession session = ItvSession.getInstance();

        final ItvSession.LoginData loginData = generateLoginData(standardBase64Server, username, password);
        loginData.setOperator(operator);

        final ItvSession.LoginData possiblyFixedLoginData;
        // A guess below 9 (for example 4 from the error path) selects the legacy default port; 9
        // and above keeps the port as given.
        if (apiLevelGuess < 9) { // older servers use the legacy default url port
            possiblyFixedLoginData = loginData.dataWithLegacyDefaultUrlPort();
        } else {
            possiblyFixedLoginData = loginData;
        }

        // Credentials are saved before login, which then logs out first; with clearCredentials
        // false that logout keeps the last logged credentials.
        session.saveLastLoggedCredentials(username, password);
        session.saveLoginData(possiblyFixedLoginData);

        login(possiblyFixedLoginData, null, false, true);
    }

    public void anonymousLogin() {
        final String server = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword).
                getString("server_url");
        // Set before the server check, so the server-input screen shown below offers the skip
        // option.
        isAnonymousLogin = true;

        if (TextUtils.isEmpty(server)) {
            serverInputFragment(false);
        } else {
            login(generateLoginData(server, "", "", SessionDataManager.UsernameType.UNDEFINED));
        }
    }

    public void logAnonymousAccount(UserAccountObject item) {
        setAccountSelected(true);
        // The address is rebuilt from the saved login data; the account id is the username and the
        // password is empty.
        ItvSession.LoginData loginData = generateLoginData(ItvEdgeManager.makeAddress(
                session.getSavedLoginData().address,
                session.getSavedLoginData().port,
                session.getSavedLoginData().https),
                item.getAccountId(),
                "");
        login(loginData);
        // The select-account promise is resolved only after login has started.
        getSelectAccountPromise().resolve(Promise.forValue(item));
    }

    public void logout() {
        // An UNDEFINED login type on a non-M11 server asks first via ForgetCredentialsFragment
        // instead of logging out at once.
        if (session.getLoginType() == SessionDataManager.UsernameType.UNDEFINED && !ItvEdgeManager.isM11()) {
            addGuidedStepFragmentInContainer(new ForgetCredentialsFragment());
        } else {
            logout(/*clearLoginPrefs*/true, /*clearCredentials*/true);
        }
    }

    public void logout(boolean clearLoginPrefs, boolean clearCredentials) {
        logout(clearLoginPrefs, clearCredentials, /*showAuthFragment*/true);
    }

    public void logout(boolean clearLoginPrefs, boolean clearCredentials, boolean showAuthFragment) {

        // The RuntimeException is only logged, to record who triggered the logout.
        ItvLog.d("SingleActivity", "logout() shouldClearLoginPrefs="+clearLoginPrefs+", shouldClearCredentials="+clearCredentials+", showLoginFragment=" + showAuthFragment, new RuntimeException("logout()"));

        AndroidTvApp.getInstance().clear();

        getAnalyticsListener().onLogout();
        RecommendationService.cleanUpRecommendations(this);

        final ItvSession session = ItvSession.getInstance();
        session.getImageManager().clearHardCache();
        EpgDataManager epg = session.getEpg();

        if (epg != null) {
           epg.getRecentlyWatchedChannelManager().logout();
        }

        // clearCredentials only takes effect together with clearLoginPrefs; with clearLoginPrefs
        // false, stored credentials are kept.
        if (clearLoginPrefs) {
            session.logout();
            clearCredentials(true);
            if (clearCredentials) {
                session.clearLastLoggedCredentials();
            }
        }
        // These resets run regardless of the flags, so every logout leaves no last account id and
        // the logged-in flag false.
        LoginUtils.setLastLoggedAccountId(getLoginPreferences(), null);
        session.shutdown();
        LoginUtils.setLoggedIn(getLoginPreferences(), false);

        PushNotifications.logout();

        AndroidTvApp.cancelLockParentalCheck();
        removeIntentPlayable();
        setChannelLineup(null);
        // Clearing the ViewModelStore keeps one user's view-model data from carrying over to the
        // next login.
        getViewModelStore().clear();
        // Must come last, after the session and state are torn down, since it starts the next
        // login flow.
        initiateLogin(showAuthFragment);
    }

    private void afterReturningFromAccountsListOnTop() {
        // Home is refreshed and any current playback is checked against parental rules again,
        // since the account may have changed.
        refreshHome();
        if (hasPlayback()) {
            onParentalCheck( getCurrentPlayback() );
        }
    }

    public void backFromAccountsListOnTop(boolean applyChoice) {
        closeTopFragments();

        if (applyChoice) {
            selectHome();
        }

        afterReturningFromAccountsListOnTop();
    }

    public void closeTopFragments() {
        finishGuidedStepFragments();
        removeAccountChooserOnTop();
        aiOnboardingHelper.removeAiOnboardingView();
        overlayInfoView.hide(false);
    }

    public AccountListFragment findAccountsListFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("AccountListFragment");
        return fragment instanceof AccountListFragment ? (AccountListFragment)fragment : null;
    }

    public void onUserAccountDeleted(String userId) {
        AccountListFragment accountListFragment = findAccountsListFragment();
        if (accountListFragment != null) {
            accountListFragment.onUserAccountDeleted(userId);
        }
    }

    public void showAccountChooserOnTop(String userId){
        // An existing chooser is reused rather than stacked: it deletes the given user, or
        // refreshes the accounts when no id is passed.
        AccountListFragment fr = (AccountListFragment) getSupportFragmentManager().findFragmentByTag("AccountListFragment");
        if(fr!=null){
            ItvLog.d("SingleActivity", "showAccountChooserOnTop - there is already AccountListFragment added");

            if( ! TextUtils.isEmpty(userId) ) {
                fr.deleteUser(userId);
            } else {
                fr.tryRefreshAccounts();
            }

            return;
        }

        Bundle props = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);

        props.putString("initialLoggedUserAccountId",session.getSessionData().getAccountId());
        // The on-top chooser never auto-logs in, since a session is already active.
        props.putBoolean("skipAutologinOnStart", true);

        props.putString("userIdToBeDeleted", userId);

        AccountListFragment accountListFragment = new AccountListFragment();
        accountListFragment.setArguments(props);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.top_fragment_container, accountListFragment, "AccountListFragment");
        // This back-stack name is what removeAccountChooserOnTop pops inclusively; both must stay
        // in sync.
        transaction.addToBackStack("accountsListOnTop");
        transaction.commit();
    }

    public void removeAccountChooserOnTop(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStackImmediate throws after the state is saved, so in that case the on-top
        // chooser is left in place.
        if(fragmentManager != null && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStackImmediate("accountsListOnTop", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void showAboutPage(){
        aboutPageFragment=new AboutPageFragment();
        aboutPageFragment.setManagers(this.managers);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.activity_main_view, aboutPageFragment);
        t.addToBackStack(null);
        t.commit();
    }

    public void initiateLogin(boolean showAuthFragment) {
        PushNotifications.unsubscribe();

        waitHome();
        // Set whenever a new login flow begins, whichever branch is taken.
        skipAnonymousLogin = true;
        if (showAuthFragment) {
            selectLoginFragment(0, null);
        } else {
            // remove anonymous fragments
            setAccountSelected(false);
            if(playbackFragment != null) {
                playbackFragment.stopPlayback();
            }
            getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);
            popAnonymousFragments();
        }
    }

    public void openDeviceSettings() {
        addGuidedStepFragmentInContainer(new DeviceSettingsFragment());
    }

    private void removeFragmentsInRootContainer() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops back-stack entries one at a time until the root container holds no fragment.
        while (fragmentManager.findFragmentById(R.id.activity_main_view) != null) {
            fragmentManager.popBackStackImmediate();
        }
    }
    public void addGuidedStepFragmentInContainer(GuidedStepSupportFragment guidedStepFragment) {
        GuidedStepSupportFragment.add(getSupportFragmentManager(), guidedStepFragment, R.id.activity_main_view);
    }

    public void showErrorFragmentInContainer(int titleResId, int descriptionResId,
                                             int drawableResId,
                                             boolean singleOption, ErrorFragment.Callbacks callbacks) {
        String sTitle = null;
        // A title id of 0 means the error has no title.
        if(titleResId != 0) sTitle = ErrorStringHelper.getString(this, titleResId);
        final ErrorFragment fragment = ErrorFragment.newInstance(sTitle, ErrorStringHelper.getString(this, descriptionResId), null, false/*isRetry*/, drawableResId,
                getString(R.string.generic_btn_ok), singleOption);
        fragment.setCallbacks(callbacks);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // drop any earlier error fragment before adding the new one
        fragmentManager.popBackStack("ErrorFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        fragmentManager.beginTransaction()
                .add(R.id.activity_main_view, fragment, "ErrorFragment")
                .addToBackStack("ErrorFragment")
                .commit();
    }
    public void showErrorFragmentInContainer(int descriptionResId, boolean singleOption, ErrorFragment.Callbacks callbacks) {
        showErrorFragmentInContainer(0, descriptionResId, 0, singleOption, callbacks);
    }

    public void showErrorFragmentInContainer(int targetWindowId, String title){
        // Replaces the target container instead of adding to it, but shares the "ErrorFragment"
        // back-stack name, so the overload above also pops it.
        ErrorFragment fr = ErrorFragment.newInstance(null, title, null, false, 0, null, true, true);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(targetWindowId, fr)
                .addToBackStack("ErrorFragment")
                .commit();
    }

}
