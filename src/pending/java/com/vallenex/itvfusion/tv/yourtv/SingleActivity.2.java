package com.vallenex.itvfusion.tv.yourtv;
import android.preference.PreferenceManager;
import android.widget.Toast;
import androidx.fragment.app.FragmentTransaction;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.STBOverrides;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.models.ThinkStuffSettings;
import com.vallenex.android.playback.AdsPlayerController;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding.AiOnboardingHelper;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.login.NoInternetErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.recommendation.RecommendationService;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightsEndUserOptPrompt;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;

import java.util.Objects;
import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * Activity that hosts login, resync, playback, EPG, search and keypad channel switching. The many
 * listener interfaces let managers and fragments call back into it directly.
 */
public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful,
        ActionListener,
        SessionExpireListener,
        PlaybackHandler.ParentalChecker,
        PlaybackFragment.PlaybackDelegate,
        KeypadChannelSwitchView.Callbacks,
        TrackingDataManager.StreamStatusListener,
        ConnectionListener,
        OnResyncCommandReceivedListener,
        SearchFragment.Callbacks,
        EpgView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {
    private static final String TAG = "SingleActivity";
    private ItvSession session;
    private ManagerHolder managers;
    private KeypadChannelSwitchView mKeypadChannelSwitchView;
    private PlaybackFragment playbackFragment;
    private RecentlyWatchedChannelsFragment recentlyWatchedFragment;
    private AiOnboardingHelper aiOnboardingHelper;
    private AdsPlayerController adsPlayerController;
    private boolean skipAnonymousLogin = false;
    private boolean mNeedRestart = false;
    private boolean isAnonymousLogin = false;
    private boolean isLoginWithMacForOtt;

    private StreamSaverActivityHelper streamSaverActivityHelper;
    private Promise<ThinkStuffSettings> thinkStuffConfigurationPromise;

    /**
     * Create anonymous callback from Promise.UICallback to ensure we are notified
     * on the UI thread
     */
    private Promise.Callback<ManagerHolder> loginCallback = new Promise.UICallback<ManagerHolder>(this) {
        @Override
        protected void onArrival(final ManagerHolder manager) {
            ItvLog.d(TAG, "loginCallback.onArrival");

            // The offline check comes before anything is stored. With no connection the holder is
            // dropped, playback stops and the AUTOLOGIN variant of the no-internet screen is
            // shown.
            if (!SharedUtils.isConnectedOrConnectingToInternet(SingleActivity.this)) {
                stopPlayback();
                closeSecondaryViewsAndShowMain();

                showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.AUTOLOGIN);
            } else {
                managers = manager;
                skipAnonymousLogin = true;

                ensureTrackingDataManager();
                ensureStbManager();
                setResyncCommandReceivedListener();

                UserAccountObject currentAccount = session.getUsers().getCurrentAccount(managers.sessionData.getAccountId());

                saveLogin(currentAccount, manager.loginData);

                //save preferences
                LoginUtils.updateLoginPreferences(getLoginPreferences(), manager.loginData, manager.sessionData.getDeviceId());
                // The account id is remembered only when the session launches fullscreen.
                // Otherwise null is stored, which clears any earlier value.
                LoginUtils.setLastLoggedAccountId(getLoginPreferences(), session.getSessionData().hasLaunchFullscreen() ? currentAccount.getAccountId() : null);
                // The opt-in prompt needs both the feature flag and TalkBack turned off.
                boolean isShowSmartHighlightsPromptAllowed = getResources().getBoolean(R.bool.enable_smart_highlights_feature)
                        && !((AndroidTvApp) getContext().getApplicationContext()).isTalkbackEnabled();

               // A session with no features cannot show home. If it still has services, it goes
               // through onError as a 404. If not, the no-service error ends the activity, the
               // user is marked logged out and the session is shut down.
               if (!managers.sessionData.hasAnyFeature()) {
                    if (managers.sessionData.hasAnyService()) {
                        onError(new EdgeCommException(404));
                   } else {
                        ErrorActivity.finishWithNoServiceError(SingleActivity.this);

                        LoginUtils.setLoggedIn(getLoginPreferences(), false);

                        ItvSession.getInstance().shutdown();
                    }

                   // Returning here skips the ThinkStuff subscription, resync and push
                   // notification steps below.
                   return;
                }

                // While the prompt has not been shown yet, home is not built in this pass. Only
                // the steps after this if/else still run.
                if (isShowSmartHighlightsPromptAllowed && managers.sessionData.hasSmartHighlights() && !isSmartHighlightEndUserPromptShown()){

                    // The tag lookup keeps a repeated arrival from stacking a second prompt.
                    if (getSupportFragmentManager().findFragmentByTag("SmartHighlightsEndUserOptPrompt") == null) {
                        hideLoadingFragment();

                        SmartHighlightsEndUserOptPrompt fragment = new SmartHighlightsEndUserOptPrompt();
                        ItvLog.d(TAG, "SmartHighlight Live: Create SmartHighlightsEndUserOptPrompt instance");
                        fragment.SetCurrentUser(currentAccount, manager.loginData);
                        fragment.SetContext(SingleActivity.this, manager);
                        SingleActivity.this.presentFragment(fragment, "SmartHighlightsEndUserOptPrompt");
                    }
                }else {

                   // Anonymous sessions never touch the prompt preference or the timestamp.
                   if(!managers.sessionData.isAnonymousLogin()) {
                       // The feature is now off but the prompt was already seen. Resetting the
                       // flag lets the prompt appear again if the feature returns.
                       if (isShowSmartHighlightsPromptAllowed && !managers.sessionData.hasSmartHighlights() && isSmartHighlightEndUserPromptShown()) {
                           PreferenceManager.getDefaultSharedPreferences(SingleActivity.this).edit()
                                   .putBoolean("pref_smart_highlight_prompt_showed", false)
                                   .apply();
                       } else if(isShowSmartHighlightsPromptAllowed && managers.sessionData.hasSmartHighlights()) {
                           // -1 means no enable time has been recorded. The first time seen is
                           // kept and later logins leave it unchanged.
                           if (managers.itvSession.getSmartHighlightEnabledTimestamp() == -1) {
                               managers.itvSession.setSmartHighlightEnabledTimestamp(System.currentTimeMillis());
                           }
                       }
                   }

                    // With no home fragment, this is the first full login for this activity.
                    // Otherwise the existing home stays and only the loading screen is hidden.
                    if (getHomeFragment() == null) {
                        startAutoPlay();
                        HomeFragment fragment = HomeFragment.newInstance();

                        // Keypad switching needs both the EPG and the view. The anonymous success
                        // toast sits inside this check, so it is not shown without an EPG.
                        if(managers.epg != null && mKeypadChannelSwitchView != null) {
                            mKeypadChannelSwitchView.setChannels(Arrays.asList(managers.epg.getAllChannels()));
                            if (managers.sessionData.isAnonymousLogin()) {
                                Toast.makeText(SingleActivity.this, R.string.anlogin_msg_login_success, Toast.LENGTH_LONG).show();
                            }
                        }

                        // The logged-in flag is written before the home transaction is committed.
                        LoginUtils.setLoggedIn(getLoginPreferences(), true);
                        beginTransaction(fragment, HomeFragment.TAG, false).commit();

                        // The launching intent is run through onNewIntent again, now that the home
                        // transaction is committed.
                        onNewIntent(getIntent());

                        RecommendationService.scheduleSyncingRecommendations(SingleActivity.this);

                        //set the current screen device as companion device of the info provider
                        if (managers.sessionData.hasPlayback()) {
                            managers.sessionData.getInfoProvider().setCompanionDevice(getCurrentScreenDevice());
                        }
                        //start OneSignal
                        if (Objects.requireNonNull(session.getSessionData()).hasOneSignalService()) {
                            startOneSignal(manager);
                        }else {
                            if (!session.getSessionData().isAnonymousLogin()) {
                                startOneSignal(manager);
                            }
                        }

                        getAnalyticsListener().onLogin();

                        //If Analytics service is ON start the analytics worker thread
                        if (session.getSessionData().hasAnalytics()) {
                            AnalyticsManager.startWorkerThread();
                        }

                        UxByService.getInstance().setServicesFingerprint(managers.sessionData.getServicesFingerprint());

                        //add the recently watched channels fragment when epg is available
                        if (managers.epg != null) {
                            // A new fragment is added every time this branch runs, and the field
                            // points at the latest one.
                            recentlyWatchedFragment = new RecentlyWatchedChannelsFragment();
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.recently_watched_container, recentlyWatchedFragment);
                            transaction.commit();
                        }

                        //AI onboarding
                        if (aiOnboardingHelper.shouldShowAiOnboarding()) {
                            aiOnboardingHelper.showAiOnboarding();
                        }
                    } else {
                        hideLoadingFragment();

                        afterReturningFromAccountsListOnTop();
                    }

                }
                // The old promise is unsubscribed first, so a stale configuration cannot reach the
                // callback after a new login.
                if(managers.sessionData != null) {
                    unsubscribeOldThinkStuffConfigurationPromise();
                    thinkStuffConfigurationPromise = managers.sessionData.getThinkStuffSettingsPromise(STBOverrides.getBoolean(R.bool.stream_saver_ignore_server_config));
                    thinkStuffConfigurationPromise.subscribe(thinkStuffConfigurationPromiseCallback);
                }

                // This runs after both the prompt branch and the home branch, but not after the
                // early return or when offline.
                resumeResync();

                showPushNotificationIfNeeded();
            }
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.e(TAG, "loginCallback, onError", e);
            hideLoadingFragment();

            int errorMessageResId = EdgeCommError.getMessageForError(e);

            // With MAC-for-OTT login, any failure clears the stored login data.
            if (isLoginWithMacForOtt) {
                ItvLog.d(TAG, "loginCallback.onError when isLoginWithMacForOtt==true - clear LoginData so next time app is started user can try entering new server address for managed login");
                session.removeLoginData();
            }
            // When this failure is recognised, the message is replaced. This happens even if it
            // was already overridden above.
            if (session.checkAndSetLoginWithMacForOttFailed(e)) {
                ItvLog.d(TAG, "loginCallback.onError, loginWithMacForOttFailed, override msgId, so no error is shown and user goes directly to enter username(skips enter server address)");
                errorMessageResId = R.string.error_login_with_mac_for_ott_failed;
            }

            String additionalErrorMessage = null;
            // Deprovisioned and inactive device errors carry extra detail from the exception.
            if (R.string.login_msg_er_deprovisioned_device == errorMessageResId
                    || R.string.login_msg_er_inactive_device == errorMessageResId) {
                additionalErrorMessage = EdgeCommError.getAdditionalInfo(e);
            } else if (isForceAppUpdateError(errorMessageResId)) {
                // A forced update returns before the logged-in flag is cleared and before any
                // error screen.
                showUpdateScreen(e);
                return;
            } else {
                // A generic login failure caused by HTTP 403 is shown as the generic message.
                if (errorMessageResId == R.string.login_msg_er_login_failed
                        && e instanceof EdgeCommException
                        && ((EdgeCommException) e).getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    errorMessageResId = R.string.rec_msg_er_generic;
                }
            }

            LoginUtils.setLoggedIn(getLoginPreferences(), false);

            //check for Internet connection
            if (!SharedUtils.isConnectedToInternet(SingleActivity.this)) {
                showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.PROFILE_SELECTION);
            //check for OAuth error
            } else if (e instanceof ItvEdgeManager.OAuthLoginRequired) {
                selectOAuthProvider(((ItvEdgeManager.OAuthLoginRequired) e).getOAuthProviders());
            //show the error message
            } else {
                showError(errorMessageResId, additionalErrorMessage);
            }
        }
    };

    /**
     * Receives the ThinkStuff settings and passes changed stream saver settings on
     */
    private final Promise.UICallback<ThinkStuffSettings> thinkStuffConfigurationPromiseCallback = new Promise.UICallback<ThinkStuffSettings>(this) {
        // Last delivered settings for this callback. Each arrival is compared with it, and the
        // first comparison is against null.
        private ThinkStuffSettings previousThinkStuffSettings;

        @Override
        protected void onArrival(ThinkStuffSettings value) {
            ItvLog.v(TAG, "thinkStuffConfiguration value=" + value);
            onThinkStuffSettingsCreated(value);
        }

        @Override
        protected void onError(Exception error) {
            ItvLog.v(TAG, "thinkStuffConfiguration error=" + error);
            onThinkStuffSettingsCreated(null);
        }

        private void onThinkStuffSettingsCreated(ThinkStuffSettings settings) {
            // Errors and null values fall back to default settings built from the session's stream
            // saver disable flag.
            if (settings == null) {
                settings = new ThinkStuffSettings(AndroidTvApp.getInstance(), null, session.getSessionData().hasStreamsaverDisable());
            }

            boolean areSettingsSame = settings.areStreamSaverSettingsSame(previousThinkStuffSettings);
            // This is updated even when the helper is null. Unchanged settings that arrived before
            // the helper existed are not delivered later.
            previousThinkStuffSettings = settings;

            if (streamSaverActivityHelper != null && !areSettingsSame) {
                streamSaverActivityHelper.onThinkStuffSettingsLoaded(settings);
            }
        }
    };

    private Promise.Holder hopes = null;

    // I N A P P   P I P   chain
    private InappPipHelper inappPipHelper;

    private InappPipHelper.Callbacks inappPipCallbacks = new InappPipHelper.Callbacks() {
        @Override
        public void onInappPipActivationChanged(boolean activated) {
            if (playbackFragment != null) {
                playbackFragment.onInappPipActivationChanged(activated);
            }
        }

        @Override
        public boolean preventEnterRealPip() {
            // Real PiP is blocked while any fragment sits in the top container or directly in the
            // content view.
            if (getSupportFragmentManager().findFragmentById(R.id.top_fragment_container) != null) {
                return true;
            } else if (getSupportFragmentManager().findFragmentById(android.R.id.content) != null) {
                return true;
            }
            return false;
        }

        @Override
        public void onInappPipStatusChanged(boolean enabled) {
            // Turning in-app PiP on tears down the ads player controller.
            if (enabled && adsPlayerController != null) {
                destroyAdsPlayerController(false);
            }
        }
    };

    private Runnable inappPipFullscreenVisibilityChangeRunnable = new Runnable() {
        @Override
        public void run() {
            inappPipHelper.refreshInappPipMode(true);
        }
    };

    private final Runnable mInactiveEventRunnable = new Runnable() {
        @Override
        public void run() {
            // The overlay is hidden only while the activity is alive and the playback fragment has
            // a view.
            if (!isFinishing() && playbackFragment.getView() != null) {
                playbackFragment.hideControlsOverlay(true);
            }
        }
    };

    private final Promise.Callback<TvChannel[]> epgLineupCallback = new Promise.UICallback<TvChannel[]>(this) {
        @Override
        protected void onArrival(TvChannel[] result) {
            updateChannelLineup(result);
        }

        @Override
        protected void onError(Exception error) {
            ItvLog.w(TAG, "Unable to get channel list", error);
            // A failed lineup fetch falls back to the lineup already held, so the lineup is still
            // refreshed on error.
            updateChannelLineup(getChannelLineup());
        }
    };

    private final Runnable resyncEpgRunnable = this::resyncEpgChannelLineup;

    private Promise.UICallback<ManagerHolder> mResyncCallback = new Promise.UICallback<ManagerHolder>(this) {
        @Override
        protected void onArrival(ManagerHolder managerHolder){
            ItvLog.i(TAG, "mResyncCallback-onArrival");

            UserAccountObject currentAccount = session.getUsers().getCurrentAccount(managerHolder.sessionData.getAccountId());
            // Unlike login, the resync prompt requires the primary account and ignores TalkBack.
            boolean isShowSmartHighlightsPromptAllowed = ItvFusionApp.getInstance().getResources().getBoolean(R.bool.enable_smart_highlights_feature)
                    && currentAccount.isPrimaryAcc();

            if (isShowSmartHighlightsPromptAllowed && ItvSession.getInstance().getSessionData().hasSmartHighlights() && !isSmartHighlightEndUserPromptShown()){
                if(getSupportFragmentManager().findFragmentByTag("SmartHighlightsEndUserOptPrompt") == null){
                    SmartHighlightsEndUserOptPrompt fragment = new SmartHighlightsEndUserOptPrompt();
                    ItvLog.d(TAG, "SmartHighlight Live: Create SmartHighlightsEndUserOptPrompt instance");
                    fragment.SetCurrentUser(currentAccount, null);
                    fragment.SetContext(SingleActivity.this, managerHolder);
                    SingleActivity.this.presentFragment(fragment, "SmartHighlightsEndUserOptPrompt");
                }
            }else {
                // The prompt flag is reset when the feature disappeared after the prompt had been
                // shown.
                if (ItvFusionApp.getInstance().getResources().getBoolean(R.bool.enable_smart_highlights_feature) && !ItvSession.getInstance().getSessionData().hasSmartHighlights() && isSmartHighlightEndUserPromptShown()) {
                    PreferenceManager.getDefaultSharedPreferences(SingleActivity.this).edit()
                            .putBoolean("pref_smart_highlight_prompt_showed", false)
                            .apply();
                } else if (managerHolder.itvSession.isSmartHighlightEnabled() && managerHolder.sessionData.hasSmartHighlights()) {
                    if (managerHolder.itvSession.getSmartHighlightEnabledTimestamp() == -1) {
                        managerHolder.itvSession.setSmartHighlightEnabledTimestamp(System.currentTimeMillis());
                    }
                }
                // The resync is reported only when no prompt was needed.
                UxByService.getInstance().onResyncAccountReceived(SingleActivity.this);
            }
        }

        @Override
        protected void onError(Exception error) {
            ItvLog.e(TAG, "Unable to resync session!", error);
            // Whether home had been fulfilled is captured before forgetHome clears it. That
            // earlier state decides the restart.
            mNeedRestart = session.home().isFullfilled();
            session.forgetHome(Promise.Amnesia.FULL);
            // A service package change updates the fingerprint from the exception message and
            // reports the resync instead of restarting.
            if (error instanceof ServicePackage.ChangeException) {
                UxByService.getInstance().setServicesFingerprint(error.getMessage());
                UxByService.getInstance().onResyncAccountReceived(SingleActivity.this);
            } else if (mNeedRestart) {
                restartActivity();
            }
        }
    };

}
