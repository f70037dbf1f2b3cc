package com.vallenex.itvfusion.tv.yourtv;

import android.content.BroadcastReceiver;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.models.ThinkStuffSettings;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.UIState;
import com.vallenex.android.playback.AdsPlayerController;
import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.Throttler;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.AiCompanionFragment;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.AiScreenResizer;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding.AiOnboardingHelper;
import com.vallenex.itvfusion.tv.yourtv.eas.EASFragment;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.MSCSPlayerCommunicator;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.SmallNotificationView;
import com.vallenex.itvfusion.tv.yourtv.recommendation.UpdateWatchNextService;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.DeviceSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;
import com.vallenex.itvfusion.tv.yourtv.settings.about.AboutPageFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import com.vallenex.itvfusion.tv.yourtv.widget.PlayerAnalyticsView;
import com.vallenex.itvfusion.tv.yourtv.widget.UserHintPopupWindow;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful, ActionListener, SessionExpireListener,
        PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate, KeypadChannelSwitchView.Callbacks,
        TrackingDataManager.StreamStatusListener,
        ConnectionListener, OnResyncCommandReceivedListener, SearchFragment.Callbacks,
        EpgView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {

    private static final String TAG = "SingleActivity";
    /**
     * Read once when the class is initialised, so the application instance must already be
     * available when this class is first loaded.
     */
    private static final long CONST_EXECUTE_AFTER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.auto_hide_controls_ms);
    private static final long MIN_KEY_REPEAT_INTERVAL_MILLIS = 1000;
    private static final float GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f;
    private static final float GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f;
    /**
     * 11 000 ms, that is 11 seconds.
     */
    private static final long RESYNC_EPG_DELAY = 11000;
    public static final int INDEX_MAIN_VIEW = 0;//default,replaced with specific fragment
    public static final int INDEX_SECONDARY_VIEW = 1;//default,replaced with specific fragment
    public static final int INDEX_PLAYBACK_VIEW = 2;//playback
    private static final String EXTRA_DETAILS_TYPE = "SingleActivity.details_type";
    private static final String EXTRA_AUTO_PLAY = "SingleActivity.auto_play";
    public static final String SMART_HIGHLIGHT_END_USER_PROMPT_SHOWN = "pref_smart_highlight_prompt_showed";
    public static final String SKIP_ANONYMOUS = "skip_anonymous";
    public static final String EXTRA_START_PLAYBACK_PARAMS = "extra_start_playback_params";
    public static final String PREF_DO_NOT_SHOW_SWITCH_USER_SCREEN_ON_RESUME = "notShowSwitchUserScreenOnResume";
    private static final int AUDIO_PERMISSION_REQUEST_CODE = 99;
    private static final int DEBUG_PERMISSIONS_REQUEST_CODE = 100;
    /**
     * Below Android 11 (R) this asks for external storage read and write access. From R onward the
     * array is empty, so this request code asks for nothing.
     */
    private static final String[] DEBUG_PERMISSIONS = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
            ? new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE }
            : new String[0];

    // Filters the same key arriving again from a different source within a short interval
    private static class KeyEventLog {
        long timeOccurred;
        int keyCode;
        int keyEventSource;

        /**
         * Returns false only when the same key code arrives from a different source less than one
         * second after the last accepted event. For example, DPAD_UP from source A at 0 ms is
         * accepted, the same key from source B at 400 ms is dropped, and from B at 1000 ms it is
         * accepted again. A repeat from the same source always passes.
         */
        boolean setIfNew(KeyEvent event) {
            if ((event.getKeyCode() != keyCode
                    || (System.currentTimeMillis() - timeOccurred >= MIN_KEY_REPEAT_INTERVAL_MILLIS)
                    || keyEventSource == event.getSource())) {
                set(event);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Called only for accepted events, so a dropped duplicate does not restart the one-second
         * window. The window counts from the last accepted key.
         */
        void set(KeyEvent event) {
            timeOccurred = System.currentTimeMillis();
            keyCode = event.getKeyCode();
            keyEventSource = event.getSource();
        }
    }

    /**
     * Static, so the filter state is shared by every instance of this activity and outlives
     * recreation of the activity.
     */
    private static final KeyEventLog LAST_KEY = new KeyEventLog();

    /**
     * Resolved at class initialisation like the delay above. A resource change at runtime is not
     * picked up until the process restarts.
     */
    private static final boolean APPLICATION_STRIPE_SHOW_ALL_OPENS_APPS =
            AndroidTvApp
                    .getInstance()
                    .getResources()
                    .getBoolean(R.bool.applications_stripe_show_all_opens_device_apps);
    private static boolean earlyLaunchOnBootDetected;
    public final static String currentTime = "appCurrentTotalTime";
    /**
     * Static, so a login in progress is shared across activity instances.
     */
    private static Promise<ItvSession.LoginData> mLoginPromise;
    private ViewAnimator viewSwitcher;
    private int bgTranslucent;
    private int bgTranslucentSidebar;
    private int bgOpaque;
    private int bgSidebar;
    private ItvSession session;
    private ManagerHolder managers;
    private boolean isAnonymousLogin;
    private boolean enableAssistedLogin;
    private boolean skipAnonymousLogin;
    private boolean forceAiOnFullscreen = true;
    private boolean mManagedDevices;

    private Promise<PushNotificationPayload> mLatestNotificationPromise;

    private PlayerAnalyticsSettingsStore playerAnalyticsSettings = ItvSession.getInstance().getPlayerAnalyticsSettings();
    private MSCSPlayerCommunicator playerCommunicator;
    private AnalyticsEventListener analyticsListener;

    // popups
    public UserHintPopupWindow popupWindowBackToNow;
    private UserHintPopupWindow popupWindowBackToEas;
    private PlayerAnalyticsView analyticsView;
    private EasController mEASController;
    private EASFragment mEASFragment;

    private SmallNotificationView smallNotificationView;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity.
     * Posted work therefore runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Starts as true, so the first start is treated like a return from a stopped state.
     */
    private boolean wasStopped = true;
    private boolean isRestarting;
    private boolean hasViewSwitcherAnimations = true;

    private ViewGroup mainContainer;
    private ViewGroup secondaryContainer;
    private ViewGroup playbackContainer;
    private ViewGroup adContainer;
    private PlaybackFragment playbackFragment;
    private FullscreenOverlayInfoView overlayInfoView;
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private AdsPlayerController adsPlayerController;
    private Triple<Long, Long, Long> lastPlayedAdStats;

    private boolean mIsPresentingFragment;
    private StreamSaverActivityHelper streamSaverActivityHelper;

    private boolean showAiOnGoBackToFullscreen;
    private boolean goBackToFullscreen;
    private int fullscreenBackStackEntryCount;

    private UIState mPreEasState;

    /**
     * Unlike the static resource values, this one is read again each time the activity is
     * constructed.
     */
    private final int RESTART_AFTER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.restart_after);
    private boolean mNeedRestart;
    /**
     * Kept as fields so that one Runnable instance exists per activity. Each evaluation of a
     * method reference yields a new object, which Handler.removeCallbacks would not match against
     * an earlier post.
     */
    private Runnable mRestartAutoplayRunnable = this::restartAutoplay;
    private Runnable mCleanupDataRunnable = this::cleanupData;

    /**
     * Watch Next syncing is scheduled through a Throttler with a 10-second window rather than on
     * every request.
     */
    private Throttler mUpdateWatchNext = new Throttler("Update Watch Next",
            () -> UpdateWatchNextService.scheduleSyncingWatchNext(this), 10, TimeUnit.SECONDS);

    private Stripe mChannelListStripe;
    private ChannelListObject mChannelListObject;
    private TvChannel[] channelLineup;
    private Promise<TvChannel[]> channelLineupPromise;

    /**
     * Static like the login promise, so account selection is shared across activity instances.
     */
    private static Promise<UserAccountObject> mSelectAccountPromise;
    private List<UserAccountObject> users = null;


    private boolean mResetPlaybackOnActivityRecreate;
    private boolean mAccountSelected;

    private boolean gamepadTriggerPressed = false;
    private boolean isKeyCodeComingFromOutsideApp = false;
    private boolean skipNavigateHomeKeyWhenAppWasInBackground = false;
    private long longPressConsumedDownTime;

    private boolean oneTimePlaybackOnBackground = false;
    private long lastUserActivityTime;
    private long dataCleanupInactivityIntervalMillis;
    private FrameLayout topFragmentContainer;
    private AiCompanionFragment aiCompanionFragment;
    private AiOnboardingHelper aiOnboardingHelper;
    private AiScreenResizer aiScreenResizer;
    private RecentlyWatchedChannelsFragment recentlyWatchedFragment;
    private AboutPageFragment aboutPageFragment;
    private int mRememberedChild;
    private boolean tryShowAccountsListOnTop;
    private String anonymousToken;
    private boolean saveEachPassword;
    private boolean isLoginWithMacForOtt;
    private String loginRestrictedUpdateUrl;
    private InappPipHelper inappPipHelper;
    private View mVideoParent;

    private String bingeMovieUri;
    private int consecutiveContentCount;
    private CommonInfo focusedAsset;
    private BroadcastReceiver parentalChangeReceiver;

    private ItvScreenDevice screenDevice;
    private Promise<ThinkStuffSettings> thinkStuffConfigurationPromise;

    private MediaPlayer mEasSoundPlayer;

    private KeypadChannelSwitchView mKeypadChannelSwitchView;

    private DeviceSettingsFragment.Callbacks deviceSettingsFragmentCallback = new DeviceSettingsFragment.Callbacks() {
        @Override
        public void onVideoSizingChanged(int videoSizingType) {
            // If no playback fragment exists the sizing change is ignored here.
            PlaybackFragment playerFrag = getPlaybackFragment();
            if (playerFrag != null) {
                playerFrag.setVideoSizing(videoSizingType);
            }
        }

        @Override
        public void onInappPipActivated(boolean activated) {
            inappPipHelper.setActivatedStatusAndApply(activated);
        }

        @Override
        public void onAutotuneLiveChanged(boolean optionLiveAutotuneEnabled) {
            // The global flag is updated before the fragment is notified, because the notification
            // carries no value and the fragment must see the new setting.
            LiveAutotuneHelper.Companion.setEnabled(optionLiveAutotuneEnabled);

            PlaybackFragment playback = getPlaybackFragment();
            if (playback != null) {
                playback.onAutotuneLiveOptionChanged();
            }
        }

        @Override
        public void onAC3PreferredChanged(boolean optionAC3PreferredEnabled) {
            // Without a playback fragment the AC3 preference change is not forwarded and no
            // restart warning is shown.
            PlaybackFragment playback = getPlaybackFragment();
            if (playback != null) {
                playback.onAC3PreferredChanged(optionAC3PreferredEnabled);
                // The restart warning appears only while something is playing. Request code 342
                // identifies this request when its result comes back.
                if (hasPlayback()) {
                    startActivityForResult(ErrorActivity.makeIntentForRestartWarning(SingleActivity.this), 342);
                }
            }
        }
    };

}
