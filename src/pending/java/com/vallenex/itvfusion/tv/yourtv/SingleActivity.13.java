package com.vallenex.itvfusion.tv.yourtv;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.PatternsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.AiCompanionFragment;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.AiScreenResizer;
import com.vallenex.itvfusion.tv.yourtv.anonymous.AnonymousErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.anonymous.AnonymousLoginFragment;
import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginLaunchFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.login.UsernameFragment;
import com.vallenex.itvfusion.tv.yourtv.login.cognito.CognitoAuthFragment;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import java.util.concurrent.TimeUnit;

public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful, ActionListener, SessionExpireListener, PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate, KeypadChannelSwitchView.Callbacks, TrackingDataManager.StreamStatusListener, ConnectionListener, OnResyncCommandReceivedListener, SearchFragment.Callbacks, EpgView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {
    private static final String TAG = "SingleActivity";

    public static final String MOVIE_PLAY = "movie_play";

    private FullScreenPlaybackInfo fullScreenInfoFragment;

    private AiCompanionFragment aiCompanionFragment;
    private AiScreenResizer aiScreenResizer;

    private static final int RC_SPEECH_RECOGNITION = 99;

    private Handler handler = new Handler();
    private PlaybackFragment playbackFragment;
    private ManagerHolder managers;

    private ViewAnimator viewSwitcher;

    private boolean enableAssistedLogin = false;
    private FullscreenOverlayInfoView overlayInfoView;
    private InappPipHelper inappPipHelper;

    /**
     * Null until ad stats are recorded.
     */
    private Triple<Long, Long, Long> lastPlayedAdStats;

    private boolean showAiOnGoBackToFullscreen;
    private boolean forceAiOnFullscreen = true;

    public InappPipHelper getInappPipHelper() {
        return inappPipHelper;
    }

    public FullscreenOverlayInfoView getOverlayInfoView() {
        return overlayInfoView;
    }

    public void showAnonymousLoginFragment(int containerId){
        // managers may still be null at this point, so null session data is passed in that case.
        AnonymousLoginFragment anonymousLoginFragment = AnonymousLoginFragment.newInstance(managers != null ? managers.sessionData : null, "", containerId);
        // The main container goes through the shared beginTransaction helper. Any other container
        // replaces its content and records a back-stack entry under the fragment's name.
        if (containerId == R.id.main) {
            beginTransaction(anonymousLoginFragment, "AnonymousLoginFragment", false).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(containerId, anonymousLoginFragment).addToBackStack("AnonymousLoginFragment").commit();
        }
    }

    private void showAnonymousErrorFragment(String errorMessage){
        AnonymousErrorFragment anonymousErrorFragment = AnonymousErrorFragment.newInstance(errorMessage);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The loading screen is removed in its own transaction before the error fragment is
        // committed, so it does not stay on screen next to the error.
        Fragment loadingFragment = fragmentManager.findFragmentByTag("LoadingFragment");
        if (loadingFragment != null) {
            fragmentManager.beginTransaction().remove(loadingFragment).commit();
        }
        beginTransaction(anonymousErrorFragment, "AnonymousErrorFragment", false).commit();
    }

    public void anonymousLoginRetry() {
        // Clears the stored account-selection result first, so the retry does not resolve with the
        // previous outcome.
        getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);
        anonymousLogin();
    }

    public void showLoginFragment(String errorMessage, int containerId) {
        if (enableAssistedLogin){
            AssistedLoginLaunchFragment loginFragment = AssistedLoginLaunchFragment.newInstance(errorMessage, containerId);
            getSupportFragmentManager().beginTransaction().replace(containerId, loginFragment).addToBackStack("AssistedLoginLaunchFragment").commit();
        } else {
            selectAndShowLoginFragment(containerId);
        }
    }

    public void selectAndShowLoginFragment(int containerId){
        // The username type comes from a resource. COGNITO opens the web auth flow, and every
        // other type opens the username form.
        if(SessionDataManager.UsernameType.getByValue(getResources().getString(R.string.default_username_type)) == SessionDataManager.UsernameType.COGNITO){
            getSupportFragmentManager().beginTransaction().replace(containerId, CognitoAuthFragment.newInstance(getString(R.string.login_cognito_url), true)).addToBackStack("CognitoAuthFragment").commit();
        } else {
            showAnonymousUsernameFragment(containerId);
        }
    }

    private void showAnonymousUsernameFragment(int containerId){
        String lastUsername = ItvSession.getInstance().getLastLoggedUsername();
        String lastPassword = ItvSession.getInstance().getLastLoggedPassword();
        // The form is prefilled with the last credentials the session logged in with.
        final UsernameFragment fragment = UsernameFragment.newInstance(this, null, getPredefinedServer(), lastUsername, lastPassword, 0, null, true, false, false);
        GuidedStepSupportFragment.add(getSupportFragmentManager(), fragment, containerId);
    }

    /**
     * Each inclusive pop removes the named entry and everything above it. The names must match the
     * back-stack names used when these fragments are added with addToBackStack. The pops are
     * queued and run before popBackstackToHome.
     */
    private void popAnonymousFragments() {
        FragmentManager fManager = getSupportFragmentManager();
        if (fManager != null) {
            fManager.popBackStack("AssistedLoginWebLoginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fManager.popBackStack("AssistedLoginLaunchFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fManager.popBackStack("AnonymousRegisterFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fManager.popBackStack("AnonymousLoginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fManager.popBackStack("AnonymousErrorFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            popBackstackToHome();
        }
    }

    public void showAssistedLoginLaunchFragment(String errorMessage, int containerId) {
        AssistedLoginLaunchFragment fragment = AssistedLoginLaunchFragment.newInstance(errorMessage, containerId);
        if (containerId == R.id.main) {
            beginTransaction(fragment, "AssistedLoginLaunchFragment", false).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(containerId, fragment).addToBackStack("AssistedLoginLaunchFragment").commit();
        }
    }

    public void showAssistedLoginErrorFragment(String errorText, int containerId) {
        AssistedLoginErrorFragment errorFragment = AssistedLoginErrorFragment.newInstance(errorText, containerId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Same ordering as in showAnonymousErrorFragment: the loading screen is removed first,
        // then the error fragment is shown.
        Fragment loadingFragment = fragmentManager.findFragmentByTag("LoadingFragment");
        if (loadingFragment != null) {
            fragmentManager.beginTransaction().remove(loadingFragment).commit();
        }
        beginTransaction(errorFragment, "AssistedLoginErrorFragment", false).commit();
    }

    private boolean isShowSwitchUsersScreenOnResumeEnabled() {
        // Both conditions must hold: the session enables the switch-user screen, and the stored
        // preference, which falls back to the resource flag, does not suppress it.
        boolean isNotResumeByTime = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notShowSwitchUserScreenOnResume", getResources().getBoolean(R.bool.not_switch_user_on_resume));
        return ItvSession.getInstance().isShowSwitchUsersScreenOnResumeEnabled() && !isNotResumeByTime;
    }

    private boolean isAccountListFragmentVisible(){
        return getSupportFragmentManager().findFragmentById(R.id.top_fragment_container) instanceof AccountListFragment;
    }

    public void clearMacAddress() {
        DeviceFollowData.clearMacAddress(this);
    }

    private void initializeOverlayInfoView() {
        overlayInfoView = new FullscreenOverlayInfoView(this);
        overlayInfoView.hide(false);
        // Back is consumed on both down and up so that neither event reaches the activity. The
        // overlay hides only on up. All other keys fall through to normal dispatch.
        overlayInfoView.setOnDispatchKeyListener((View v, int keyCode, KeyEvent event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    overlayInfoView.hide(false);
                }
                return true;
            }
            return false;
        });
        overlayInfoView.setCallbacks(new FullscreenOverlayInfoView.Callbacks() {
            @Override
            public void onButtonClicked(int buttonIndex, int code) {
                ItvLog.d(TAG, "FullscreenOverlayInfoView.onButtonClicked()" + " tagOrErrorCode=" + code);
                overlayInfoView.hide(false);
                // The overlay reappears at once while there is still no connection, so it cannot
                // be dismissed while offline.
                if (!SharedUtils.isConnectedToInternet(SingleActivity.this)) {
                    overlayInfoView.show(true);
                }
            }

            @Override
            public boolean checkIfIamOnTop() {
                return true;
            }
        });
    }

    /**
     * Stores an absolute deadline in epoch milliseconds rather than a duration. Example: a
     * resource value of 30 stores now + 1,800,000 ms. A value of 0 or less stores nothing and
     * leaves any earlier deadline in place.
     */
    public void setSwitchUserTimer() {
        int totalAppPresentTime = getResources().getInteger(R.integer.switch_user_present_time);
        if (totalAppPresentTime > 0) {
            long millis = TimeUnit.MINUTES.toMillis(getResources().getInteger(R.integer.switch_user_present_time));
            putLongSharedPrefSwitchUser(System.currentTimeMillis() + millis);
        }
    }

    public void putLongSharedPrefSwitchUser(long millis) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("appCurrentTotalTime", millis).apply();
    }

    /**
     * Only a resource value of exactly 0 turns the check off. If no deadline was ever stored, the
     * default of 0 lies in the past, so the timer reads as over.
     */
    public boolean isShowUserTimerOver() {
        int isShowUserTimerOver = getResources().getInteger(R.integer.switch_user_present_time);
        if (isShowUserTimerOver == 0) return false;

        long timer = PreferenceManager.getDefaultSharedPreferences(this).getLong("appCurrentTotalTime", 0);
        return System.currentTimeMillis() > timer;
    }

    @Override
    public void selectOkayBeforeUpdate() {
        int message = R.string.uiassignment_msg_uiupdated;
        showErrorFragmentInContainer(R.string.uiassignment_msg_uiupdated_title, message, -1, false, new ErrorFragment.Callbacks() {
            // The back press closes the error screen before the update starts. The button and the
            // back key both lead here, so the update cannot be skipped from this dialog.
            private void doReload() {
                SingleActivity.this.onBackPressed();
                UxByService.getInstance().updateNow(true);
            }

            @Override
            public void onButtonClicked() {
                doReload();
            }

            @Override
            public void onDismissByBackKey() {
                doReload();
            }
        });
    }

    @Override
    public void refreshUi(boolean isSuccessful) {
        // Runs whether or not the resync succeeded. The trigger is reset to NONE in both cases.
        RefreshAfterResync();

        if (isSuccessful) {
            // Posted so that navigation to home happens after this callback returns.
            handler.post(this::selectHome);
            TvUtils.showToast(this, R.string.uiassignment_msg_nt_success, Toast.LENGTH_LONG);
        }
        UxByService.getInstance().setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE);
    }

    @Override
    public void showToast(@StringRes int stringResId, int duration) {
        TvUtils.showToast(this, stringResId, duration);
    }

    @Override
    public boolean isPlaybackActive() {
        return isPlaybackToFront();
    }

    public void updatePlayerLanguagePreferences() {
        PlaybackFragment playbackFragment = getPlaybackFragment();
        if (playbackFragment != null && playbackFragment.isPlaybackStarted()) {
            playbackFragment.updateLanguages();
        }
    }

    private void logScreenName() {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.reportScreenName();
        }
    }

    private void startOneSignal(ManagerHolder managers) {
        // Initialization runs only once per process. Later logins only update the email and the
        // subscription.
        if (!PushNotifications.isInitialized()) {
            AndroidTvApp instance = AndroidTvApp.getInstance();
            PushNotifications.init(instance, "show_on_next_launch", instance.getPushNotificationsListener());
        }
        // The username is passed on as an email only when it has the shape of an email address.
        if (PatternsCompat.EMAIL_ADDRESS.matcher(managers.loginData.username).matches()) {
            ItvLog.d(TAG, "OneSignal.setEmail [" + managers.loginData.username + "]");
            PushNotifications.setEmail(managers.loginData.username);
        }
        LoginUtils.subscribeForPushNotifications();
    }

    private ItvSession session;

    private void removeIntentPlayable() {
        //remove movie from intent in order not to play it again
        Intent intent = getIntent();
        if (null != intent) {
            intent.removeExtra(MOVIE_PLAY);
        }
    }

    /**
     * Returns false when there is no session or no session data.
     */
    private boolean exitApplication() {
        boolean exit = false;
        if (session != null) {
            SessionDataManager sessionData = session.getSessionData();
            if (sessionData != null) {
                exit = sessionData.hasBackExitsApp();
            }

        }
        return exit;
    }

    public boolean checkAudioPermission() {
        // Below API 23, permissions are granted at install time, so the method reports true
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RC_SPEECH_RECOGNITION);
                // False here means a request is pending. The answer arrives in
                // onRequestPermissionsResult under RC_SPEECH_RECOGNITION.
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty array counts as all granted.
     */
    public boolean havePermissions(String[] permissions){
        if (permissions != null) {
            for (String permission : permissions) {
                int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as delivered when the request is cancelled, is ignored. For
        // speech, only a grant starts recognition, and a denial does nothing.
        if (requestCode == RC_SPEECH_RECOGNITION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fullScreenInfoFragment.performVoiceRecognition();
            }
        } else if (requestCode == 100 && grantResults.length > 0) {
            // Logs a warning once, on the first denied entry, and then stops.
            for (int grantResult : grantResults) {
                if (grantResult!= PackageManager.PERMISSION_GRANTED) {
                    ItvLog.w(TAG, "Access to external storage is denied.\nSome functionalities may not work");
                    return;
                }
            }
        }
    }

    private boolean onKeyUpDebug(int keyCode, KeyEvent event) {
        return false;
    }

    public void showAiCompanionFragment(boolean animate, boolean focusOnFFW, String pageName) {
        // playbackFragment must already exist. The companion is shown only while playback is in
        // front.
        if (!playbackFragment.isPlaybackToFront()) {
            return;
        }

        if (animate) {
            clearBackground();
        }
        // Showing it by hand clears both flags, so it is not shown again automatically when
        // returning to fullscreen, and forceAiOnFullscreen() then reports false.
        showAiOnGoBackToFullscreen = false;
        forceAiOnFullscreen = false;
        fullScreenInfoFragment.forceHideScheduleInfoIfPresented();
        // On the first call the fragment is only added. animate and focusOnFFW are used only on
        // later calls, and only once its view exists.
        if (aiCompanionFragment == null) {
            aiCompanionFragment = new AiCompanionFragment();

            FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
            tr.add(R.id.ai_companion_view, aiCompanionFragment);
            tr.commit();
        } else {
            if (aiCompanionFragment.getView() != null) {
                aiCompanionFragment.show(animate, focusOnFFW);
            }
        }

        // The screen is reported on every call that gets past the playback check, including the
        // first one that only creates the fragment.
        AnalyticsEventListenerImpl.screenPresented("AICompanion", pageName);
    }

    public void showAiCompanionFragmentWithDelay(boolean animate, boolean focusOnFFW, String header, long delay) {
        // header is passed on as the page name. The callback is not cancelled, so it runs after
        // the delay even if the state has changed by then.
        handler.postDelayed(() -> showAiCompanionFragment(animate, focusOnFFW, header), delay);
    }

    public void hideAiCompanionFragment(String pageName, boolean animate) {
        if (aiCompanionFragment != null && aiCompanionFragment.isVisible()) {
            aiCompanionFragment.hide(pageName, animate);
        }
    }

    public boolean isAiCompanionVisible() {
        return aiCompanionFragment != null && aiCompanionFragment.isVisible();
    }

    public void resetContent() {
        // Calls made before the fragment's view exists are dropped, not queued.
        if (aiCompanionFragment != null && aiCompanionFragment.getView() != null) {
            aiCompanionFragment.resetContent(isAiCompanionVisible());
        }
    }

    public void updateAiContent(CommonInfo info, boolean animate, PlayMode playMode) {
        if (aiCompanionFragment != null && aiCompanionFragment.getView() != null) {
            aiCompanionFragment.updateAiContent(info, animate, playMode);
        }
    }

    public void focusAiOnChannelChangeCanceled() {
        if (aiCompanionFragment != null && aiCompanionFragment.getView() != null) {
            aiCompanionFragment.focusAiOnChannelChangeCanceled();
        }
    }

    private void requestFocusDisplayedChild() {
        viewSwitcher.requestFocus(View.FOCUS_FORWARD);
    }

    public AiScreenResizer getAiScreenResizer() {
        return aiScreenResizer;
    }

    /**
     * True only when session data exists, launch-in-fullscreen is off, and showAiCompanionFragment
     * has not yet cleared the flag, which starts as true.
     */
    private boolean forceAiOnFullscreen() {
        return managers != null && managers.sessionData != null && !managers.sessionData.hasLaunchFullscreen() && forceAiOnFullscreen;
    }

    public Triple<Long, Long, Long> getLastPlayedAdStats() {
        return lastPlayedAdStats;
    }

    public void disablePromptButtons(boolean disable) {
        if (aiCompanionFragment != null) {
            aiCompanionFragment.disablePromptButtons(disable);
        }
    }

    /**
     * Remembers the last accepted key event so that the same key, delivered a second time by
     * another input source, can be dropped.
     */
    private static class KeyEventLog {
        long timeOccurred;
        int keyCode;
        int keyEventSource;

        /**
         * Stores the event in all fields of the instance, unless the same key code arrives
         * from a different source within one second of the last stored event.
         * <p>
         * returns true if new value was set, false otherwise.
         */
        boolean setIfNew(KeyEvent ev) {
            // Rejecting does not update the stored time, so the one-second window is always
            // measured from the last accepted event. Example: key A from source 1 is accepted at
            // t=0. Key A from source 2 at t=400 ms is dropped, and at t=1200 ms it is accepted.
            // Key A from source 1 at t=400 ms is accepted and restarts the window. A fresh
            // instance holds time 0, so its first event always passes.
            if (ev.getKeyCode() == keyCode && System.currentTimeMillis() - timeOccurred < 1000) {
                if (keyEventSource != ev.getSource()) {
                    return false;
                }
            }
            set(ev);
            return true;
        }

        void set(KeyEvent ev) {
            timeOccurred = System.currentTimeMillis();
            keyCode = ev.getKeyCode();
            keyEventSource = ev.getSource();
        }
    }

    private void checkAndRequestDebugPermissions() {}

    private boolean customLongPressHandle(KeyEvent event) {
        return false;
    }

    private void logIntent(Intent intent) {}

    public static void logPlayback(String mainTag, Intent intent) {
    }

    public int getPlaybackGuidanceContainerId() {
        return R.id.playback_guidance_container;
    }
}
