package com.vallenex.itvfusion.tv.yourtv;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.playback.AdsPlayerController;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.AiScreenResizer;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding.AiOnboardingHelper;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.MSCSPlayerCommunicator;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.recommendation.RecommendationService;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.DebugSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.DeviceSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import com.vallenex.itvfusion.tv.yourtv.widget.PlayerAnalyticsView;

import java.util.concurrent.TimeUnit;

/**
 * Single activity hosting navigation, secondary and playback views in one ViewAnimator, plus a top
 * container for overlays. It wires session, STB, parental, analytics and playback callbacks to
 * that layout.
 */
public class SingleActivity extends BaseTvActivity implements
    ItvSession.CredentialsProvider, Promise.Hopeful, ActionListener,
        SessionExpireListener, PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate,
        KeypadChannelSwitchView.Callbacks,
        TrackingDataManager.StreamStatusListener,
        ConnectionListener,
        OnResyncCommandReceivedListener,
        SearchFragment.Callbacks,
        EpgView.EpgNavigationListener,
        OnVoiceCommandReceivedListener,
        RemoteKeyEmulator,
        UxByService.ResyncContext {

    private ViewAnimator viewSwitcher;
    private View mVideoParent;
    private ViewGroup adContainer;
    private AdsPlayerController adsPlayerController;
    private String anonymousToken;
    private boolean saveEachPassword;
    private boolean enableAssistedLogin = false;

    private ViewGroup mainContainer;
    private ViewGroup secondaryContainer;
    private ViewGroup playbackContainer;

    private int bgOpaque;
    private int bgSidebar;
    private int bgTranslucent;
    private int bgTranslucentSidebar;

    private boolean hasViewSwitcherAnimations = true;
    private FrameLayout topFragmentContainer;
    private AiOnboardingHelper aiOnboardingHelper;

    private PlaybackFragment playbackFragment;
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private InappPipHelper inappPipHelper;
    private AiScreenResizer aiScreenResizer;

    private FullscreenOverlayInfoView overlayInfoView;

    private ItvSession session;
    private ManagerHolder managers;

    private MSCSPlayerCommunicator playerCommunicator;

    private boolean isLoginWithMacForOtt;

    private EasController mEASController;
    private boolean mIsPresentingFragment;
    private boolean mManagedDevices;

    private int mRememberedChild;

    private KeypadChannelSwitchView mKeypadChannelSwitchView;

    private StreamSaverActivityHelper streamSaverActivityHelper;

    private BroadcastReceiver parentalChangeReceiver;

    private AnalyticsEventListener analyticsListener;
    private PlayerAnalyticsView analyticsView;
    /**
     * Field initializers run before onCreate, so the ItvSession singleton must already exist when
     * the activity is constructed.
     */
    private PlayerAnalyticsSettingsStore playerAnalyticsSettings = ItvSession.getInstance().getPlayerAnalyticsSettings();

    private Handler handler = new Handler();
    private boolean wasStopped = true;

    private boolean skipAnonymousLogin = false;
    private boolean tryShowAccountsListOnTop = false;

    private boolean mNeedRestart = false;
    /**
     * Bound once, so the same instance can be removed from Promise.HANDLER in onDestroy.
     */
    private Runnable mRestartAutoplayRunnable = this::restartAutoplay;
    private Promise.Holder hopes = null;
    private long dataCleanupInactivityIntervalMillis;

    private PlayerAnalyticsSettingsStore.Callbacks playerAnalyticsStoreCallbacks = new PlayerAnalyticsSettingsStore.Callbacks() {
        @Override
        public void onSettingsChanged() {
            updatePlayerAnalyticsViewVisibility();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ItvLog.d("SingleActivity", "onCreate");

        logIntent(getIntent());

        super.onCreate(savedInstanceState);
        preventEarlyLaunch(getIntent());

        // restore playback from the saved state, otherwise enable autoplay
        Intent intent = getIntent();
        // On restore, the launch deep link and its "movie_details" extra are dropped so they are
        // not replayed; playback comes from the saved bundle. Only a fresh start enables autoplay,
        // and a null intent does neither.
        if (savedInstanceState != null && intent != null) {
            intent.removeExtra("movie_details");
            intent.setData(null);
            setPlayback(intent, savedInstanceState);
        } else if (savedInstanceState == null && intent != null) {
            setAutoplay(intent, true);
        }

        this.hopes = new Promise.Holder(Promise.Fragile.from(this));

        session = ItvSession.getInstance();
        mManagedDevices = session.isMangedDevice();
        analyticsListener = new ATVAnalyticsEventListenerImpl(session.getAnalytics());

        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), true, getCurrentScreenDevice().getType());

        initSavedUsers();
        setContentView(R.layout.activity_main);

        viewSwitcher = findViewById(R.id.view_switcher);
        mVideoParent = findViewById(R.id.video_parent);
        adContainer = findViewById(R.id.ad_container);
        inappPipHelper = new InappPipHelper(this, mVideoParent, inappPipCallbacks);

        // When the resource disables animations, the switcher changes children instantly.
        hasViewSwitcherAnimations = getResources().getBoolean(R.bool.has_view_switcher_animations);
        if (!hasViewSwitcherAnimations) {
            viewSwitcher.setInAnimation(null);
            viewSwitcher.setOutAnimation(null);
        }

        BrowseFrameLayout mainView = findViewById(R.id.activity_main_view);

        topFragmentContainer = findViewById(R.id.top_fragment_container);

        aiOnboardingHelper = new AiOnboardingHelper(this, session, topFragmentContainer);

        setupRootContainerFocusHandler(mainView, topFragmentContainer);

        initializeOverlayInfoView();
        // The overlay becomes a child of topFragmentContainer, so while it is visible it counts in
        // getVisibleChildCount and the container claims focus.
        topFragmentContainer.addView(overlayInfoView);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Runs only when the back stack settles with the secondary view in front and no
                // fragment is being presented. An empty secondary container means Home is showing,
                // so the screen name is logged.
                if (!mIsPresentingFragment && isSecondaryViewToFront()) {
                    showNavigation();

                    // Log screen name when we are navigated back to the Home
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.secondary);
                    if (fragment == null) {
                        logScreenName();
                    }
                }
            }
        });

        saveEachPassword = getResources().getBoolean(R.bool.save_each_password);
        enableAssistedLogin = getResources().getBoolean(R.bool.enable_assisted_login);

        session.setCredentialsProvider(this);

        // These extras are read once and then removed, so later reads of the same intent do not
        // repeat the error or the skip flag.
        int errorMsg = getIntent().getIntExtra("args.error", 0);
        skipAnonymousLogin = getIntent().getBooleanExtra("skip_anonymous", false);
        anonymousToken = session.getAnonymousToken();
        getIntent().removeExtra("args.error");
        getIntent().removeExtra("skip_anonymous");

        // Both arrival and error of the MAC load lead to selectLoginFragment, so a failed load
        // never blocks the login screen.
        if (session.isLoadMacPromiseCalled()) {
            ItvLog.d("SingleActivity", "isLoadMacPromiseCalled(), call selectLoginFragment()");
            selectLoginFragment(errorMsg, null);
        } else  {
            session.finishLoadVendorMacPromise().subscribe(new Promise.UICallback<Void>(this) {
                private void processOnReady() {
                    isLoginWithMacForOtt = session.isTryLoginWithMacForOtt();
                    ItvLog.d("SingleActivity", "finishLoadVendorMacPromise processOnReady, isLoginWithMacForOtt=" + isLoginWithMacForOtt);
                    selectLoginFragment(errorMsg, null);
                }

                @Override protected void onArrival(Void res) { processOnReady(); }
                @Override protected void onError(Exception ex) { processOnReady(); }
            });
        }

        bgOpaque = ResourcesCompat.getColor(getResources(), R.color.common_background, null);
        bgTranslucent = ResourcesCompat.getColor(getResources(), R.color.common_background_translucent_playback, null);
        bgSidebar = ResourcesCompat.getColor(getResources(), R.color.fastlane_background, null);
        bgTranslucentSidebar = ResourcesCompat.getColor(getResources(), R.color.fastlane_background_translucent, null);

        FragmentManager fm = getSupportFragmentManager();

        // The fragment is declared in the layout, so it exists right after setContentView; the
        // cast relies on that layout.
        playbackFragment = (PlaybackFragment) fm.findFragmentById(R.id.playback_controls_fragment);
        playbackFragment.setPlaybackDelegate(this);
        fullScreenInfoFragment = new FullScreenPlaybackInfo();
        // The commit is asynchronous, so setPlayableListener is set on the instance before it is
        // attached.
        fm.beginTransaction()
                .add(R.id.playback_below_container, fullScreenInfoFragment, "FullScreenPlaybackInfo")
                .commit();
        fullScreenInfoFragment.setPlayableListener(playbackFragment);

        playbackContainer = findViewById(R.id.activity_playback_container);

        mainContainer = findViewById(R.id.main);
        secondaryContainer = findViewById(R.id.secondary);

        playbackFragment.onRootViewCreated();

        ViewGroup keypadContainer = findViewById(R.id.keypad_container);
        // Inflated with attachToRoot false and then added, so the container's layout params apply.
        // It starts hidden.
        mKeypadChannelSwitchView =
                (KeypadChannelSwitchView) getLayoutInflater().inflate(R.layout.keypad_channel_switch, keypadContainer, false);
        mKeypadChannelSwitchView.setCallbacks(this);
        keypadContainer.addView(mKeypadChannelSwitchView);
        mKeypadChannelSwitchView.setVisibility(View.GONE);

        analyticsView = findViewById(R.id.player_analytics_view);
        updatePlayerAnalyticsViewVisibility();
        // Removed again in onDestroy so the settings store does not keep this activity alive.
        playerAnalyticsSettings.addCallbacks(playerAnalyticsStoreCallbacks);

        AnalyticsEventListenerImpl.applicationStarted(session);

        PpvUiMgr.getInstance().setContext(this);

        parentalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    // A missing extra is treated as locked.
                    boolean locked = intent.getBooleanExtra("PARENTAL_LOCKED", true);

                    if (locked) {
                        ParentalControlManager parentalControl = ItvSession.getInstance().getParental();

                        // The toast and refreshes happen only for an automatic lock. The lineup
                        // refresh and recommendation sync run on every parental change.
                        if (parentalControl != null && parentalControl.isLockedAutomatically()) {
                            Toast.makeText(SingleActivity.this, R.string.parental_auto_locked_message, Toast.LENGTH_LONG).show();
                            refreshEpgFragment();
                            refreshHome();
                        }
                    }

                    refreshLineupOnParental();

                    RecommendationService.scheduleSyncingRecommendations(context);
                }
            }
        };

        streamSaverActivityHelper = new StreamSaverActivityHelper(this);
        streamSaverActivityHelper.onCreate();

        mNeedRestart = false;
        // Converts minutes to milliseconds, for example 30 minutes gives 1,800,000 ms.
        dataCleanupInactivityIntervalMillis = TimeUnit.MINUTES.toMillis(getResources().getInteger(
                R.integer.data_cleanup_inactive_app_interval_minutes));

        if (FullScreenPlaybackInfo.isVoiceAssistentEnabled) {
            VoiceAssistant.create(getApplicationContext());
        }
        checkAndRequestDebugPermissions();

        aiScreenResizer = new AiScreenResizer(mVideoParent);
        AdsHelper.setup(this);
    }

    @Override
    protected void onDestroy() {
        ItvLog.d("SingleActivity", "onDestroy");
        // The restart runnable is posted on Promise.HANDLER, not on this activity's handler, so it
        // has to be removed there or it could run after destroy.
        Promise.HANDLER.removeCallbacks(mRestartAutoplayRunnable);
        streamSaverActivityHelper.onDestroy();
        playerAnalyticsSettings.removeCallbacks(playerAnalyticsStoreCallbacks);
        VoiceAssistant.destroy();
        // false: this teardown comes from the activity's own destroy.
        destroyAdsPlayerController(false);
        super.onDestroy();
    }

    /**
     * Safe to call repeatedly; the field is cleared after the first destroy.
     */
    private void destroyAdsPlayerController(boolean triggerExternally) {
        if (adsPlayerController != null) {
            ItvLog.d("SingleActivity", "destroyAdsPlayerController()");
            AdsHelper.onDestroyAdController(triggerExternally);
            adsPlayerController.destroy();
            adsPlayerController = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ItvLog.d("SingleActivity", "onResume");

        session.getAnalytics().resume();
        ensureStbManager();
        setResyncCommandReceivedListener();
        ensureTrackingDataManager();

        // Registered on every resume and unregistered on every pause. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this,
                parentalChangeReceiver,
                new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        if (inappPipHelper != null) {
            inappPipHelper.onResume();
        }

        // wasStopped starts true, so the first resume always runs this block; it is cleared right
        // after.
        if (wasStopped) {
            if (getHomeFragment() != null) {
                requestFocusDisplayedChild();
            }

            autoHideTrickplayBar();

            // An account list that already holds an initial logged-in user counts as an anonymous
            // login, and waitHome is skipped for it.
            boolean anonymousLoggedIn = false;
            AccountListFragment listFragment = findAccountsListFragment();
            if (listFragment != null && listFragment.isWithInitialLoggedUser()) {
                anonymousLoggedIn = true;
            }
            if (LoginUtils.getLoggedIn(getLoginPreferences()) && !anonymousLoggedIn) {
                waitHome();
            }

            showPushNotificationIfNeeded();

            if (isLoggedIn(this) && managers != null && isShowSwitchUsersScreenOnResumeEnabled() && isShowUserTimerOver()
                    && !managers.sessionData.isAnonymousLogin()
                    && !managers.sessionData.hasLaunchFullscreen()
                    && !isRestartingOrWillRestart()
                    && !isShowingAiOnboarding()) {
                // The chooser is posted to the next loop pass instead of shown inline. The flag
                // lets onPause cancel it, and is cleared before showing so it runs at most once
                // per post.
                tryShowAccountsListOnTop = true;
                handler.post(() -> {
                    if (tryShowAccountsListOnTop) {
                        tryShowAccountsListOnTop = false;
                        showAccountChooserOnTop("");
                    }
                });
            }
        }

        wasStopped = false;

        // Restores whichever view was in front before going visible-behind: 2 is playback, 1 the
        // secondary view, 0 navigation. Any other value leaves the switcher as it is. It is posted
        // so it runs after the current layout pass.
        if (playbackFragment.isVisibleBehind()) {
            viewSwitcher.post(() -> {
                requestVisibleBehind(false);
                switch (mRememberedChild) {
                    case 2:
                        bringPlaybackToFront();
                        break;
                    case 1:
                        showSecondaryView();
                        break;
                    case 0:
                        showNavigation();
                        break;
                }
            });
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Callbacks are wired on every attach, including fragments re-created after a
        // configuration change.
        if (fragment instanceof SearchFragment) {
            SearchFragment searchFragment = (SearchFragment) fragment;
            searchFragment.setCallbacks(this);
        } else if (fragment instanceof DeviceSettingsFragment) {
            DeviceSettingsFragment deviceSettingsFragment = (DeviceSettingsFragment) fragment;
            deviceSettingsFragment.setCallbacks(deviceSettingsFragmentCallback);
        } else if (fragment instanceof ProfileSettingsFragment) {
            ProfileSettingsFragment profileSettingsFragment = (ProfileSettingsFragment) fragment;
            profileSettingsFragment.setCallbacks(() -> refreshHome());
        }
    }

    // ensure fragments in the container keep the focus.
    private void setupRootContainerFocusHandler(BrowseFrameLayout rootContainer, FrameLayout topFragmentContainer) {
        rootContainer.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            // A null container counts as 0 visible children.
            private int getVisibleChildCount(ViewGroup container) {
                if (container == null) return 0;
                int count = 0;
                for (int i = 0; i < container.getChildCount(); i++) {
                    if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                        count++;
                    }
                }
                return count;
            }

            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                // Any visible child in the top container takes focus first. Next comes a
                // DebugSettingsFragment view. Returning false lets the default focus search
                // continue.
                if (getVisibleChildCount(topFragmentContainer) > 0) {
                    return topFragmentContainer.requestFocus(direction, previouslyFocusedRect);
                }

                Fragment fragment = getTopFragment();
                if (fragment instanceof DebugSettingsFragment && fragment.getView() != null) {
                    return fragment.getView().requestFocus();
                }

                return false;
            }

            @Override
            public void onRequestChildFocus(View child, View focused) {
                // Unless a guided step fragment is showing, focus that lands outside a non-empty
                // top container is pulled back. The request is posted so it runs after the current
                // focus change completes.
                Fragment guidedStepFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
                if (guidedStepFragment == null) {
                    if (child != topFragmentContainer && getVisibleChildCount(topFragmentContainer) > 0) {
                        topFragmentContainer.post(() -> topFragmentContainer.requestFocus());
                    }
                }
            }
        });
    }

    /**
     * Does nothing until managers is set. The player communicator is created once and reattached
     * to StbManager on every resume.
     */
    protected void ensureStbManager() {
        if (managers != null) {
            ensureStbManager(this, managers.sessionData, managers.edge);
            if (playerCommunicator == null) {
                playerCommunicator = new MSCSPlayerCommunicator(this, managers, getCurrentScreenDevice());
            }

            try {
                StbManager.getInstance().setPlayerCommunicator(playerCommunicator);
            }
            catch (InstantiationException e) {
            }

        }
    }

    /**
     * Static so it can run without an activity. It instantiates StbManager at most once, and only
     * when the edge session result exists and resync is enabled.
     */
    public static void ensureStbManager(Context context, SessionDataManager sessionData, ItvEdgeManager edge) {
        ItvLog.d("SingleActivity", "ensureStbManager()");
        if (sessionData != null && edge != null && edge.getSessionResult() != null && sessionData.hasResync() && !StbManager.isInstantiated()) {
            try {
                StbManager.instantiate(sessionData, edge);
                StbManager.getInstance().start(context, R.raw.edgekeystore);
            } catch (InstantiationException e) {
                ItvLog.d("SingleActivity", "Unable to instantiate StbManager!", e);
            }
        }
    }

    /**
     * Uses the same condition as removeResyncCommandReceivedListener, so listeners are only
     * attached and detached together.
     */
    private void setResyncCommandReceivedListener() {
        if (managers != null) {
            if (managers.edge.getSessionResult() != null && managers.sessionData.hasResync()) {
                try {
                    StbManager stbManager = StbManager.getInstance();
                    stbManager.setOnResyncCommandReceivedListener(this);
                    mEASController = managers.easController;
                    mEASController.setEasListener(mEasListener);
                    stbManager.setOnEASCommandReceivedListener(mEASController);
                    stbManager.setOnVoiceCommandReceivedListener(this);
                    stbManager.setRemoteEmulator(this);
                } catch (InstantiationException e) {
                }
            }
        }
    }

    private void removeResyncCommandReceivedListener() {
        if (managers != null) {
            if (managers.edge.getSessionResult() != null && managers.sessionData.hasResync()) {
                try {
                    StbManager stbManager = StbManager.getInstance();
                    stbManager.removeOnResyncCommandReceivedListener();
                    managers.easController.setEasListener(null);
                } catch (InstantiationException e) {
                }
            }
        }
    }

    @Override
    protected void onPause() {
        ItvLog.d("SingleActivity", "onPause");
        // Stops data update callbacks while the activity is not in front.
        AbsDataManager.setDataUpdateListener(null);
        removeResyncCommandReceivedListener();

        // close playback controls
        if (getSupportFragmentManager().findFragmentByTag("CONTROLS") != null) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        stopInactiveEventRunnable();
        session.getAnalytics().pause();
        // This unregister pairs with the registration in onResume. Unregistering a receiver that
        // is not registered throws IllegalArgumentException, so the two calls must stay in
        // matching lifecycle callbacks.
        unregisterReceiver(parentalChangeReceiver);

        // Cancels the accounts chooser posted in onResume if the activity pauses before that post
        // runs.
        tryShowAccountsListOnTop = false;
        super.onPause();
    }
}
