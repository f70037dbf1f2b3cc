package com.vallenex.itvfusion.tv.yourtv;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.BaseInputConnection;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.PatternsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.lifecycle.Lifecycle;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.STBOverrides;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.UserMigrationType;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.MigrationData;
import com.vallenex.android.backoffice.ProvisionCredentialsResult;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeButton;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ResyncSessionParameter;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.models.PlayerAnalyticsEntry;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.models.ThinkStuffSettings;
import com.vallenex.android.multiscreen.EASListener;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.ItvAndroidStationaryDevice;
import com.vallenex.android.multiscreen.ItvAndroidStbDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.multiscreen.UIState;
import com.vallenex.android.playback.AdsPlayerController;
import com.vallenex.android.playback.AdsPlayerControllerBase;
import com.vallenex.android.playback.TrackSelectionHelper;
import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.pushnotifications.PushNotificationsCache;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.throwables.ChannelMissingException;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;
import com.vallenex.android.utils.async.Throttler;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.AiCompanionFragment;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.AiScreenResizer;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding.AiOnboardingHelper;
import com.vallenex.itvfusion.tv.yourtv.anonymous.AnonymousErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.anonymous.AnonymousLoginFragment;
import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginLaunchFragment;
import com.vallenex.itvfusion.tv.yourtv.eas.EASFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.home.MainSecondaryPlaybackIndexListener;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import com.vallenex.itvfusion.tv.yourtv.login.LoginErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.login.NoInternetErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.login.UsernameFragment;
import com.vallenex.itvfusion.tv.yourtv.login.cognito.CognitoAuthFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodFiltersFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodSeriesFragment;
import com.vallenex.itvfusion.tv.yourtv.player.CustomPlayerAdapter;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStartPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStopPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.MSCSPlayerCommunicator;
import com.vallenex.itvfusion.tv.yourtv.player.PlayRequestData;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackOrigin;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.NotificationConfig;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.SmallNotificationView;
import com.vallenex.itvfusion.tv.yourtv.recommendation.RecommendationService;
import com.vallenex.itvfusion.tv.yourtv.recommendation.UpdateWatchNextService;
import com.vallenex.itvfusion.tv.yourtv.remote.BrandingRemoteKeyTransformer;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.DebugSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.DeviceSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ForgetCredentialsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.RatingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.about.AboutPageFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightHome;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightsEndUserOptPrompt;
import com.vallenex.itvfusion.tv.yourtv.topten.TopTenFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.tv.LiveSeasonsFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.DataCleanupService;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.watchwithme.WatchWithMeFragment;
import com.vallenex.itvfusion.tv.yourtv.watchwithme.WwmHelper;
import com.vallenex.itvfusion.tv.yourtv.watchwithme.WwmInfo;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import com.vallenex.itvfusion.tv.yourtv.widget.PlayerAnalyticsView;
import com.vallenex.itvfusion.tv.yourtv.widget.UpdateFragment;
import com.vallenex.itvfusion.tv.yourtv.widget.UserHintPopupWindow;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

/**
 * Activity that hosts login, resync, playback, EPG, search and keypad channel switching. The many
 * listener interfaces let managers and fragments call back into it directly.
 *
 * Single host activity. It also reacts to EAS events by showing a popup, forcing audio and
 * restoring the pre-EAS screen and playback afterwards.
 *
 * Single activity hosting navigation, secondary and playback views in one ViewAnimator, plus a top
 * container for overlays. It wires session, STB, parental, analytics and playback callbacks to
 * that layout.
 *
 * Single activity that hosts login, account selection, playback, search, EPG and settings, and
 * acts as the callback target for all of them.
 *
 * Hosts the main UI in a ViewAnimator. The code treats index 0 as home (clears the background and
 * refreshes home), index 1 as the secondary container (R.id.secondary) and index 2 as full-screen
 * playback.
 *
 * Single unified activity. Switches between separate Fragments.
 */
public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful, ActionListener, SessionExpireListener,
        PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate, KeypadChannelSwitchView.Callbacks,
        TrackingDataManager.StreamStatusListener,
        ConnectionListener, OnResyncCommandReceivedListener, SearchFragment.Callbacks,
        EpgView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {

    private static final String TAG = "SingleActivity";
    /**
     * Delay before mInactiveEventRunnable hides the playback controls overlay;
     * autoHideTrickplayBar posts it on the playback view. It is read once, when the class is first
     * loaded, from the application's resources.
     */
    private static final long CONST_EXECUTE_AFTER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.auto_hide_controls_ms);
    /**
     * Window used by KeyEventLog.setIfNew: the same key code arriving from a different input
     * source within 1000 ms of the last accepted key is dropped in onKeyDown.
     */
    private static final long MIN_KEY_REPEAT_INTERVAL_MILLIS = 1000;
    /**
     * These values match the 0.5 and 0.45 thresholds in onPlayGenericMotionEvent. The gap gives
     * hysteresis: a trigger fires above 0.5, and both triggers must fall below 0.45 before another
     * press counts.
     */
    private static final float GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f;
    private static final float GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f;
    /**
     * Delay before resyncEpgChannelLineup runs after a CHANNELS resync command. A GENERAL, DEVICE
     * or ACCOUNT command removes the pending run, because a full session resync follows in that
     * case.
     */
    private static final long RESYNC_EPG_DELAY = 11000;
    /**
     * The three indexes must match the order of the children of R.id.view_switcher in
     * activity_main. Much of this class uses the literals 0, 1 and 2 rather than these constants,
     * so a change to the order must update both.
     */
    public static final int INDEX_MAIN_VIEW = 0;//default,replaced with specific fragment
    public static final int INDEX_SECONDARY_VIEW = 1;//default,replaced with specific fragment
    public static final int INDEX_PLAYBACK_VIEW = 2;//playback
    /**
     * Several of these keys are also written out as literal strings where intents are read and
     * written, for example "SingleActivity.details_type" in onNewIntent. A key renamed here must
     * be renamed at those literals as well.
     */
    private static final String EXTRA_DETAILS_TYPE = "SingleActivity.details_type";
    private static final String EXTRA_AUTO_PLAY = "SingleActivity.auto_play";
    public static final String SMART_HIGHLIGHT_END_USER_PROMPT_SHOWN = "pref_smart_highlight_prompt_showed";
    public static final String SKIP_ANONYMOUS = "skip_anonymous";
    public static final String EXTRA_START_PLAYBACK_PARAMS = "extra_start_playback_params";
    public static final String PREF_DO_NOT_SHOW_SWITCH_USER_SCREEN_ON_RESUME = "notShowSwitchUserScreenOnResume";
    /**
     * Same value as RC_SPEECH_RECOGNITION, the code that checkAudioPermission passes and that
     * onRequestPermissionsResult checks.
     */
    private static final int AUDIO_PERMISSION_REQUEST_CODE = 99;
    private static final int DEBUG_PERMISSIONS_REQUEST_CODE = 100;
    /**
     * Below Android R (API 30) the array holds the two external-storage permissions. From R on it
     * is empty, so havePermissions(DEBUG_PERMISSIONS) returns true there without checking
     * anything.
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
         * Accepts the event, records it and returns true, when the key code differs from the last
         * one, when at least MIN_KEY_REPEAT_INTERVAL_MILLIS have passed, or when it comes from the
         * same source. It rejects only the same code from another source inside the window.
         * Example: CENTER from a remote at t=0 is recorded; CENTER from a keyboard at t=300
         * returns false; the same keyboard CENTER at t=1200 is accepted and becomes the new
         * record.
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
         * Stores wall-clock time, code and source, which setIfNew compares against the next event.
         */
        void set(KeyEvent event) {
            timeOccurred = System.currentTimeMillis();
            keyCode = event.getKeyCode();
            keyEventSource = event.getSource();
        }
    }

    /**
     * Static, so the last-key record is shared by every instance of this activity and survives
     * when the activity is recreated.
     */
    private static final KeyEventLog LAST_KEY = new KeyEventLog();

    /**
     * When true, a "See All" on an application stripe that reaches the default branch of
     * seeAllClickProcess opens the device apps menu instead of the filter grid.
     */
    private static final boolean APPLICATION_STRIPE_SHOW_ALL_OPENS_APPS =
            AndroidTvApp
                    .getInstance()
                    .getResources()
                    .getBoolean(R.bool.applications_stripe_show_all_opens_device_apps);
    /**
     * Set once per process by preventEarlyLaunch, so the early-boot relaunch happens at most once
     * even though the relaunched instance sees the same flags.
     */
    private static boolean earlyLaunchOnBootDetected;
    /**
     * Preference key holding the absolute time, in milliseconds, at which the switch-user timer
     * ends; setSwitchUserTimer writes it and isShowUserTimerOver reads it using the same literal
     * string.
     */
    public final static String currentTime = "appCurrentTotalTime";
    /**
     * Static login promise handed to ItvSession through promiseLoginData. login() resolves it with
     * the credentials. waitHome and promiseSelectAccount forget its result so a new value can be
     * supplied, and being static it outlives restartActivity.
     */
    private static Promise<ItvSession.LoginData> mLoginPromise;
    /**
     * ViewAnimator whose children 0, 1 and 2 are the main, secondary and playback containers;
     * setDisplayedChild is the only place in this class that changes the shown child.
     */
    private ViewAnimator viewSwitcher;
    /**
     * showNavigation paints the main container with bgTranslucent while playback is active, so
     * video shows through, and with bgOpaque otherwise.
     */
    private int bgTranslucent;
    private int bgTranslucentSidebar;
    private int bgOpaque;
    private int bgSidebar;
    private ItvSession session;
    /**
     * Set in loginCallback.onArrival. It stays null before the first successful login, which
     * ensureStbManager, setResyncCommandReceivedListener, showPushNotificationIfNeeded and others
     * check before using it.
     */
    private ManagerHolder managers;
    /**
     * Set by anonymousLogin. showError uses it once to show the anonymous error screen and then
     * clears it.
     */
    private boolean isAnonymousLogin;
    private boolean enableAssistedLogin;
    /**
     * Read from the "skip_anonymous" extra in onCreate, set true after a login or an error, and
     * passed on by restartActivity. While true, selectLoginFragment shows the anonymous login
     * screen instead of starting an anonymous login by itself.
     */
    private boolean skipAnonymousLogin;
    /**
     * Starts true and is cleared by the first showAiCompanionFragment. While it is true,
     * bringPlaybackToFront opens the AI companion automatically, unless the session launches
     * straight to full screen.
     */
    private boolean forceAiOnFullscreen = true;
    /**
     * Taken from the session in onCreate; it selects the set-top-box screen device type and sends
     * selectLoginFragment down the managed-login path.
     */
    private boolean mManagedDevices;

    /**
     * Non-null while a latest-notification load is pending; showPushNotificationIfNeeded returns
     * early then, and both callbacks clear it.
     */
    private Promise<PushNotificationPayload> mLatestNotificationPromise;
    private PlayerAnalyticsSettingsStore playerAnalyticsSettings = ItvSession.getInstance().getPlayerAnalyticsSettings();
    /**
     * Created once per activity instance by ensureStbManager and handed to StbManager every time
     * that method runs.
     */
    private MSCSPlayerCommunicator playerCommunicator;
    private AnalyticsEventListener analyticsListener;

    // popups
    public UserHintPopupWindow popupWindowBackToNow;
    /**
     * Non-null only while the "back to EAS channel" hint exists. dismissEasPopup nulls it, and
     * setEpgNavigationHintVisible does not show its own hint while it is set.
     */
    private UserHintPopupWindow popupWindowBackToEas;
    private PlayerAnalyticsView analyticsView;
    /**
     * Assigned from managers.easController in setResyncCommandReceivedListener, so it is null
     * until a session with resync support has been set up.
     */
    private EasController mEASController;
    /**
     * Created on the first EAS start and reused afterwards; it is added to R.id.activity_main_view
     * with the tag "EASFragment".
     */
    private EASFragment mEASFragment;

    ///////////////////////////////////////////////////////////////////////////
    // Small Notification View

    private SmallNotificationView smallNotificationView;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper.
     */
    private Handler handler = new Handler();
    /**
     * Starts true so that the first onResume runs the block meant for returning from the stopped
     * state; onStop sets it again.
     */
    private boolean wasStopped = true;
    /**
     * Set by restartActivity just before finish(). While it is set, onStop keeps
     * TrackingDataManager and StbManager alive for the new instance instead of releasing them.
     */
    private boolean isRestarting;
    private boolean hasViewSwitcherAnimations = true;

    private ViewGroup mainContainer;
    private ViewGroup secondaryContainer;
    private ViewGroup playbackContainer;
    private ViewGroup adContainer;
    /**
     * Comes from the layout in onCreate and is never replaced; most playback methods dereference
     * it without a null check.
     */
    private PlaybackFragment playbackFragment;
    private FullscreenOverlayInfoView overlayInfoView;
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private AdsPlayerController adsPlayerController;

    /**
     * Triple of the ad's saved position, duration and skip position, captured when an ad finishes
     * and a listener was supplied. requestAndPlayAd resets it to null at each request.
     */
    private Triple<Long, Long, Long> lastPlayedAdStats;

    /**
     * True while presentFragment or the back-to-fullscreen pop runs, so the back-stack listener in
     * onCreate does not call showNavigation in the middle of the transaction.
     */
    private boolean mIsPresentingFragment;
    private StreamSaverActivityHelper streamSaverActivityHelper;

    /**
     * Set by showAiOnGoBackToFullscreen. When it is true, onBackPressed reopens the AI companion
     * instead of the controls overlay on return to full screen, and onPlaybackBackPressed skips
     * showNavigation.
     */
    private boolean showAiOnGoBackToFullscreen;
    /**
     * Together with fullscreenBackStackEntryCount, this lets back from a screen opened over
     * full-screen playback return straight to playback. Example: the count is recorded as 2 and
     * details push a third entry; back at 3 equals 2 + 1, so the entry is popped and playback
     * comes to front.
     */
    private boolean goBackToFullscreen;
    private int fullscreenBackStackEntryCount;

    /**
     * Snapshot of show-text setting, mute state, playable, play mode and displayed child, taken at
     * the first EAS event. It is null when no alert is being handled.
     */
    private UIState mPreEasState;

    /**
     * Minutes after onStop before mRestartAutoplayRunnable runs.
     */
    private final int RESTART_AFTER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.restart_after);
    /**
     * When true, the next onStart restarts the activity. restartAutoplay and a resync error that
     * found the home promise already fulfilled set it, and isRestartingOrWillRestart reports it.
     */
    private boolean mNeedRestart;
    /**
     * Both runnables are posted on Promise.HANDLER, so onStart and onDestroy remove them there
     * explicitly.
     */
    private Runnable mRestartAutoplayRunnable = this::restartAutoplay;
    private Runnable mCleanupDataRunnable = this::cleanupData;

    /**
     * Scheduling of the Watch Next sync wrapped in a Throttler with a 10-second interval; onStop
     * pokes it.
     */
    private Throttler mUpdateWatchNext = new Throttler("Update Watch Next",
            () -> UpdateWatchNextService.scheduleSyncingWatchNext(this), 10, TimeUnit.SECONDS);

    private Stripe mChannelListStripe;

    /**
     * A user-chosen channel list. At most one of this and mChannelListStripe is set, because each
     * setter calls unsetChannelLineup first.
     */
    private ChannelListObject mChannelListObject; // Currently selected
    /**
     * Lineup override for zapping. When it is null, getChannelLineup falls back to the EPG's
     * default lineup.
     */
    private TvChannel[] channelLineup;
    /**
     * Promise for the lineup of the chosen list or stripe; unsetChannelLineup unsubscribes
     * epgLineupCallback from it and removes it from hopes.
     */
    private Promise<TvChannel[]> channelLineupPromise;

    /**
     * Static like mLoginPromise; promiseSelectAccount returns it to the session, and
     * logAnonymousAccount resolves it.
     */
    private static Promise<UserAccountObject> mSelectAccountPromise;
    /**
     * Cached stored accounts, handed to LoginUtils.readStoredPrefs; saveLogin refreshes it and
     * clearCredentials nulls it.
     */
    private List<UserAccountObject> users = null;


    /**
     * When true, the next restartActivity does not copy the current playback extras into the new
     * intent, and then resets itself; restartAutoplay sets it so the restart begins without the
     * old playable.
     */
    private boolean mResetPlaybackOnActivityRecreate;
    private boolean mAccountSelected;

    /**
     * Stays true after a trigger fires until both triggers fall below 0.45, so holding a trigger
     * produces a single rewind or fast-forward.
     */
    private boolean gamepadTriggerPressed = false;
    /**
     * Computed in onStart: true when this class was the last activity created and the intent
     * carries data. handleChannelKeys and handleExitKey then start the last or first channel
     * instead of their usual handling.
     */
    private boolean isKeyCodeComingFromOutsideApp = false; // whether the key code comes from outside the app

    /**
     * while true, the MOVE_HOME key up is consumed without further handling
     */
    private boolean skipNavigateHomeKeyWhenAppWasInBackground = false;
    private long longPressConsumedDownTime;

    /**
     * Suppresses bringPlaybackToFront for the next onPlaybackRequested only; that method resets it
     * to false.
     */
    private boolean oneTimePlaybackOnBackground = false;

    // ********************************************************************************************
    // *                        BINGE AUTOPLAY USER ACTIVITY
    // ********************************************************************************************

    private long lastUserActivityTime;

    ///////////////////////////////////////////////////////////////////////////
    // Data Cleanup on Inactivity

    private long dataCleanupInactivityIntervalMillis;
    /**
     * Container above all other views. The overlay info view, account chooser, AI onboarding and
     * some error screens live here, and the focus handler keeps focus inside it while anything in
     * it is visible.
     */
    private FrameLayout topFragmentContainer;
    private AiCompanionFragment aiCompanionFragment;
    private AiOnboardingHelper aiOnboardingHelper;
    private AiScreenResizer aiScreenResizer;
    private RecentlyWatchedChannelsFragment recentlyWatchedFragment;
    private AboutPageFragment aboutPageFragment;
    /**
     * Child index saved by onVisibleBehindChanged when visible-behind mode begins. Every
     * setDisplayedChild resets it to -1, and onResume restores 0, 1 or 2 and ignores -1.
     */
    private int mRememberedChild;
    /**
     * Set in onResume before posting the account chooser and cleared in onPause, so a chooser
     * posted just before a pause is not shown.
     */
    private boolean tryShowAccountsListOnTop;
    private String anonymousToken;
    private boolean saveEachPassword;
    /**
     * Set once the vendor MAC load finishes. It switches generateLoginData to MAC login for empty
     * passwords and lets loginCallback.onError clear the saved login data.
     */
    private boolean isLoginWithMacForOtt;

    /** Update link received with the session error */
    private String loginRestrictedUpdateUrl;

    // I N A P P   P I P   chain
    private InappPipHelper inappPipHelper;
    /**
     * Video container. hidePlayback moves it almost fully off screen through its margins, and
     * unhidePlayback sets the margins back to zero.
     */
    private View mVideoParent;

    /**
     * URI of a playback started through startPlaybackFromBinge. onFinishPlayback ignores a finish
     * while the last requested URL equals it; the static startPlayback resets it to null.
     */
    private String bingeMovieUri;

    /**
     * Episodes played since the last key press; setUserActive resets it, and isUserIdle compares
     * it with the session's binge episode limit.
     */
    private int consecutiveContentCount;
    private CommonInfo focusedAsset;
    private BroadcastReceiver parentalChangeReceiver;

    private ItvScreenDevice screenDevice;
    private Promise<ThinkStuffSettings> thinkStuffConfigurationPromise;

    /**
     * Looping EAS alert sound. It is released and nulled before a new one is created and in
     * onDestroy, so at most one player exists.
     */
    private MediaPlayer mEasSoundPlayer;

    private KeypadChannelSwitchView mKeypadChannelSwitchView;

    /**
     * Attached to every DeviceSettingsFragment in onAttachFragment.
     */
    private DeviceSettingsFragment.Callbacks deviceSettingsFragmentCallback = new DeviceSettingsFragment.Callbacks() {
        @Override
        public void onVideoSizingChanged(int videoSizingType) {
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
            LiveAutotuneHelper.Companion.setEnabled(optionLiveAutotuneEnabled);

            PlaybackFragment playback = getPlaybackFragment();
            if (playback != null) {
                playback.onAutotuneLiveOptionChanged();
            }
        }

        @Override
        public void onAC3PreferredChanged(boolean optionAC3PreferredEnabled) {
            PlaybackFragment playback = getPlaybackFragment();
            if (playback != null) {
                playback.onAC3PreferredChanged(optionAC3PreferredEnabled);
                if (hasPlayback()) {
                    startActivityForResult(ErrorActivity.makeIntentForRestartWarning(SingleActivity.this), ErrorActivity.REQUEST_CODE_RESTART);
                }
            }
        }
    };

    /**
     * Create anonymous callback from Promise.UICallback to ensure we are notified
     * on the UI thread
     */
    private Promise.Callback<ManagerHolder> loginCallback = new Promise.UICallback<ManagerHolder>(this) {
        // Runs when session.home() delivers the managers. Without internet it stops playback and
        // shows the autologin error. Otherwise it stores the managers, starts the tracking and
        // set-top-box services, saves the login, and then checks features: with none, the session
        // ends in an error. It shows the smart-highlight opt-in prompt, or on the first arrival
        // builds HomeFragment, or on later arrivals returns from the account chooser. It finishes
        // by subscribing to ThinkStuff settings and registering the resync callback.
        @Override
        protected void onArrival(final ManagerHolder manager) {
            ItvLog.d(TAG, "loginCallback.onArrival");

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
                // The last logged account id is stored only for sessions that launch straight to
                // full screen; otherwise it is cleared by passing null.
                LoginUtils.setLastLoggedAccountId(getLoginPreferences(), session.getSessionData().hasLaunchFullscreen() ? currentAccount.getAccountId() : null);
                boolean isShowSmartHighlightsPromptAllowed = getResources().getBoolean(R.bool.enable_smart_highlights_feature)
                        && !((AndroidTvApp) getContext().getApplicationContext()).isTalkbackEnabled();

               // A session without features cannot show anything. If it still has services, a 404
               // EdgeCommException goes through onError below; with no services at all the
               // no-service error is shown, the logged-in flag is cleared and the session is shut
               // down. The return skips every later step, including the resync registration.
               if (!managers.sessionData.hasAnyFeature()) {
                    if (managers.sessionData.hasAnyService()) {
                        onError(new EdgeCommException(404));
                   } else {
                        ErrorActivity.finishWithNoServiceError(SingleActivity.this);

                        LoginUtils.setLoggedIn(getLoginPreferences(), false);

                        ItvSession.getInstance().shutdown();
                    }

                   return;
                }

                // The opt-in prompt appears once per tag: it is shown only when the feature is on
                // in resources, TalkBack is off, the session has smart highlights and the prompt
                // has not yet been marked shown. It replaces the loading screen, and HomeFragment
                // is not created on this pass.
                if (isShowSmartHighlightsPromptAllowed && managers.sessionData.hasSmartHighlights() && !isSmartHighlightEndUserPromptShown()){

                    if (getSupportFragmentManager().findFragmentByTag("SmartHighlightsEndUserOptPrompt") == null) {
                        hideLoadingFragment();

                        SmartHighlightsEndUserOptPrompt fragment = new SmartHighlightsEndUserOptPrompt();
                        ItvLog.d(TAG, "SmartHighlight Live: Create SmartHighlightsEndUserOptPrompt instance");
                        fragment.SetCurrentUser(currentAccount, manager.loginData);
                        fragment.SetContext(SingleActivity.this, manager);
                        SingleActivity.this.presentFragment(fragment, "SmartHighlightsEndUserOptPrompt");
                    }
                }else {

                   // For non-anonymous sessions this keeps the local prompt flag in step with the
                   // server. If smart highlights were withdrawn, the "shown" flag is cleared so
                   // the prompt can appear again later. If they are present, the enable time is
                   // recorded once; -1 means no time has been stored yet.
                   if(!managers.sessionData.isAnonymousLogin()) {
                       if (isShowSmartHighlightsPromptAllowed && !managers.sessionData.hasSmartHighlights() && isSmartHighlightEndUserPromptShown()) {
                           PreferenceManager.getDefaultSharedPreferences(SingleActivity.this).edit()
                                   .putBoolean("pref_smart_highlight_prompt_showed", false)
                                   .apply();
                       } else if(isShowSmartHighlightsPromptAllowed && managers.sessionData.hasSmartHighlights()) {
                           if (managers.itvSession.getSmartHighlightEnabledTimestamp() == -1) {
                               managers.itvSession.setSmartHighlightEnabledTimestamp(System.currentTimeMillis());
                           }
                       }
                   }

                    // No HomeFragment means this is the first successful login of this activity
                    // instance. Autoplay starts before the home transaction is committed, so
                    // playback can already be in front while home is built behind it.
                    if (getHomeFragment() == null) {
                        startAutoPlay();
                        HomeFragment fragment = HomeFragment.newInstance();

                        if(managers.epg != null && mKeypadChannelSwitchView != null) {
                            mKeypadChannelSwitchView.setChannels(Arrays.asList(managers.epg.getAllChannels()));
                            if (managers.sessionData.isAnonymousLogin()) {
                                Toast.makeText(SingleActivity.this, R.string.anlogin_msg_login_success, Toast.LENGTH_LONG).show();
                            }
                        }

                        // The logged-in flag is set before the home transaction; onResume later
                        // uses it to decide whether to wait for the home promise again.
                        LoginUtils.setLoggedIn(getLoginPreferences(), true);
                        // A login that showed no profiles (the assisted login's code) leaves its screens' entries.
                        popAnonymousFragments();
                        beginTransaction(fragment, HomeFragment.TAG, false).commit();

                        // Replays the launch intent now that home exists, so details, playback or
                        // search extras that arrived before login are acted on.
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
                        // HomeFragment already exists, so this arrival follows a profile switch
                        // from the account chooser opened over home.
                        hideLoadingFragment();

                        afterReturningFromAccountsListOnTop();
                    }

                }
                // The previous subscription is removed first so the callback is not attached to
                // two promises. The stream-saver resource flag is passed through to
                // getThinkStuffSettingsPromise.
                if(managers.sessionData != null) {
                    unsubscribeOldThinkStuffConfigurationPromise();
                    thinkStuffConfigurationPromise = managers.sessionData.getThinkStuffSettingsPromise(STBOverrides.getBoolean(R.bool.stream_saver_ignore_server_config));
                    thinkStuffConfigurationPromise.subscribe(thinkStuffConfigurationPromiseCallback);
                }

                // Registers mResyncCallback with the session; onStop removes it by passing null.
                resumeResync();

                showPushNotificationIfNeeded();
            }
        }

        // Turns a failed home promise into a screen. It maps the exception to a message resource;
        // a failed managed MAC login clears the saved login data and switches to the MAC-failure
        // message. Deprovisioned and inactive device messages get extra detail, a forced-update
        // error shows the update screen and stops here, and a 403 "login failed" becomes the
        // generic message. The logged-in flag is cleared, then the no-internet screen, the OAuth
        // provider login or showError follows, in that order of precedence.
        @Override
        protected void onError(Exception e) {
            ItvLog.e(TAG, "loginCallback, onError", e);
            hideLoadingFragment();

            int errorMessageResId = EdgeCommError.getMessageForError(e);

            if (isLoginWithMacForOtt) {
                ItvLog.d(TAG, "loginCallback.onError when isLoginWithMacForOtt==true - clear LoginData so next time app is started user can try entering new server address for managed login");
                session.removeLoginData();
            }
            // checkAndSetLoginWithMacForOttFailed records the failure in the session.
            // selectLoginFragment later reads isLoginWithMacForOttFailed and offers the username
            // screen instead of managed login.
            if (session.checkAndSetLoginWithMacForOttFailed(e)) {
                ItvLog.d(TAG, "loginCallback.onError, loginWithMacForOttFailed, override msgId, so no error is shown and user goes directly to enter username(skips enter server address)");
                errorMessageResId = R.string.error_login_with_mac_for_ott_failed;
            }

            String additionalErrorMessage = null;
            if (R.string.login_msg_er_deprovisioned_device == errorMessageResId
                    || R.string.login_msg_er_inactive_device == errorMessageResId) {
                additionalErrorMessage = EdgeCommError.getAdditionalInfo(e);
            } else if (isForceAppUpdateError(errorMessageResId)) {
                showUpdateScreen(e);
                return;
            } else {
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
        // Last settings passed on, kept so that streamSaverActivityHelper hears only of changed
        // stream-saver settings. The first delivery is always passed on unless
        // areStreamSaverSettingsSame treats null as equal.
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
            // On error, or with a null value, defaults are built from the session's
            // streamsaver-disable flag, so the helper always receives a settings object.
            if (settings == null) {
                settings = new ThinkStuffSettings(AndroidTvApp.getInstance(), null, session.getSessionData().hasStreamsaverDisable());
            }

            boolean areSettingsSame = settings.areStreamSaverSettingsSame(previousThinkStuffSettings);
            previousThinkStuffSettings = settings;

            if (streamSaverActivityHelper != null && !areSettingsSame) {
                streamSaverActivityHelper.onThinkStuffSettingsLoaded(settings);
            }
        }
    };

    // ********************************************************************************************
    // *                             CHANNEL LINEUP HANDLING
    // ********************************************************************************************

    private Promise.Holder hopes = null;

    /**
     * Links in-app PiP to this activity. Activation changes are forwarded to playback, real PiP is
     * refused while any fragment sits in the top container or android.R.id.content, and a running
     * ad controller is destroyed when in-app PiP turns on.
     */
    private InappPipHelper.Callbacks inappPipCallbacks = new InappPipHelper.Callbacks() {
        @Override
        public void onInappPipActivationChanged(boolean activated) {
            if (playbackFragment != null) {
                playbackFragment.onInappPipActivationChanged(activated);
            }
        }

        @Override
        public boolean preventEnterRealPip() {
            if (getSupportFragmentManager().findFragmentById(R.id.top_fragment_container) != null) {
                return true;
            } else if (getSupportFragmentManager().findFragmentById(android.R.id.content) != null) {
                return true;
            }
            return false;
        }

        @Override
        public void onInappPipStatusChanged(boolean enabled) {
            if (enabled && adsPlayerController != null) {
                destroyAdsPlayerController(false);
            }
        }
    };

    /**
     * Posted by notifyInappPipFullscreenVisibilityChange so in-app PiP is re-evaluated after the
     * ViewAnimator switch.
     */
    private Runnable inappPipFullscreenVisibilityChangeRunnable = new Runnable() {
        @Override
        public void run() {
            inappPipHelper.refreshInappPipMode(true);
        }
    };

    /**
     * Posted on the playback fragment's view by autoHideTrickplayBar; the isFinishing and view
     * checks cover a run that happens after the activity or the view has gone away.
     */
    private final Runnable mInactiveEventRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && playbackFragment.getView() != null) {
                playbackFragment.hideControlsOverlay(true);
            }
        }
    };

    /**
     * Installs a newly loaded lineup. On error it reinstalls whatever getChannelLineup returns,
     * either the current override or the EPG default, so the lineup name is refreshed in both
     * cases.
     */
    private final Promise.Callback<TvChannel[]> epgLineupCallback = new Promise.UICallback<TvChannel[]>(this) {
        @Override
        protected void onArrival(TvChannel[] result) {
            updateChannelLineup(result);
        }

        @Override
        protected void onError(Exception error) {
            ItvLog.w(TAG, "Unable to get channel list", error);
            updateChannelLineup(getChannelLineup());
        }
    };

    private final Runnable resyncEpgRunnable = this::resyncEpgChannelLineup;

    /**
     * Receives the result of a session resync. On success it shows the smart-highlight prompt for
     * a primary account that has not yet seen it; otherwise it keeps the prompt flag and the
     * enable time in step and tells UxByService that the account was resynced. On error it forgets
     * the home promise and then restarts, or applies a changed service fingerprint.
     */
    private Promise.UICallback<ManagerHolder> mResyncCallback = new Promise.UICallback<ManagerHolder>(this) {
        @Override
        protected void onArrival(ManagerHolder managerHolder){
            ItvLog.i(TAG, "mResyncCallback-onArrival");

            UserAccountObject currentAccount = session.getUsers().getCurrentAccount(managerHolder.sessionData.getAccountId());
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
                if (ItvFusionApp.getInstance().getResources().getBoolean(R.bool.enable_smart_highlights_feature) && !ItvSession.getInstance().getSessionData().hasSmartHighlights() && isSmartHighlightEndUserPromptShown()) {
                    PreferenceManager.getDefaultSharedPreferences(SingleActivity.this).edit()
                            .putBoolean("pref_smart_highlight_prompt_showed", false)
                            .apply();
                } else if (managerHolder.itvSession.isSmartHighlightEnabled() && managerHolder.sessionData.hasSmartHighlights()) {
                    if (managerHolder.itvSession.getSmartHighlightEnabledTimestamp() == -1) {
                        managerHolder.itvSession.setSmartHighlightEnabledTimestamp(System.currentTimeMillis());
                    }
                }
                UxByService.getInstance().onResyncAccountReceived(SingleActivity.this);
            }
        }

        @Override
        protected void onError(Exception error) {
            ItvLog.e(TAG, "Unable to resync session!", error);
            // Read before forgetHome(FULL), so it reflects whether a home had been delivered
            // before the reset; only then is a restart needed.
            mNeedRestart = session.home().isFullfilled();
            session.forgetHome(Promise.Amnesia.FULL);
            // A service-package change carries the new fingerprint as its message; UxByService is
            // updated with it instead of restarting the activity.
            if (error instanceof ServicePackage.ChangeException) {
                UxByService.getInstance().setServicesFingerprint(error.getMessage());
                UxByService.getInstance().onResyncAccountReceived(SingleActivity.this);
            } else if (mNeedRestart) {
                restartActivity();
            }
        }
    };
    /**
     * Receives EAS controller events. It shows and hides EASFragment, tunes to the alert channel
     * with audible volume, mutes playback and loops the alert sound while keys are blocked, and
     * afterwards restores the screen, mute state, captions and playable that mPreEasState
     * recorded.
     */
    private EASListener mEasListener = new EASListener() {
        private String TAG = "SingleActivity.EASListener";

        // Only the first event of an alert records state; later events keep the original snapshot,
        // so restoring returns to what was there before the alert. onEasStop clears it, and so
        // does onPlaybackStart when a non-EAS channel starts.
        private void initPreEasState() {
            if (mPreEasState == null) {
                mPreEasState = new UIState();
                CustomPlayerAdapter pa = getPlaybackFragment().getPlayerAdapter();
                mPreEasState.showText = pa.getShowText();
                mPreEasState.isPlayerMuted = pa.isMuted();
                mPreEasState.lastPlayable = getPlaybackFragment().getCurrentPlayback();
                mPreEasState.lastPlayMode = getPlaybackFragment().getCurrentPlayMode();
                mPreEasState.lastDisplayedChild = viewSwitcher.getDisplayedChild();
            }
        }

        // Checks the field, isAdded and the tag lookup, so an instance that was created but never
        // committed, or one already removed, counts as absent.
        private boolean isEasFragmentAdded() {
            return mEASFragment != null && mEASFragment.isAdded() && checkForEasFragmentById();
        }

        private boolean checkForEasFragmentById() {
            Fragment f = getSupportFragmentManager().findFragmentByTag("EASFragment");
            return f != null;
        }

        // commitNow adds the fragment synchronously, so isEasFragmentAdded and the key dispatch
        // see it at once. The channel lineup override is cleared and the EPG refreshed while the
        // alert popup is shown.
        @Override
        public void onEasStart() {
            ItvLog.d(TAG, "onEasStart()");
            if (!isEasFragmentAdded()) {
                if (mEASFragment == null) {
                    mEASFragment = new EASFragment();
                    mEASFragment.setEASListener(this);
                    mEASFragment.setEasController(mEASController);
                    mEASFragment.setInfoVisibilityListener(playbackFragment); // delegate visibility to playback
                }
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.activity_main_view, mEASFragment, "EASFragment")
                        .commitNow();
            }
            setChannelLineup(null);     // this is EAS popup, no need for epg
            refreshEpgFragment();
            updateEasPopup();
            streamSaverActivityHelper.onShowEasPopup();
        }

        // Saves the pre-alert state, tunes to the alert channel live from position 0, unmutes, and
        // raises music volume to at least 70% of its maximum. Example: with maximum 15 and current
        // 9, 9/15 = 0.6 is below 0.7, so the volume is set to ceil(10.5) = 11. A maximum of 0
        // skips the division.
        @Override
        public void onEasSwitchToChannel(StbManager.EASCommand easCommand) {
            initPreEasState();

            CommonInfo channelInfo = easCommand.getEasChannel();
            startPlayback(SingleActivity.this, channelInfo, 0, PlayMode.LIVE);
            playbackUnmute();

            // in case the volume is below 70%, raise it to 70% so that EAS sound can be heard.
            AudioManager as = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int cur = as.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = as.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if(max>0 && 0.7f > (float)cur/max) {
                as.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.ceil(0.7f*max), AudioManager.FLAG_SHOW_UI);
            }

            mEASFragment.switchToChannel();
        }

        // Captions are turned off while the signal is shown; bringing playback to front only when
        // playback is already active keeps the alert over video rather than over a menu.
        @Override
        public void onEasSignal(StbManager.EASCommand easCommand) {
            initPreEasState();

            // turn show text off while the EAS signal is shown
            CustomPlayerAdapter pa = getPlaybackFragment().getPlayerAdapter();
            pa.setShowText(TrackUtils.ShowText.OFF);

            if (playbackFragment.isActive()) {
                bringPlaybackToFront();
            }
            mEASFragment.signal(easCommand);
        }

        // Ends the alert and decides what follows it. currentPlaybackState holds the ViewAnimator
        // child to show at the end, and -1 leaves the child unchanged. When the alert channel is
        // playing, Back or Stop resumes the previous playable, Channel up or down moves from the
        // first EAS channel in the EAS lineup, and any other key also resumes the previous
        // playable. If nothing can be played, playback stops.
        @Override
        public void onEasStop(int lastKeyCode) {
            // case 1: eas popup is actually visible
            boolean easFragmentIsAdded = isEasFragmentAdded();
            if (easFragmentIsAdded) {
                // this will hide eas popup
                mEASFragment.stopEas();
            }


            // When the controller is no longer active, the popup may still be attached during its
            // closing transition, so it is removed synchronously. The lineup is then restored or
            // refetched, because the popup cleared it in onEasStart.
            if (!mEASController.isEasActive()) { // we are in hidden state
                // case 2: eas popup transition didn't finish yet (still visible/inactive)
                if (easFragmentIsAdded) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(mEASFragment)
                            .commitNow();
                }

                if (channelLineup == null) {    // epg has lineup invalidated on show event
                    setChannelLineup(null);     // set it now
                }
                if (channelLineupPromise != null) { // refetch epg lineup in case it has changed while eas is active, make sure to call callback
                    // drop the cached result so that the lineup is fetched again
                    channelLineupPromise.forgetResult(Promise.Amnesia.FULL);
                    channelLineupPromise.subscribe(epgLineupCallback);
                } else {
                    refreshEpgFragment();           // refresh the epg fragment with the current lineup
                }
            }

            if (mPreEasState != null) {
                restorePreEasMuteState();
                CustomPlayerAdapter pa = getPlaybackFragment().getPlayerAdapter();
                pa.setShowText(mPreEasState.showText);
            }

            int currentPlaybackState = mPreEasState != null ? mPreEasState.lastDisplayedChild : -1;

            // try to resume last playback
            CommonInfo lastPlayable = null;
            PlayMode lastPlayMode = null;

            if (TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback())) {
                TvChannel[] easLineup = managers.epg.getEasChannelLineup();

                if (lastKeyCode == KeyEvent.KEYCODE_BACK || lastKeyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                    if (mPreEasState != null) {
                        lastPlayable = mPreEasState.lastPlayable;
                        lastPlayMode = mPreEasState.lastPlayMode;
                        // A non-live playable before the alert, such as a VOD preview, is not
                        // resumed; its details screen is shown instead in the secondary container
                        // (child 1).
                        if (mPreEasState.lastPlayMode != PlayMode.LIVE && mPreEasState.lastPlayable != null) {
                            presentDetails(mPreEasState.lastPlayable, null); // eas invisible, return from eas preview to vod details
                            lastPlayable = null;
                            lastPlayMode = null;
                            currentPlaybackState = 1;
                        }
                    }
                } else if (lastKeyCode == KeyEvent.KEYCODE_CHANNEL_UP || lastKeyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    // find first EAS index in lineup, start from there
                    int activeEASIndex = -1;
                    // Finds the first EAS entry. Example: for a lineup [news, EAS, sports],
                    // activeEASIndex becomes 1, and Channel up then asks getNextPlayableChannel
                    // for the playable channel after index 1.
                    for (int i = 0; i < easLineup.length; ++i) {
                        if (easLineup[i].getChannelType() == TvChannelUnit.ChannelType.EAS) {
                            activeEASIndex = i;
                            break;
                        }
                    }
                    if (activeEASIndex > -1) {
                        boolean isNext = lastKeyCode == KeyEvent.KEYCODE_CHANNEL_UP;
                        lastPlayable = isNext ? EpgDataManager.getNextPlayableChannel(easLineup, activeEASIndex, true) : EpgDataManager.getPrevPlayableChannel(easLineup, activeEASIndex, true);
                        currentPlaybackState = 2;
                        lastPlayMode = PlayMode.LIVE;
                    }
                } else {
                    if (mPreEasState != null) {
                        lastPlayable = mPreEasState.lastPlayable;
                        lastPlayMode = mPreEasState.lastPlayMode;
                    }
                }

                if (lastPlayable != null && lastPlayMode != null) {
                    boolean autoplayNextForPreviousPlayback = currentPlaybackState != 2; // false after a channel up/down switch
                    // Position -2 is also the value onSaveInstanceState stores for the position.
                    // Autoplay of the next item is disabled only after a channel switch, which
                    // targets child 2.
                    startPlayback(SingleActivity.this, lastPlayable, -2, lastPlayMode, false, -1, autoplayNextForPreviousPlayback, null);
                } else {
                    getPlaybackFragment().stopPlayback();
                    currentPlaybackState = -1;
                }
            }
            mPreEasState = null;
            updateEasPopup();

            if (currentPlaybackState != -1) { // restore the previously displayed child
                setDisplayedChild(currentPlaybackState);
            }
        }

        // Any previous alert sound is released first. When keys become blocked while the crawler
        // runs, playback is muted and the raw alert sound loops. When keys unblock, the mute state
        // is restored, and captions too unless the crawler is still running.
        @Override
        public void onEasKeyBlock(boolean add) {
            if (mEasSoundPlayer != null) {
                mEasSoundPlayer.release();
                mEasSoundPlayer = null;
            }
            if (add) {
                if (mEASController.isCrawlerRunning()) {
                    playbackMute();
                    // loop the EAS alert sound
                    mEasSoundPlayer = MediaPlayer.create(SingleActivity.this, R.raw.eas_sound);
                    mEasSoundPlayer.setLooping(true);
                    mEasSoundPlayer.start();
                }
            } else {
                if (mPreEasState != null) {
                    restorePreEasMuteState();
                    // restore the show text option
                    if (!mEASController.isCrawlerRunning()) { // crawler can still be running while keys are unblocked
                        CustomPlayerAdapter pa = getPlaybackFragment().getPlayerAdapter();
                        pa.setShowText(mPreEasState.showText);
                    }
                }
            }
        }

        // Pops every screen from the secondary container, stopping if a pop fails, then shows the
        // main view with home selected and the headers menu open.
        @Override
        public void onEasMenuKey() {
            ItvLog.d(TAG, "onEasMenuKey()");
            FragmentManager fm = getSupportFragmentManager();
            // clear everything shown in the secondary container
            while (fm.findFragmentById(R.id.secondary) != null) {
                if (!fm.popBackStackImmediate()) {
                    break;
                }
            }
            // open left menu
            showNavigation();
            // select the home tab and run the headers transition again
            HomeFragment hf = getHomeFragment();
            hf.selectHome();
            hf.startHeadersTransition(true);
        }
    };
    /**
     * Created on the first emulated key and bound to the root view, so emulated keys enter the
     * normal dispatch path.
     */
    private BaseInputConnection inputConnection=null;

    /**
     * Handles a launch that happens during boot. If the intent has
     * FLAG_ACTIVITY_RESET_TASK_IF_NEEDED and uptime is below 60 s, the leanback launch intent is
     * started after 2 s and this instance finishes; the static flag stops the relaunched instance
     * from repeating this. Example: a launch at 45 s uptime is relaunched, while one at 70 s runs
     * normally.
     */
    private void preventEarlyLaunch(Intent intent) {
        if (intent!=null && (intent.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)==Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) {
            // a launch within the first minute after boot is restarted once through the leanback launch intent
            long uptimeMillis = SystemClock.uptimeMillis();
            if (uptimeMillis <60000 && !earlyLaunchOnBootDetected) {
                earlyLaunchOnBootDetected = true;
                // start leanback activity again
                handler.postDelayed(
                        ()->startActivity(getPackageManager().getLeanbackLaunchIntentForPackage(getPackageName())),
                        1000*2);
                // and finish this instance
                finish();
            }
        }
    }

    private PlayerAnalyticsSettingsStore.Callbacks playerAnalyticsStoreCallbacks = new PlayerAnalyticsSettingsStore.Callbacks() {
        @Override
        public void onSettingsChanged() { updatePlayerAnalyticsViewVisibility(); }
    };

    /**
     * Builds the activity. The order matters in places: mManagedDevices must be set before
     * getCurrentScreenDevice is first used in LayoutUtils.initialize, stored users must be loaded
     * before any login screen reads them, and views are looked up only after setContentView. The
     * login screen is chosen only once the vendor MAC has loaded, and the parental receiver is
     * created here but registered in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ItvLog.d("SingleActivity", "onCreate");

        logIntent(getIntent());

        super.onCreate(savedInstanceState);
        preventEarlyLaunch(getIntent());

        // restore playback from the saved state, otherwise enable autoplay
        Intent intent = getIntent();
        // When the activity is recreated, the details extra and data are dropped so details do not
        // reopen, and the saved playback is copied back into the intent. A fresh launch has
        // autoplay switched on instead.
        if (savedInstanceState != null && intent != null) {
            intent.removeExtra("movie_details");
            intent.setData(null);
            setPlayback(intent, savedInstanceState);
        } else if (savedInstanceState == null && intent != null) {
            setAutoplay(intent, true);
        }

        // Holder for promises registered through hope(); onStop drops them all, and
        // unsetChannelLineup removes single ones.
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
        topFragmentContainer.addView(overlayInfoView);

        // On a pop back to the secondary container, except during presentFragment, showNavigation
        // chooses main or secondary. When the secondary container is now empty, the home screen
        // name is reported to analytics.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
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

        // From here the session asks this activity for credentials and account selection through
        // promiseLoginData and promiseSelectAccount.
        session.setCredentialsProvider(this);

        // The "args.error" and "skip_anonymous" extras come from restartActivity. They are removed
        // after being read so a later recreation does not show the error again.
        int errorMsg = getIntent().getIntExtra("args.error", 0);
        skipAnonymousLogin = getIntent().getBooleanExtra("skip_anonymous", false);
        anonymousToken = session.getAnonymousToken();
        getIntent().removeExtra("args.error");
        getIntent().removeExtra("skip_anonymous");

        // The login screen depends on whether the vendor MAC is available. If its load has already
        // been requested the screen is chosen at once; otherwise the choice waits, and success and
        // failure proceed the same way.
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

        playbackFragment = (PlaybackFragment) fm.findFragmentById(R.id.playback_controls_fragment);
        playbackFragment.setPlaybackDelegate(this);
        // The info fragment is added with an asynchronous commit; it receives the playback
        // fragment as its playable listener straight away, before it is attached.
        fullScreenInfoFragment = new FullScreenPlaybackInfo();
        fm.beginTransaction()
                .add(R.id.playback_below_container, fullScreenInfoFragment, "FullScreenPlaybackInfo")
                .commit();
        fullScreenInfoFragment.setPlayableListener(playbackFragment);

        playbackContainer = findViewById(R.id.activity_playback_container);

        mainContainer = findViewById(R.id.main);
        secondaryContainer = findViewById(R.id.secondary);

        playbackFragment.onRootViewCreated();

        ViewGroup keypadContainer = findViewById(R.id.keypad_container);
        // The keypad view is inflated once, kept hidden, and shown by showKeypadChannelSwitchView
        // when a digit key arrives.
        mKeypadChannelSwitchView =
                (KeypadChannelSwitchView) getLayoutInflater().inflate(R.layout.keypad_channel_switch, keypadContainer, false);
        mKeypadChannelSwitchView.setCallbacks(this);
        keypadContainer.addView(mKeypadChannelSwitchView);
        mKeypadChannelSwitchView.setVisibility(View.GONE);

        analyticsView = findViewById(R.id.player_analytics_view);
        updatePlayerAnalyticsViewVisibility();
        playerAnalyticsSettings.addCallbacks(playerAnalyticsStoreCallbacks);

        AnalyticsEventListenerImpl.applicationStarted(session);

        PpvUiMgr.getInstance().setContext(this);

        // Reacts to parental lock changes. An automatic lock shows a toast and refreshes the EPG
        // and home. Every change reloads the chosen lineup and schedules recommendations, since
        // restricted channels may appear or disappear. The lock extra defaults to true.
        parentalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    boolean locked = intent.getBooleanExtra("PARENTAL_LOCKED", true);

                    if (locked) {
                        ParentalControlManager parentalControl = ItvSession.getInstance().getParental();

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
        // Minutes from resources converted to milliseconds; for example 1440 minutes gives
        // 86,400,000 ms.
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
        // These runnables are posted on Promise.HANDLER and refer to this instance, so they are
        // removed before the activity goes away.
        Promise.HANDLER.removeCallbacks(mRestartAutoplayRunnable);
        Promise.HANDLER.removeCallbacks(mCleanupDataRunnable);
        if (mEasSoundPlayer != null) {
            mEasSoundPlayer.release();
            mEasSoundPlayer = null;
        }
        streamSaverActivityHelper.onDestroy();
        playerAnalyticsSettings.removeCallbacks(playerAnalyticsStoreCallbacks);
        VoiceAssistant.destroy();
        destroyAdsPlayerController(false);
        super.onDestroy();
    }

    /**
     * Does nothing when no ad controller exists, so it can be called from onDestroy, PiP changes
     * and ad requests alike. triggerExternally is passed to AdsHelper only.
     */
    private void destroyAdsPlayerController(boolean triggerExternally) {
        if (adsPlayerController != null) {
            ItvLog.d("SingleActivity", "destroyAdsPlayerController()");
            AdsHelper.onDestroyAdController(triggerExternally);
            adsPlayerController.destroy();
            adsPlayerController = null;
        }
    }

    /**
     * Registers again what onPause removed: analytics resume, the set-top-box and tracking
     * managers, the resync, EAS, voice and remote listeners, the parental receiver and in-app PiP.
     * Work meant for a return from the stopped state runs only when wasStopped is set. It ends by
     * leaving visible-behind mode if playback was shown behind another activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ItvLog.d("SingleActivity", "onResume");

        session.getAnalytics().resume();
        ensureStbManager();
        setResyncCommandReceivedListener();
        ensureTrackingDataManager();

        ContextCompat.registerReceiver(this,
                parentalChangeReceiver,
                new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        if (inappPipHelper != null) {
            inappPipHelper.onResume();
        }

        if (wasStopped) {
            if (getHomeFragment() != null) {
                requestFocusDisplayedChild();
            }

            autoHideTrickplayBar();

            boolean anonymousLoggedIn = false;
            AccountListFragment listFragment = findAccountsListFragment();
            if (listFragment != null && listFragment.isWithInitialLoggedUser()) {
                anonymousLoggedIn = true;
            }
            // The home promise is subscribed again only while the stored logged-in flag is set. An
            // account chooser opened for an already logged user keeps its own flow.
            if (LoginUtils.getLoggedIn(getLoginPreferences()) && !anonymousLoggedIn) {
                waitHome();
            }

            showPushNotificationIfNeeded();

            // The profile chooser is offered on return only for a logged-in, non-anonymous,
            // non-full-screen session whose switch-user timer has expired, when no restart is
            // pending and AI onboarding is not shown. It is posted, and onPause can cancel it
            // through tryShowAccountsListOnTop.
            if (isLoggedIn(this) && managers != null && isShowSwitchUsersScreenOnResumeEnabled() && isShowUserTimerOver()
                    && !managers.sessionData.isAnonymousLogin()
                    && !managers.sessionData.hasLaunchFullscreen()
                    && !isRestartingOrWillRestart()
                    && !isShowingAiOnboarding()) {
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

        // Leaves visible-behind mode and brings back the child saved on entry: 2 shows playback, 1
        // the secondary view and 0 the main view.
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

    /**
     * Callbacks are set again each time a fragment attaches, including fragments the system
     * restores after recreation.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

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
            // Counts children with VISIBLE visibility; a null container counts as zero.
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

            // While anything in the top container is visible, focus entering the root goes there.
            // Otherwise a DebugSettingsFragment on top gets focus, and in any other case the
            // default search runs.
            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                if (getVisibleChildCount(topFragmentContainer) > 0) {
                    return topFragmentContainer.requestFocus(direction, previouslyFocusedRect);
                }

                Fragment fragment = getTopFragment();
                if (fragment instanceof DebugSettingsFragment && fragment.getView() != null) {
                    return fragment.getView().requestFocus();
                }

                return false;
            }

            // Focus leaving the top container while it still shows something is sent back on the
            // next frame, unless a guided-step fragment is open and owns focus.
            @Override
            public void onRequestChildFocus(View child, View focused) {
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
     * Starts the set-top-box manager if needed and gives it this instance's player communicator.
     * It does nothing before login. An InstantiationException from getInstance is ignored.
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
     * Creates and starts StbManager at most once per process. It requires session data, an edge
     * manager with a session result, and the resync feature. A failed instantiation is only
     * logged.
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
     * Makes this activity the target of resync, voice and remote emulation commands, and puts the
     * EAS controller between StbManager and mEasListener. Nothing happens without a session result
     * and the resync feature.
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

    /**
     * Removes only the resync listener and the EAS listener; the voice listener and remote
     * emulator stay registered.
     */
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

    /**
     * Mirrors onResume. The data-update listener and the resync and EAS listeners are removed,
     * open playback controls tagged "CONTROLS" are popped, and the parental receiver registered in
     * onResume is unregistered.
     */
    @Override
    protected void onPause() {
        ItvLog.d("SingleActivity", "onPause");
        AbsDataManager.setDataUpdateListener(null);
        removeResyncCommandReceivedListener();

        // close playback controls
        if (getSupportFragmentManager().findFragmentByTag("CONTROLS") != null) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        stopInactiveEventRunnable();
        session.getAnalytics().pause();
        unregisterReceiver(parentalChangeReceiver);

        tryShowAccountsListOnTop = false;
        super.onPause();
    }

    /**
     * Stores the intent so later getIntent calls see it, and drops it while a restart is pending.
     * The work is posted so it runs after the current callback. Details take precedence over
     * playback, which comes before launcher recommendations, which come before search.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logIntent(intent);
        CommonInfo infoFromIntent = intent.getParcelableExtra("movie_details");
        setIntent(intent);
        if (isRestartingOrWillRestart()) {
            ItvLog.d("SingleActivity", "onNewIntent, isRestartingOrWillRestart return!");
            return;
        }
        Promise.HANDLER.post(() -> {
            if (infoFromIntent != null) {
                String detailsType = intent.getStringExtra("SingleActivity.details_type");
                presentDetails(this, infoFromIntent, intent.getIntExtra("NotificationId", -1), detailsType);
            } else if (intent.hasExtra("movie_play")) {
                if (intent.getParcelableExtra("movie_play") != null) {
                    startPlayback(true, intent.getBooleanExtra("SingleActivity.auto_play", false));
                }
            } else if ("launcher_recommendation".equals(intent.getAction())
                && intent.hasExtra("launcher_recommendation_movie_uri")) {
                tryCloseAccountsListOnTop();
                showDetailsFromRecommendation(intent);
            } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                ItvObjectType type = ItvObjectType.valueOfOpt(intent.getStringExtra("query_type"));
                presentSearch(intent.getStringExtra(SearchManager.QUERY), type, null);
            }
        });
    }

    /**
     * Turns a key code carried in an intent into an emulated key press. It clears the outside-app
     * flag, and on success replaces the intent so the key is not replayed later.
     */
    public boolean handleIntentWithKeyCode(Intent data) {
        KeyEvent keyEvent = IntentWithKeyCodeHelper.getKeyEventFromIntent(data, 0);
        ItvLog.d("SingleActivity", "handleIntentWithKeyCode() (data: %s) (keyEvent: %s)", data, keyEvent);
        boolean handled = keyEvent != null && emulateKey(keyEvent.getKeyCode());
        isKeyCodeComingFromOutsideApp = false;
        if (handled) {
            setIntent(new Intent());
        }
        return handled;
    }

    /**
     * A launcher recommendation carries only a URI. Full details are loaded once home is ready and
     * fed back through onNewIntent as "movie_details", so the details branch shows them.
     */
    private void showDetailsFromRecommendation(Intent intent) {
        final String uri = intent.getStringExtra("launcher_recommendation_movie_uri");
        if (!TextUtils.isEmpty(uri)) {
            // load the full details from the backend instead of using the bare uri
            CommonInfo info = new ItvCommonObject();
            info.setUri(uri);
            hope(session.home().alsoPromise(home -> home.edge.getDetailsPromise(info), null))
                    .subscribe(new Promise.UICallback<CommonInfo>(this) {
                @Override
                protected void onArrival(CommonInfo details) {
                    Intent newIntent = new Intent(intent);
                    newIntent.putExtra("movie_details", details);
                    SingleActivity.this.onNewIntent(newIntent);
                }

                @Override
                protected void onError(Exception e) {
                    ItvLog.w("SingleActivity", "Failed getting detailed info");
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the playback extras of the current intent; onCreate copies them back into the
        // intent on recreation.
        setPlayback(outState, getIntent());
    }

    /**
     * Lets handlers consume Back in priority order: a visible AI companion, the overlay info view,
     * a return to full screen, Watch With Me, a BackNavigation fragment, home, guidance, the
     * keypad and full-screen playback. Guided steps follow. Only when none of them handles it does
     * the platform's Back run.
     */
    @Override
    public void onBackPressed() {
        if (aiCompanionFragment != null) {
            if (aiCompanionFragment.isVisible()) {
                aiCompanionFragment.hide("RCU_Back", true);
                return;
            }
            // An ad playing inside the AI companion makes the coming return to full screen reopen
            // the companion.
            if (aiCompanionFragment.isAdPlaying()) {
                showAiOnGoBackToFullscreen(true);
            }
        }
        if (overlayInfoView != null && overlayInfoView.isShowing()) {
            overlayInfoView.hide(false);
            return;
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        // Example: fullscreenBackStackEntryCount is 2 and one screen was pushed over playback,
        // giving 3 entries. The pop is done with mIsPresentingFragment set, so the back-stack
        // listener does not show navigation while playback is brought to front.
        if (goBackToFullscreen && backStackEntryCount == fullscreenBackStackEntryCount + 1 && playbackFragment != null && playbackFragment.isActive()) {
            mIsPresentingFragment = true;
            supportFragmentManager.popBackStackImmediate();
            mIsPresentingFragment = false;
            bringPlaybackToFront();
            if (showAiOnGoBackToFullscreen && hasPlayback()) {
                showAiCompanionFragmentWithDelay(true, false, "RCU_Back", 500);
            } else {
                playbackFragment.showControlsOverlay(false);
            }
            return;
        }
        Fragment topFragment = getTopFragment();

        if (topFragment instanceof WatchWithMeFragment) {
            disableInappPip(false);
            ((WatchWithMeFragment) topFragment).onBackPressed();
            return;
        }

        if (topFragment instanceof BackNavigation) {
            if (((BackNavigation) topFragment).handleBackKey()) {
                return;
            }
        }

        if (isMainViewToFront() && getHomeFragment() != null) {
            if (getHomeFragment().handleBackKey()) {
                return;
            }
        }

        if (GuidanceContainerFragment.removeInstance(this)) {
            analyticsListener.setRCCaptionsButtonPressed(false);
            return;
        }

        if (mKeypadChannelSwitchView.isVisible()) {
            mKeypadChannelSwitchView.setVisibility(View.GONE);
            return;
        }
        if (isPlaybackToFront() && !isShowingAiOnboarding()) {
            onPlaybackBackPressed();
            return;
        }

        GuidedStepSupportFragment guidedStep = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(supportFragmentManager);
        int backStackEntry = supportFragmentManager.getBackStackEntryCount();
        boolean hasAccount = session.getUsers().getAccounts() != null && !session.getUsers().getAccounts().isEmpty();
        // Back from profile settings closes the guided steps and reloads the account list in the
        // main container, in place of the platform's Back.
        if (guidedStep instanceof ProfileSettingsFragment) {
            finishGuidedStepFragments();
            Fragment accountsList = getSupportFragmentManager().findFragmentById(R.id.main);
            if (accountsList instanceof AccountListFragment) {
                ((AccountListFragment) accountsList).reloadUserDataOnEdit();
            }
            return;
        } else if (guidedStep instanceof RatingsFragment) {
            // back to parent PlaybackFragment
            if (hasPlayback()) {
                Promise.HANDLER.post(() -> getFullScreenInfoFragment().recheckParental(getCurrentPlayback(), false));
            }
        } else if (guidedStep != null && backStackEntry == 1) {
            // Back on the only guided step returns to the anonymous login screen when there are no
            // accounts and an anonymous token exists, or otherwise to the assisted login screen
            // when that is enabled.
            if (!hasAccount && !TextUtils.isEmpty(anonymousToken)) {
                finishGuidedStepFragments();
                showAnonymousLoginFragment(R.id.main);
                return;
            } else if (enableAssistedLogin) {
                finishGuidedStepFragments();
                showAssistedLoginLaunchFragment("", R.id.main);
                return;
            }
        } else if (backStackEntry == 0 && playbackFragment != null && playbackFragment.isActive() && !isShowingAiOnboarding()) {
            if (!exitApplication()) {
                startPlayback(false, false);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Posts the platform's Back directly, skipping every check in onBackPressed.
     */
    public void performBackPressed() {
        handler.post(super::onBackPressed);
    }

    /**
     * Returns the last entry of getFragments(), or null when the manager holds no fragments.
     */
    public Fragment getTopFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.size() > 0) {
            return fragments.get(fragments.size() - 1);
        }
        return null;
    }

    public FragmentTransaction beginTransaction(Fragment fragment, String TAG, boolean addToBackStack) {
        return beginTransaction(R.id.main, fragment, TAG, addToBackStack);
    }

    /**
     * Any back-stack entry with the same tag is popped, inclusive, before the replace, so a tag
     * appears at most once on the stack. The transaction comes back uncommitted and the caller
     * must commit it.
     */
    public FragmentTransaction beginTransaction(@IdRes int containerViewId, Fragment fragment, String TAG, boolean addToBackStack) {
        ItvLog.d("SingleActivity", String.format(Locale.US, "beginTransaction() (TAG: %s) (fragment: %s) (addToBackStack: %s)", TAG, fragment, addToBackStack));
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (TAG != null) {
            fragmentManager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction tx = fragmentManager.beginTransaction();
        tx.replace(containerViewId, fragment, TAG);
        if (addToBackStack) {
            tx.addToBackStack(TAG);
        }

        return tx;
    }

    /**
     * A "content/home" data string marks the next MOVE_HOME key up to be swallowed. It then works
     * out whether keys come from outside the app, cancels the pending autoplay restart and
     * schedules data cleanup. A restart requested while the activity was stopped happens here.
     */
    @Override
    protected void onStart() {
        ItvLog.d("SingleActivity", "onStart");
        super.onStart();

        Intent intent = getIntent();
        SharedUtils.ThirdPartyAppEventHandler.onReturnFromThirdPartyApp(this, analyticsListener);
        if (intent != null && "content/home".equals(intent.getDataString()) ) {
            intent.setData(null);
            skipNavigateHomeKeyWhenAppWasInBackground = true;
        }
        isKeyCodeComingFromOutsideApp = getClass().getSimpleName().equalsIgnoreCase(AndroidTvApp.getInstance().getLastCreatedActivityName())
                && intent != null
                && intent.getDataString() != null;

        streamSaverActivityHelper.onStart();
        Promise.HANDLER.removeCallbacks(mRestartAutoplayRunnable);
        scheduleDataCleanup(dataCleanupInactivityIntervalMillis);
        if (mNeedRestart) {
            mNeedRestart = false;
            restartActivity();
        }
    }

    /**
     * Updates the bookmark and releases the tracking stream, TrackingDataManager and StbManager,
     * unless a restart is running. Pending promises are dropped and the EAS popup dismissed. It
     * starts the switch-user timer when no chooser is shown, and starts the autoplay restart
     * countdown.
     */
    @Override
    protected void onStop() {
        ItvLog.d("SingleActivity", "onStop");
        wasStopped = true;
        session.setResyncCallback(null);
        hopes.drop();
        unsubscribeOldThinkStuffConfigurationPromise();
        SourcedListRow.removeRunnables();
        isKeyCodeComingFromOutsideApp = false;
        dismissEasPopup();
        if (!isRestarting) {
            try {
                if (playbackFragment != null && playbackFragment.isActive()) {
                    playbackFragment.updateBookmark();
                }
                TrackingDataManager.getInstance().releaseStream();
            } catch (InstantiationException e) {
                //noop
            }
            TrackingDataManager.release();
            StbManager.release();
        }
        if (isShowSwitchUsersScreenOnResumeEnabled()) {
            if (findAccountsListFragment() == null) { // accountslist not shown
                setSwitchUserTimer();
            }
        }
        streamSaverActivityHelper.onStop();
        startRestartAutoplayCounter();
        mUpdateWatchNext.poke();
        super.onStop();
    }

    private void initSavedUsers() {
        session.getUsers().initStoredAccounts();
        users = session.getUsers().getAccounts();
    }

    public void restartActivityAndForgetHome() {
        session.forgetHome(Promise.Amnesia.FULL);
        restartActivity();
    }

    public void restartActivity() {
        restartActivity(0);
    }

    /**
     * Finishes this instance and starts a fresh one. The new intent carries the error message when
     * it is non-zero, the skip-anonymous flag and, unless a playback reset was requested, the
     * current playback extras. It does nothing once the activity is finishing, so repeated calls
     * start only one new instance.
     */
    public void restartActivity(int errorMsg) {
        if (!isFinishing()) {
            isRestarting = true;
            finish();
            Intent intent = new Intent(this, getClass());
            if (errorMsg != 0) {
                intent.putExtra("args.error", errorMsg);
            }
            intent.putExtra("skip_anonymous", skipAnonymousLogin);
            if (!mResetPlaybackOnActivityRecreate) {
                setPlayback(intent, getIntent());
            }
            mResetPlaybackOnActivityRecreate = false;
            startActivity(intent);
        }
    }

    /**
     * True once a restart has begun, is pending for the next onStart, or the activity is
     * finishing; onResume and onNewIntent use it to skip work on an instance about to go away.
     */
    public boolean isRestartingOrWillRestart() {
        return isRestarting || mNeedRestart || isFinishing();
    }

    /**
     * Copies saved playback extras into the intent, including the -2 position that
     * onSaveInstanceState stores.
     */
    public static void setPlayback(Intent intent, Bundle savedInstanceState) {
        setPlayback("setPlayback in Intent from Bundle", intent,
                savedInstanceState.getParcelable("movie_play"),
                savedInstanceState.getInt("movie_position"),
                savedInstanceState.getString("playback_mode"),
                savedInstanceState.getParcelable("extra_start_playback_params"),
                savedInstanceState.getBoolean("can_purchase_item"),
                savedInstanceState.getInt("NotificationId"),
                savedInstanceState.getBoolean("SingleActivity.auto_play")
        );
    }

    /**
     * Copies the playback extras from another intent, with defaults of position 0 and notification
     * -1 when they are absent.
     */
    public static void setPlayback(Intent intent, Intent data) {
        setPlayback("setPlayback in Intent from Intent", intent,
                data.getParcelableExtra("movie_play"),
                data.getIntExtra("movie_position", 0),
                data.getStringExtra("playback_mode"),
                data.getParcelableExtra("extra_start_playback_params"),
                data.getBooleanExtra("can_purchase_item", false),
                data.getIntExtra("NotificationId", -1),
                isAutoPlay(data)
        );
    }

    /**
     * When info is null, the start parameters, purchase flag and notification id are replaced by
     * null, false and -1, so nothing from the previous playable carries over.
     */
    public static void setPlayback(String intentName, Intent intent, CommonInfo info, int position, String playMode, PlaybackOrigin origin) {
        setPlayback(intentName, intent, info, position, playMode,
                info != null ? intent.getParcelableExtra("extra_start_playback_params") : null,
                info != null && intent.getBooleanExtra("can_purchase_item", false),
                info != null ? intent.getIntExtra("NotificationId", -1) : -1,
                isAutoPlay(intent),
                origin);
    }

    public static void setPlayback(String intentName, Intent intent, CommonInfo info, int position, String playMode,
                                   ExtraStartPlaybackParams extra, boolean canPurchase, int notificationId, boolean autoPlay) {
        setPlayback(intentName, intent, info, position, playMode, extra, canPurchase, notificationId, autoPlay, null);
    }

    /**
     * A null info removes the playable, mode and position extras; the other extras are written in
     * every case, so the intent always holds a complete set.
     */
    public static void setPlayback(String intentName, Intent intent, CommonInfo info, int position, String playMode,
                                   ExtraStartPlaybackParams extra, boolean canPurchase, int notificationId, boolean autoPlay,
                                   PlaybackOrigin origin) {
        if (info != null) {
            intent.putExtra("movie_play", info);
            intent.putExtra("movie_position", position);
            intent.putExtra("playback_mode", playMode);
        } else {
            intent.removeExtra("movie_play");
            intent.removeExtra("playback_mode");
            intent.removeExtra("movie_position");
        }
        intent.putExtra("extra_start_playback_params", extra);
        intent.putExtra("can_purchase_item", canPurchase);
        intent.putExtra("NotificationId", notificationId);
        intent.putExtra("playback_origin", PlaybackOrigin.getName(origin));
        setAutoplay(intent, autoPlay);
        logPlayback(intentName, intent);
    }

    /**
     * The position is not kept: -2 is stored for it, and onEasStop and RefreshAfterResync pass the
     * same -2 when replaying.
     */
    public static void setPlayback(Bundle outState, Intent intent) {
        outState.putParcelable("movie_play", intent.getParcelableExtra("movie_play"));
        // the position is not saved; -2 is stored in its place
        outState.putInt("movie_position", -2);
        outState.putString("playback_mode", intent.getStringExtra("playback_mode"));
        outState.putParcelable("extra_start_playback_params", intent.getParcelableExtra("extra_start_playback_params"));
        outState.putBoolean("can_purchase_item", intent.getBooleanExtra("can_purchase_item", false));
        outState.putInt("NotificationId", intent.getIntExtra("NotificationId", -1));
        outState.putBoolean("SingleActivity.auto_play", isAutoPlay(intent));
        logPlayback("setPlayback in Bundle", intent);
    }

    /**
     * Runs RESTART_AFTER minutes after onStop. When live autotune is enabled it marks a restart
     * for the next onStart without the old playable. Example: with RESTART_AFTER 60, returning
     * after 90 minutes restarts the activity and autoplay begins anew.
     */
    private void restartAutoplay() {
        Promise.HANDLER.removeCallbacks(mRestartAutoplayRunnable);
        if (LiveAutotuneHelper.Companion.enabled()) {
            ItvLog.d("SingleActivity", "restartAutoplay()");
            mNeedRestart = true;
            mResetPlaybackOnActivityRecreate = true;
        }
    }

    private void startRestartAutoplayCounter() {
        Promise.HANDLER.postDelayed(mRestartAutoplayRunnable, TimeUnit.MINUTES.toMillis(RESTART_AFTER));
    }

    /**
     * Replaces any pending cleanup run; a delay of zero or less schedules nothing.
     */
    private void scheduleDataCleanup(long delayMillis) {
        if (delayMillis > 0) {
            ItvLog.d("SingleActivity", "scheduleDataCleanup() after: " + delayMillis);
            Promise.HANDLER.removeCallbacks(mCleanupDataRunnable);
            Promise.HANDLER.postDelayed(mCleanupDataRunnable, delayMillis);
        }
    }

    /**
     * Clears the application state, dismisses the EAS popup and marks the user logged out. It
     * removes a loading screen, closes guided steps and shows the username screen in the main
     * container, prefilled with the stored server and last credentials.
     */
    public void showLoginFragment(int errorMessageStringId, String errorMessageText, boolean showSkip, boolean skipAutologinOnStart) {
        ItvLog.d("SingleActivity", "showLoginFragment()");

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

    /**
     * Only the first OAuth provider is used; an empty list shows the not-configured error.
     */
    public void selectOAuthProvider(List<ItvEdgeManager.OAuthProvider> oAuthProviders) {
        if (oAuthProviders.size() > 0) {
            finishGuidedStepFragments();
            showCognitoFragment(oAuthProviders.get(0).getLoginPageUrl());
        } else {
            showError(R.string.login_msg_oauth_not_configured, null);
            ItvLog.w("SingleActivity", "No OAuth providers are configured");
        }
    }

    /**
     * The stored login properties become the account list's arguments, plus the two flags that
     * control whether an account is requested on start.
     */
    private void showChooserAuthFragment(boolean noAutoRequest, boolean skipAutologinOnStart) {
        ItvLog.d("SingleActivity", "showChooserAuthFragment()");

        Bundle props = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);

        props.putBoolean("initiallyDoNotForceRequestAccount", noAutoRequest);
        props.putBoolean("skipAutologinOnStart", skipAutologinOnStart);

        AccountListFragment accountListFragment = new AccountListFragment();
        accountListFragment.setArguments(props);
        beginTransaction(accountListFragment, "AccountListFragment", false).commit();
    }

    /**
     * Anonymous sessions get the login prompt over the content. Otherwise smart-highlight data is
     * fetched, and the screen opens in the secondary container, replacing an open smart-highlight
     * screen without adding a second back-stack entry. On failure a toast is shown.
     */
    public void showSmartHighlightFragment(final CommonInfo program) {
        if(!getResources().getBoolean(R.bool.enable_smart_highlights_feature)) return;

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
                // An existing smart-highlight screen is replaced without adding a back-stack entry.
                SingleActivity.this.presentFragment(fragment, "SmartHighlightHome",
                        getSupportFragmentManager().findFragmentByTag("SmartHighlightHome") == null);
            }

            @Override
            protected void onError(Exception e) {
                Toast.makeText(SingleActivity.this, SingleActivity.this.getResources().getString(R.string.smarth_msg_nt_prompt_unavailable), Toast.LENGTH_LONG).show();
            }
        };

        ItvSession.getInstance().getEdgeManager().getSmartHighlightData(SingleActivity.this, program).subscribe(smarthighlightCB);
    }

    /**
     * The skip option is offered only after an anonymous login attempt.
     */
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

    /**
     * Top overlays are closed first. If the no-internet screen is already visible the call
     * returns, so repeated connectivity events do not stack screens. No transaction is started on
     * a destroyed fragment manager.
     */
    public void showNoInternetErrorFragment(final NoInternetErrorFragment.NoInternetCase connectivityError,
                                            final String... args){
        ItvLog.d("SingleActivity", "showNoInternetErrorFragment(): "+connectivityError, new Exception());

        closeTopFragments();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment oldFragment = fragmentManager.findFragmentByTag("NoInternetErrorFragment");
        if(oldFragment != null && oldFragment.isVisible()){
            return;
        }
        if(!fragmentManager.isDestroyed()) {
            beginTransaction(NoInternetErrorFragment.newInstance(connectivityError, args),
                    "NoInternetErrorFragment", false).commit();
        }
    }

    private boolean hasNoInternetErrorFragment() {
        return getSupportFragmentManager().findFragmentByTag("NoInternetErrorFragment") != null;
    }

    /**
     * Called as the no-internet screen attaches, so the overlay info view does not cover it.
     */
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

    /**
     * Shows progress and resolves the login promise. A logout comes first when requested. It
     * returns when the activity is destroyed or the smart-highlight opt-in is in progress, in
     * which case the login does not happen. The home promise is reset and subscribed again before
     * the login data is resolved, so loginCallback receives the result.
     */
    public void login(final ItvSession.LoginData loginData,
                         String accountIdIfError, boolean onTopIfError, boolean logoutBeforeLogin, ProvisionCredentialsResult credentialsResult, boolean showLoading) {
        if (logoutBeforeLogin) {
            logout(true, false, /*showAuthFragment*/false);
        }

        switch (getLifecycle().getCurrentState()) {
            case DESTROYED:
                return;
        }

        SmartHighlightsEndUserOptPrompt smOptInPrompt =
                (SmartHighlightsEndUserOptPrompt) getSupportFragmentManager().findFragmentByTag("SmartHighlightsEndUserOptPrompt");
        if( smOptInPrompt!=null && smOptInPrompt.isShUserOptInProgress()){
            ItvLog.d("SingleActivity", "Smart highlight prompt is in on display.Log in deferred...");
            return;
        }

        ItvLog.d("SingleActivity", "starting login...");

        final int replaceId;
        // With accountIdIfError, the loading screen replaces the top container only when the same
        // account is being logged in again and onTopIfError is set. Logging in another account
        // stops playback and clears retained tracks and AI chat first.
        if(TextUtils.isEmpty(accountIdIfError)) {
            replaceId = R.id.main;
        } else {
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

            if (getSupportFragmentManager().findFragmentByTag("LoadingFragment") == null) {
                beginTransaction(replaceId, LoadingFragment.newInstance(true), "LoadingFragment", false).commit();
            }
        }

        if (credentialsResult != null) {
            session.setProvisionCredentials(credentialsResult);
            session.saveLoginData(loginData);
        }
        session.forgetHome(Promise.Amnesia.FULL);
        waitHome();

        final boolean hadHadPredefinedServer = LoginUtils.hasPredefinedServer(this);

        ItvSession.LoginData possiblyFixedLoginData = loginData;
        // Example: a predefined server stored without a port gets the legacy default port through
        // dataWithLegacyDefaultUrlPort before the login data is resolved.
        if (hadHadPredefinedServer) { // predefined server uses the legacy default url port
            possiblyFixedLoginData = loginData.dataWithLegacyDefaultUrlPort();
        }

        final boolean selected = possiblyFixedLoginData.type == SessionDataManager.UsernameType.ACCOUNT_ID;
        setAccountSelected(selected);
        getLoginPromise().resolve(Promise.forValue(possiblyFixedLoginData));
    }

    /**
     * Without a stored server, the server address screen is shown. Otherwise the API level is
     * probed. From level 9 on, an operator id from resources is required; below 9 login starts at
     * once. An unknown host shows the unreachable error, and any other failure assumes level 4.
     */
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
                        onApiLevelDecided(4/*guess*/);
                    }
                }
            });
        }
    }

    /**
     * Builds login data for an operator and credentials, and uses the legacy port below API level
     * 9. It saves both credentials and login data, then logs in with a logout first that does not
     * show the authentication screen.
     */
    public void login(final String standardBase64Server, final int apiLevelGuess, final String operator, String username, String password) {
        final ItvSession session = ItvSession.getInstance();

        final ItvSession.LoginData loginData = generateLoginData(standardBase64Server, username, password);
        loginData.setOperator(operator);

        final ItvSession.LoginData possiblyFixedLoginData;
        if (apiLevelGuess < 9) { // older servers use the legacy default url port
            possiblyFixedLoginData = loginData.dataWithLegacyDefaultUrlPort();
        } else {
            possiblyFixedLoginData = loginData;
        }

        session.saveLastLoggedCredentials(username, password);
        session.saveLoginData(possiblyFixedLoginData);

        login(possiblyFixedLoginData, null, false, true);
    }

    /**
     * With a stored server this logs in with empty credentials and an UNDEFINED username type;
     * without one it asks for the server first.
     */
    public void anonymousLogin() {
        final String server = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword).
                getString("server_url");
        isAnonymousLogin = true;

        if (TextUtils.isEmpty(server)) {
            serverInputFragment(false);
        } else {
            login(generateLoginData(server, "", "", SessionDataManager.UsernameType.UNDEFINED));
        }
    }

    /**
     * Marks an account as selected before logging in with its id on the saved server, then
     * resolves the account promise with the same item, which the session waits on.
     */
    public void logAnonymousAccount(UserAccountObject item) {
        setAccountSelected(true);
        ItvSession.LoginData loginData = generateLoginData(ItvEdgeManager.makeAddress(
                session.getSavedLoginData().address,
                session.getSavedLoginData().port,
                session.getSavedLoginData().https),
                item.getAccountId(),
                "");
        login(loginData);
        getSelectAccountPromise().resolve(Promise.forValue(item));
    }

    /**
     * For an UNDEFINED login type on a non-M11 server the user is asked what to forget; otherwise
     * preferences and credentials are cleared at once.
     */
    public void logout() {
        if (session.getLoginType() == SessionDataManager.UsernameType.UNDEFINED && !ItvEdgeManager.isM11()) {
            addGuidedStepFragmentInContainer(new ForgetCredentialsFragment());
        } else {
            logout(/*clearLoginPrefs*/true, /*clearCredentials*/true);
        }
    }

    public void logout(boolean clearLoginPrefs, boolean clearCredentials) {
        logout(clearLoginPrefs, clearCredentials, /*showAuthFragment*/true);
    }

    /**
     * Clears application caches, recommendations, recently watched channels and push
     * notifications, and shuts down the session. Stored login preferences and credentials are
     * removed only when asked. The intent playable and lineup are dropped and the view models
     * cleared, then login starts again, with or without the authentication screen.
     */
    public void logout(boolean clearLoginPrefs, boolean clearCredentials, boolean showAuthFragment) {

        ItvLog.d("SingleActivity", "logout() shouldClearLoginPrefs="+clearLoginPrefs+", shouldClearCredentials="+clearCredentials+", showLoginFragment=" + showAuthFragment, new RuntimeException("logout()"));

        AndroidTvApp.getInstance().clear();

        getAnalyticsListener().onLogout();
        RecommendationService.cleanUpRecommendations(this);

        final ItvSession session = ItvSession.getInstance();
        session.getImageManager().purgeCache();
        EpgDataManager epg = session.getEpg();

        if (epg != null) {
           epg.getRecentlyWatchedChannelManager().logout();
        }

        if (clearLoginPrefs) {
            session.logout();
            clearCredentials(true);
            if (clearCredentials) {
                session.clearLastLoggedCredentials();
            }
        }
        LoginUtils.setLastLoggedAccountId(getLoginPreferences(), null);
        session.shutdown();
        LoginUtils.setLoggedIn(getLoginPreferences(), false);

        PushNotifications.logout();

        AndroidTvApp.cancelLockParentalCheck();
        removeIntentPlayable();
        setChannelLineup(null);
        getViewModelStore().clear();
        initiateLogin(showAuthFragment);
    }

    private void afterReturningFromAccountsListOnTop() {
        refreshHome();
        if (hasPlayback()) {
            onParentalCheck( getCurrentPlayback() );
        }
    }

    /**
     * Closes the chooser opened over home. applyChoice returns to home first; in both cases home
     * is refreshed and the current playable checked against the new profile's parental settings.
     */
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

    /**
     * An open chooser is reused: given a user id it deletes that user, otherwise it refreshes. A
     * new chooser goes into the top container under the back-stack name "accountsListOnTop", which
     * removeAccountChooserOnTop pops.
     */
    public void showAccountChooserOnTop(String userId){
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
        props.putBoolean("skipAutologinOnStart", true);

        props.putString("userIdToBeDeleted", userId);

        AccountListFragment accountListFragment = new AccountListFragment();
        accountListFragment.setArguments(props);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.top_fragment_container, accountListFragment, "AccountListFragment");
        transaction.addToBackStack("accountsListOnTop");
        transaction.commit();
    }

    public void removeAccountChooserOnTop(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStackImmediate throws an IllegalStateException once state has been saved, so the
        // pop is skipped then.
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

    /**
     * Unsubscribes push notifications and waits for the home promise again. With showAuthFragment
     * it chooses a login screen; without it, it stops playback, forgets the account selection and
     * pops the anonymous and assisted login screens.
     */
    public void initiateLogin(boolean showAuthFragment) {
        PushNotifications.unsubscribe();

        waitHome();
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
        // Pops back-stack entries one at a time until the root container holds no fragment or
        // nothing is left to pop.
        while (fragmentManager.findFragmentById(R.id.activity_main_view) != null) {
            if (!fragmentManager.popBackStackImmediate()) {
                break;
            }
        }
    }
    public void addGuidedStepFragmentInContainer(GuidedStepSupportFragment guidedStepFragment) {
        GuidedStepSupportFragment.add(getSupportFragmentManager(), guidedStepFragment, R.id.activity_main_view);
    }

    /**
     * Shows an error over everything in R.id.activity_main_view. A zero title id leaves the title
     * null. An earlier error fragment is popped first, so only one stays on the back stack.
     */
    public void showErrorFragmentInContainer(int titleResId, int descriptionResId,
                                             int drawableResId,
                                             boolean singleOption, ErrorFragment.Callbacks callbacks) {
        String sTitle = null;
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
        ErrorFragment fr = ErrorFragment.newInstance(null, title, null, false, 0, null, true, true);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(targetWindowId, fr)
                .addToBackStack("ErrorFragment")
                .commit();
    }

    /**
     * Created lazily and kept in a static field, so ItvSession and later instances of the activity
     * share the same promise.
     */
    private Promise<ItvSession.LoginData> getLoginPromise() {
        if (mLoginPromise == null) {
            mLoginPromise = Promise.forLater();
            mLoginPromise.setTag("SingleActivity.mLoginPromise");
        }
        return mLoginPromise;
    }

    @Override
    public Promise<ItvSession.LoginData> promiseLoginData(ItvSession session) {
        return getLoginPromise();
    }

    /**
     * With several candidate accounts the login result is forgotten, and unless an account is
     * already chosen the anonymous screens are popped and the profile chooser shown. The account
     * promise is returned in every case.
     */
    @Override
    public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData loginData, List<? extends UserAccountObject> probableAccounts) {
        if (probableAccounts != null && probableAccounts.size() > 0) {
            getLoginPromise().forgetResult(Promise.Amnesia.FULL);
            if (!mAccountSelected) {
                popAnonymousFragments();
                selectLoginFragment(0, null, true, false);
            }
        }
        return getSelectAccountPromise();
    }

    public Promise<UserAccountObject> getSelectAccountPromise() {
        if (mSelectAccountPromise == null) {
            mSelectAccountPromise = Promise.forLater();
            mSelectAccountPromise.setTag("SingleActivity.mSelectAccountPromise");
        }
        return mSelectAccountPromise;
    }

    public void finishGuidedStepFragments() {
        GuidedStepSupportFragment guidedStepSupportFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
        if (guidedStepSupportFragment != null) {
            guidedStepSupportFragment.finishGuidedStepSupportFragments();
        }
    }

    public void selectLoginFragment(int messageId, String serialNumber) {
        selectLoginFragment(messageId, serialNumber, false, isShowSwitchUsersScreenOnResumeEnabled());
    }

    /**
     * Chooses the login screen. It returns when the username screen or a populated account list is
     * already shown, and restarts the activity when home exists. With stored accounts and a saved
     * server it shows the chooser, or logs in the first account for an anonymous session. Without
     * them, it shows no-internet, an error, anonymous, assisted, Cognito or the username screen,
     * or managed login, depending on device type, MAC login state and configuration.
     */
    private void selectLoginFragment(int messageId, String serialNumber, boolean toSwitchProfile, boolean canUseAccountsData) {
        boolean isNeedToShowError = false;
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main);
        ItvLog.d("SingleActivity", "selectLoginFragment() mainFragment is: " + mainFragment);
        List<UserAccountObject> accounts = session.getUsers().getAccounts();
        boolean isHavingAccountList = accounts != null && accounts.size() > 0;
        if (mainFragment instanceof UsernameFragment) {
            ItvLog.d("SingleActivity", "selectLoginFragment()UsernameFragment already shown");
            return;
        } else if (mainFragment instanceof AccountListFragment) {
            ItvLog.d("SingleActivity", "selectLoginFragment() AccountListFragment already shown");
            if (isHavingAccountList) {
                ((AccountListFragment) mainFragment).refresh();
                return;
            }
        } else if (getHomeFragment() != null) {
            restartActivity(messageId);
            return;
        }

        if (playbackFragment != null) {
            playbackFragment.stopPlayback();
        }
        ItvLog.d("SingleActivity", "selectLoginFragment, isLoginWithMacForOtt=" + isLoginWithMacForOtt);
        if (messageId != 0) {
            isNeedToShowError = true;
        }

        SessionDataManager.UsernameType loginType = ItvSession.getInstance().getLoginType();

        //if user canceled selecting account, clean it
        getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);

        final ItvSession.LoginData loginData = session.getSavedLoginData();
        final SessionDataManager sessionDataManager = session.getSessionData();

        if (isHavingAccountList && loginData != null && !TextUtils.isEmpty(loginData.address)) {
            if (sessionDataManager != null && sessionDataManager.isAnonymousLogin()) {
                logAnonymousAccount(accounts.get(0));
            } else {
                showChooserAuthFragment(toSwitchProfile, canUseAccountsData);
                if (isNeedToShowError) {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (!SharedUtils.isConnectedToInternet(this)) {
                showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.PROFILE_SELECTION, loginType.getValue());
            } else {
                if (isNeedToShowError) {
                    // With an error message, non-managed devices without a pending MAC login,
                    // non-Cognito sessions and no assisted login show the username screen carrying
                    // the error; all other cases get the error page.
                    if (!mManagedDevices && (!isLoginWithMacForOtt || session.isLoginWithMacForOttFailed()) && loginType != SessionDataManager.UsernameType.COGNITO && !enableAssistedLogin) {
                        ItvLog.d("SingleActivity", "selectLoginFragment() showLoginFragment(error)");
                        showLoginFragment(messageId, serialNumber, false, false);
                    } else {
                        ItvLog.d("SingleActivity", "selectLoginFragment() showErrorFragment()");
                        showErrorFragment(messageId, serialNumber, loginType); // show error page
                    }
                } else {
                    if (!mManagedDevices && (!isLoginWithMacForOtt || session.isLoginWithMacForOttFailed())) {
                        if (!TextUtils.isEmpty(anonymousToken)) {
                            if (skipAnonymousLogin) {
                                showAnonymousLoginFragment(R.id.main);
                            } else {
                                anonymousLogin(); // run anonymous logic
                            }
                        } else if (!TextUtils.isEmpty(getString(R.string.register_url))) {
                            showAnonymousLoginFragment(R.id.main);
                        } else if (enableAssistedLogin){
                            showAssistedLoginLaunchFragment(serialNumber,R.id.main);
                        } else if (loginType == SessionDataManager.UsernameType.COGNITO) {
                            showCognitoFragment(getString(R.string.login_cognito_url));
                        } else {
                            ItvLog.d("SingleActivity", "selectLoginFragment() showLoginFragment()");
                            showLoginFragment(messageId, serialNumber, false, false); // show login page
                        }
                    } else {
                        ItvLog.d("SingleActivity", "selectLoginFragment() managedLogin()");
                        managedLogin(); // run managed logic
                    }
                }
            }
        }
    }

    /**
     * Resets both promises and subscribes loginCallback to a fresh home promise. Unsubscribing
     * first avoids a second subscription. Only failures are forgotten, so a home already fulfilled
     * is delivered again. A recently watched fragment left without home is removed.
     */
    private void waitHome() {
        //if user canceled selecting account, clean it
        getLoginPromise().forgetResult(Promise.Amnesia.FULL);

        session.home().unsubscribe(loginCallback);
        if (getHomeFragment() == null && recentlyWatchedFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(recentlyWatchedFragment)
                    .commit();
            recentlyWatchedFragment = null;
        }
        session.forgetHome(Promise.Amnesia.FAILURES_ONLY);
        hope(session.home()).subscribe(loginCallback);
    }

    public boolean isForceAppUpdateError(int backOfficeErrorId) {
        return EdgeCommError.isUpdateRequiredError(backOfficeErrorId);
    }

    /**
     * The update link comes from the exception. When isFireTV() holds and there is no link, a
     * store message without a URL is shown instead.
     */
    public void showUpdateScreen(Exception e) {
        loginRestrictedUpdateUrl = EdgeCommError.getAdditionalInfo(e);
        ItvLog.i("SingleActivity", "showUpdateScreen(), cause=" + e + ", loginRestrictedUpdateUrl=" + loginRestrictedUpdateUrl);

        if ((isFireTV()) && TextUtils.isEmpty(loginRestrictedUpdateUrl)) {
            showUpdateFragment(getString(R.string.update_needed), getString(
                    R.string.update_application_visit_store_msg), null);
        } else {
            showUpdateFragment(loginRestrictedUpdateUrl);
        }
    }

    /**
     * Removes the update fragment and selects the login screen again.
     */
    public void closeUpdateScreen() {
        removeFragmentByTag("UpdateFragment");
        selectLoginFragment(0, null, false, true);
    }

    private void removeFragmentByTag(String fragmentTag) {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment f = fm.findFragmentByTag(fragmentTag);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }
    }

    /**
     * Removes previously presented loading fragment.
     */
    private void hideLoadingFragment() {
        removeFragmentByTag("LoadingFragment");
    }

    private boolean isFireTV() {
        return ItvLog.IS_FIRE_TV;
    }

    /**
     * Unsubscribes the callback from the previous ThinkStuff configuration promise.
     */
    private void unsubscribeOldThinkStuffConfigurationPromise() {
        if (thinkStuffConfigurationPromise != null) {
            thinkStuffConfigurationPromise.unsubscribe(thinkStuffConfigurationPromiseCallback);
        }
    }

    /**
     * Shows the newest cached push notification at most once per pending request. It needs
     * notifications initialised, home shown, the notification activity not already counted as
     * shown, and a login. Both callbacks clear the pending promise so a later call can try again.
     */
    public void showPushNotificationIfNeeded() {
        if (!PushNotifications.isInitialized()) {
            return;
        }

        if (getHomeFragment() == null) {
            return; // Notifications can be shown only over home page
        }

        if (AndroidTvApp.getInstance().isPushNotificationActivityConsideredAsShown()) {
            return;
        }

        if (mLatestNotificationPromise != null) {
            return; // Already trying to show notification
        }

        if (managers == null) {
            return;
        }

        mLatestNotificationPromise = managers.itvSession.makePromise("loadLatestNotification", () -> {
            PushNotificationPayload payload = PushNotificationsCache.getInstance().loadLatestNotification();
            return Promise.forValue(payload);
        });

        mLatestNotificationPromise
                .subscribe(new Promise.UICallback<PushNotificationPayload>(this) {
                    @Override
                    protected void onArrival(PushNotificationPayload value) {
                        mLatestNotificationPromise = null; // To allow new requests know that last one was finished
                        if (value != null) {
                            NotificationConfig.showNotification(SingleActivity.this, value);
                        }
                    }

                    @Override
                    protected void onError(Exception cause) {
                        mLatestNotificationPromise = null; // To allow to request again
                        ItvLog.w("SingleActivity", "Failed to laod latest push notification", cause);
                    }
                });
    }

    /**
     * Records the user as the last logged in and refreshes the cached account list when accounts
     * are available.
     */
    protected void saveLogin(UserAccountObject userAccount, ItvSession.LoginData loginData) {
        UsersDataManager session = this.session.getUsers();
        LoginUtils.updateLastLoggedUser(
                getLoginPreferences(),
                session,
                userAccount,
                loginData,
                saveEachPassword);
        if (session.areAccountsAvailable()) {
            users = new ArrayList<>(session.getAccounts());
        }
    }

    protected void clearCredentials(boolean clearLoginFragments) {
        users = null;
        LoginUtils.clearLogin(this.session, clearLoginFragments, getLoginPreferences());
    }

    protected SharedPreferences getLoginPreferences() {
        return getLoginPreferences(this);
    }

    /**
     * Login preferences live in a private file named after this class, shared by the static and
     * instance helpers.
     */
    public static SharedPreferences getLoginPreferences(Context context) {
        return context.getSharedPreferences(SingleActivity.class.getName(), Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        return LoginUtils.getLoggedIn(getLoginPreferences(context));
    }

    public void setAccountSelected(boolean accountSelected) {
        mAccountSelected = accountSelected;
    }

    /**
     * Created once and cached; mManagedDevices picks the set-top-box or stationary device type.
     */
    private ItvScreenDevice getCurrentScreenDevice() {
        if (screenDevice != null) {
            return screenDevice;
        }
        screenDevice = mManagedDevices ? new ItvAndroidStbDevice() : new ItvAndroidStationaryDevice();
        return screenDevice;
    }

    @Override
    public <T, P extends Promise<T>> P hope(P pendingPromise) {
        return hopes.hold(pendingPromise);
    }

    /**
     * Maps the migration error to the profile-load message, and clears stored credentials for
     * errors that require it. A first anonymous attempt shows the anonymous error screen;
     * otherwise selectLoginFragment receives the error and the device id formatted from
     * serialNumber.
     */
    public void showError(int error, String serialNumber) {
        if (error == R.string.migrating_error_message) {
            error = R.string.profiles_msg_er_user_load;
        }
        if (EdgeCommError.isErrorRequiringClearCredentials(error)) {
            // Delete local storage, force the user to re-authenticate
            clearCredentials(error != R.string.email_login_required);
        }

        String text = null;
        if (serialNumber != null) {
            text = LoginUtils.getFormattedDeviceId(this, serialNumber);
        }
        setAccountSelected(false);
        if (isAnonymousLogin && !skipAnonymousLogin) {
            isAnonymousLogin = false;
            showAnonymousErrorFragment(text);
        } else {
            skipAnonymousLogin = true;
            selectLoginFragment(error, text, false, true);
        }
    }

    @Override
    public void presentDetails(CommonInfo info, View sharedView) {
        presentDetails(this, info, -1, false);
    }

    @Override
    public void presentDetails(Stripe stripe, View sharedView, String navigationId) {
        seeAllClickProcess(stripe, navigationId);
    }

    /**
     * Handles "See All" by button target type: -1 is ignored, 3 resolves a page, 5 opens the EPG,
     * 6 opens an app, and anything else opens the filter grid or the apps menu.
     */
    public void seeAllClickProcess(final Stripe stripe, final String navigationId) {
        ItvLog.d("SingleActivity", "seeAllClickProcess() stripe=" + stripe + ", stripe.category=" + stripe.category + ", target=" + stripe.button.targetType + ", stripe.button.targetObjectId=" + stripe.button.targetObjectId);
        switch (stripe.button.targetType) {
            case -1:
                break;
            case 3:
                // The page promise and the deduced target are resolved together. The deduced type
                // then decides: stripes recurse, pages select a home header, 5 opens the EPG, 6
                // launches the app, and 8 and 9 act on the stripe's first item.
                managers.configManager.promisePage(stripe.button.targetObjectId)
                        .alsoPromise(StripeButton.deduceTargetObject(stripe))
                        .subscribe(new Promise.UICallback<StripeButton.DeducedTarget>(this) {
                            @Override
                            protected void onArrival(StripeButton.DeducedTarget targetResolved) {
                                int targetType = targetResolved.targetType;
                                Object targetObject = targetResolved.targetObject;
                                ItvLog.d("SingleActivity", "seeAllClickProcess() onArrival deduced targetType=" + targetType + ", targetObject=" + targetObject);

                                switch (targetType) {
                                    case 1:
                                    case 7:
                                        seeAllClickProcess((Stripe) targetObject, "");
                                        break;
                                    case 3:
                                        if (!isMainViewToFront())
                                            closeSecondaryViewsAndShowMain();
                                        getHomeFragment().selectHeaderByPageId(stripe, "");
                                        break;

                                    case 5:
                                        getHomeFragment().selectEPG();
                                        break;

                                    case 6:
                                        openApp(SingleActivity.this, (AppLibraryItem) targetObject);
                                        break;

                                    case 8:
                                    // Both take the first item of the stripe's first page. An app
                                    // item launches; otherwise type 8 shows details and type 9
                                    // plays, using the stripe as the channel list for TV programs.
                                    case 9:
                                        ItvLog.d("SingleActivity", "%s pair: %s", targetType, targetResolved);
                                        ((Stripe) targetObject)
                                                .getPagingPromise()
                                                .then(lst -> (CommonInfo) lst.get(0))
                                                .subscribe(new Promise.UICallback<CommonInfo>(SingleActivity.this) {
                                                    @Override
                                                    protected void onArrival(CommonInfo info) {
                                                        if (info instanceof AppLibraryItem) {
                                                            openApp(SingleActivity.this, (AppLibraryItem) info);
                                                        } else if (targetType == 8) {
                                                            SingleActivity.this.presentDetails(info, null);
                                                        } else {
                                                            if (info instanceof TvProgram) {
                                                                setChannelListStripe(stripe);
                                                                startPlayback(SingleActivity.this, info, 0, PlayMode.LIVE);
                                                            } else {
                                                                TvUtils.playContent(SingleActivity.this, info);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    protected void onError(Exception cause) {
                                                        ItvLog.w("SingleActivity", "NAVIGATE_CONTENT failed", cause);
                                                    }
                                                });
                                        break;

                                    default:
                                        ItvLog.w("SingleActivity", "Ignore click on 'See All' for stripe: " + stripe.getTitle());
                                        break;
                                }
                            }

                            @Override
                            protected void onError(Exception cause) {
                                ItvLog.w("SingleActivity", "Failed click on 'See All' for stripe: " + stripe.getTitle(), cause);
                            }
                        });
                break;
            case 5:
                if (!isMainViewToFront())
                    closeSecondaryViewsAndShowMain();
                getHomeFragment().selectEPG();
                break;
            case 6:
                openApp(stripe.button.targetObjectId);
                break;
            default:
                if (APPLICATION_STRIPE_SHOW_ALL_OPENS_APPS && stripe.contentType == Stripe.ContentType.APPLICATION) {
                    TvUtils.openAppsMenu(this);
                } else {
                    presentGOPFragment(stripe, getDetailsType(stripe.category, false), navigationId);
                }
                break;
        }
    }

    /**
     * Pops all fragments above {@link HomeFragment}.
     */
    private void closeSecondaryViewsAndShowMain() {
        FragmentManager fm = getSupportFragmentManager();
        // pop until nothing is left in the secondary container or the back stack is empty
        while (fm.findFragmentById(R.id.secondary) != null) {
            if (!fm.popBackStackImmediate()) {
                break;
            }
        }
        showNavigation();
    }

    /**
     * Starts the app with a link that carries the app-stripe launch event.
     */
    public static void openApp(Context context, AppLibraryItem launchItem) {
        TvUtils.startApplication(context, AppLibraryItem.constructLinkWithParams(
                launchItem,
                AppLibraryItem.findEventByAppItem(AppLibraryItem.AppEvents.Source.AppStripe, launchItem)));
    }

    /**
     * Loads the app list and launches the first item with a matching id; with no match nothing
     * happens.
     */
    private void openApp(String appId) {
        managers.sessionData.getAppListPromise().subscribe(new Promise.UICallback<List<CommonInfo>>(this) {
            @Override
            protected void onArrival(List<CommonInfo> value) {
                for (AppLibraryItem item : (List<AppLibraryItem>) (List) value)
                    if (item.getId().equals(appId)) {
                        openApp(SingleActivity.this, item);
                        break;
                    }
            }

            @Override
            protected void onError(Exception cause) {
                ItvLog.e("SingleActivity", "Can't open app '" + appId + "'", cause);
            }
        });
    }

    public boolean isShowingAiOnboarding() {
        return aiOnboardingHelper.isShowingAiOnboarding();
    }

    /**
     * Only a single recording has a parent: its season. Every other type returns null.
     */
    private static CommonInfo getParentModel(CommonInfo info) {
        if (info instanceof SingleRecording) {
            return ((SingleRecording) info).getParentSeason();
        }
        return null;
    }

    /**
     * Writes the extras that onNewIntent reads to open details in a new instance.
     */
    public static void setIntentExtras(Intent destination, CommonInfo info, String fragmentTag, int notificationId) {
        destination.putExtra("movie_details", info);
        destination.putExtra("SingleActivity.details_type", fragmentTag);
        destination.putExtra("NotificationId", notificationId);
        destination.putExtra("EXTRA_IS_TV_OBJECT", info.getType().isTVObject());
        destination.putExtra("movie_parent", getParentModel(info));
    }

    /**
     * True when the stripe's category root is searchable; such stripes never replace the channel
     * lineup.
     */
    private static boolean isSearchableStripe(Stripe stripe) {
        return stripe != null && stripe.category.getRoot() != null && stripe.category.getRoot().isSearchable();
    }

    /**
     * Without a URL nothing happens. Otherwise in-app PiP is disabled and playback stopped before
     * the Watch With Me screen opens.
     */
    public void requestWatchWithMe(WwmInfo info) {
        WwmHelper.setWwmInfo(info);
        String wwmUrl = WwmHelper.createUrl();
        if (!TextUtils.isEmpty(wwmUrl)) {
            disableInappPip(true);
            playbackFragment.stopPlayback(false, new ExtraStopPlaybackParams(2));
            presentFragment(WatchWithMeFragment.newInstance(wwmUrl), "WatchWithMeFragment");
        }
    }

    public static void presentDetails(Activity fromActivity, CommonInfo info, int notificationId, boolean isLiveProgram) {
        presentDetails(fromActivity, info, notificationId, getDetailsType(info, isLiveProgram));
    }

    public boolean isParentallyLocked(CommonInfo info) {
        // Restricted content (any, for a null info) while the parental manager's lock is on.
        return (info == null || info.isRestricted()) && this.managers.parental.isLocked();
    }

    /**
     * Returns the info at once when no lock applies. Otherwise an unlock screen is posted on the
     * playback view and its unlock promise returned; if one is already shown, that screen's
     * promise is reused.
     */
    public Promise<CommonInfo> unlockParental(CommonInfo info) {
        if (!isParentallyLocked(info)) {
            return Promise.forValue(info);
        }
        if (!isFragmentWithTagShown("UnlockParentalFragment")) {
            ParentalFragment fragment = ParentalFragment.newInstance(info);
            this.playbackFragment.getView().post(() -> presentFragment(fragment, "UnlockParentalFragment"));
            return fragment.getUnlockPromise();
        }
        return ((ParentalFragment) this.getSupportFragmentManager().findFragmentByTag("UnlockParentalFragment")).getUnlockPromise();
    }

    //checks if the currently presented information detail is already for the same content as the given param
    private boolean isDisplayingSameContent(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        Fragment currentDetailScreen = getSupportFragmentManager().findFragmentById(R.id.secondary);
        if (currentDetailScreen instanceof VideoDetailsFragment) {
            return ((VideoDetailsFragment) currentDetailScreen).isDisplayingSameContent(uri);
        }
        return false;
    }

    /**
     * A null video does nothing, and a null tag is derived from the type. Inside this activity
     * details open after a parental unlock; when the same details are already shown only the
     * secondary view returns, with the fullscreen count reduced so Back still reaches playback.
     * Outside it a new intent starts this activity.
     */
    public static void presentDetails(Activity fromActivity, final CommonInfo video, final int notificationId, String fragmentTag) {
        if (video == null) {
            return;
        }
        if (fragmentTag == null) {
            fragmentTag = getDetailsType(video, false);
        }
        if (fromActivity instanceof SingleActivity) {
            final SingleActivity singleActivity = (SingleActivity) fromActivity;
            final String finalDetailsType = fragmentTag;
            singleActivity.hope(singleActivity.unlockParental(video))
                    .subscribe(new Promise.UICallback<CommonInfo>(fromActivity) {
                        @Override
                        protected void onArrival(CommonInfo value) {
                            // the same details are already presented, so only bring them back to view
                            if ("VideoDetailsFragment".equals(finalDetailsType) && singleActivity.isDisplayingSameContent(video.getContentId())) {
                                singleActivity.showSecondaryView();
                                if (singleActivity.goBackToFullscreen) {
                                    singleActivity.setFullscreenBackStackEntryCount(singleActivity.fullscreenBackStackEntryCount - 1);
                                }
                            } else {
                                singleActivity.presentDetailsFragment(video, finalDetailsType);
                            }
                        }

                        @Override
                        protected void onError(Exception e) {
                            // nothing to do, just ignore
                        }
                    });
        } else {
            Intent presentIntent = new Intent(fromActivity, SingleActivity.class);
            setIntentExtras(presentIntent, video, fragmentTag, notificationId);
            fromActivity.startActivity(presentIntent);
        }
    }

    /**
     * Maps the type to a screen tag. Example: a VOD asset with a series URI gives
     * "VodSeriesFragment", or "VideoDetailsFragment" when isLiveProgram is set; a season recording
     * gives "LiveSeasonsFragment", and unknown types give "VideoDetailsFragment".
     */
    private static String getDetailsType(CommonInfo info, boolean isLiveProgram) {
        String detailsType = null;
        if (info instanceof ItvVodSeriesObject || (info instanceof VodAsset && !TextUtils.isEmpty(((VodAsset) info).getSeriesUri()))) {
            detailsType = isLiveProgram ? "VideoDetailsFragment" : "VodSeriesFragment";
        } else if (info instanceof ItvTvSeasonItemObject || info instanceof SeasonRecording) {
            detailsType = isLiveProgram ? "VideoDetailsFragment" : "LiveSeasonsFragment";
        } else if (info instanceof ItvParentObject) {
            detailsType = "VodFiltersFragment";
        } else if (info instanceof ItvSmartHighlightObject) {
            detailsType = "SmartHighlightHome";
        }
        return detailsType == null ? "VideoDetailsFragment" : detailsType;
    }

    public void presentSearch(String query, String searchFilters) {
        presentSearch(query, null, searchFilters);
    }

    /**
     * The query type is optional; the filters string is passed on unchanged, null included.
     */
    public void presentSearch(String query, ItvObjectType type, String searchFilters) {
        Bundle args = new Bundle();
        args.putString("query", query);
        if (type != null) {
            args.putString("query_type", type.name());
        }
        args.putString("search_filters", searchFilters);
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setArguments(args);
        presentFragment(searchFragment, "SearchFragment");
    }

    /**
     * Returns the first visible fragment in manager order, or null.
     */
    public Fragment getVisibleFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    return fragment;
                }
            }
        }
        return null;
    }

    /**
     * The smart-highlight tag is handled through showSmartHighlightFragment, so the prepared
     * arguments are not used for it. All other tags build a fragment with arguments and open it in
     * the secondary container.
     */
    private void presentDetailsFragment(CommonInfo info, String tag) {
        Fragment fragment = null;
        boolean isLiveInfoType = info.getType().isTVObject();
        Bundle args = VideoDetailsFragment.makeArguments(info, getParentModel(info), isLiveInfoType);
        switch (tag) {
            case "LiveSeasonsFragment":
                    fragment = new LiveSeasonsFragment();
                    break;
            case "VodSeriesFragment":
                    fragment = new VodSeriesFragment();
                    break;
            case "SmartHighlightHome":
                showSmartHighlightFragment(info);
                break;
            case "VideoDetailsFragment":
            default:
                fragment = new VideoDetailsFragment();
                break;
        }
        if (fragment != null) {
            fragment.setArguments(args);
            presentFragment(fragment, tag);
        }
    }

    private void presentGOPFragment(Stripe stripe, String tag, String searchFilters) {
        if (stripe != null) {
            presentFragment(VodFiltersFragment.newInstance(stripe, searchFilters), tag);
        }
    }

    public void presentFragment(Fragment fragment, String tag) {
        presentFragment(fragment, tag, true);
    }

    public void presentFragmentNoBackstack(Fragment fragment, String tag) {
        presentFragment(fragment, tag, false);
    }

    /**
     * Replaces the secondary container, optionally adding the tag to the back stack, then shows
     * child 1. The flag set around it keeps the back-stack listener from switching views during
     * the commit.
     */
    public void presentFragment(Fragment fragment, String tag, boolean addToBackstack) {
        FragmentManager fm = getSupportFragmentManager();
        this.mIsPresentingFragment = true;
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.secondary, fragment, tag);
        if (addToBackstack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        showSecondaryView();
        this.mIsPresentingFragment = false;
    }

    public void stopPlayback() {
        playbackFragment.stopPlayback();
    }

    public void clearRetainedTracks() {
        TrackSelectionHelper.clearRetainedTracks();
    }

    private void clearAIContent() {
        if (managers != null && managers.aiChatManager != null) {
            if (aiCompanionFragment != null) {
                aiCompanionFragment.clearChat();
            }
            managers.aiChatManager.clearData(true);
        }
    }

    /**
     * bingeMovieUri is set after startPlayback, because the static startPlayback resets it to null
     * for any playback started through this activity.
     */
    public void startPlaybackFromBinge(CommonInfo info, int targetBookmark, PlayMode playMode) {
        startPlayback(this, info, targetBookmark, playMode, false, -1, false, null, PlaybackOrigin.FROM_BINGE);
        bingeMovieUri = info.getUri();
        ItvLog.d("SingleActivity", "startPlaybackFromBinge() uri: " + bingeMovieUri);
    }

    public static void startPlayback(Context context, CommonInfo info, int targetBookmark, PlayMode playMode) {
        startPlayback(context, info, targetBookmark, playMode, false, -1, false, null);
    }

    public static void startPlayback(Context context, CommonInfo info, int targetBookmark, PlayMode playMode, PlaybackOrigin playbackOrigin) {
        startPlayback(context, info, targetBookmark, playMode, false, -1, false, null, playbackOrigin);
    }

    public static void startPlayback(Context context, CommonInfo info, int targetBookmark, PlayMode playMode, boolean canPurchase, int notificationId, boolean autoPlay, ExtraStartPlaybackParams extraStartPlaybackParams) {
        startPlayback(context, info, targetBookmark, playMode, canPurchase, notificationId, autoPlay, extraStartPlaybackParams, null);
    }

    /**
     * Anonymous sessions get the login prompt instead of playback. Inside this activity the new
     * intent keeps the current data and flags and goes straight to onNewIntent. From a context
     * that is not an activity, FLAG_ACTIVITY_NEW_TASK is added, which Android requires for
     * starting an activity there.
     */
    public static void startPlayback(Context context, CommonInfo info, int targetBookmark, PlayMode playMode, boolean canPurchase, int notificationId, boolean autoPlay, ExtraStartPlaybackParams extraStartPlaybackParams, PlaybackOrigin playbackOrigin) {
        ItvSession itvSession = ItvSession.getInstance();
        if (itvSession.getSessionData() != null && itvSession.getSessionData().isAnonymousLogin() && context instanceof SingleActivity) {
            ((SingleActivity) context).showAnonymousLoginFragment(android.R.id.content);
            return;
        }
        final Intent intent = new Intent(context, SingleActivity.class);
        setPlayback("startPlayback()", intent, info, targetBookmark, playMode.name(), extraStartPlaybackParams, canPurchase, notificationId, autoPlay, playbackOrigin);

        if (context instanceof SingleActivity) {
            final SingleActivity singleActivity = (SingleActivity) context;
            singleActivity.bingeMovieUri = null;
            Intent launchIntent = singleActivity.getIntent();
            if (launchIntent != null) {
                intent.setData(launchIntent.getData());
                intent.setFlags(launchIntent.getFlags());
            }
            singleActivity.onNewIntent(intent);
        } else {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * A release request restarts the activity and resyncs the session immediately.
     */
    @Override
    public void release() {
        resyncImmediate();
    }

    /**
     * Stores the migrated account as the last logged user, logs out without clearing stored data,
     * keeps the logged-in flag if it was set, then shows the login flow again.
     */
    @Override
    public void migrationRelease() {
        boolean wasLoggedIn = isLoggedIn(this);

        if (managers != null) {
            ItvLog.d("SingleActivity", "migrationRelease, new migrated accountId=" + managers.sessionData.getAccountId());
            UserAccountObject account = managers.itvSession.getUsers().getCurrentAccount(managers.sessionData.getAccountId());
            if (account != null) {
                ItvLog.d("SingleActivity", "migrationRelease, will call updateLastLoggedUser for, " + account);
                LoginUtils.updateLastLoggedUser(getLoginPreferences(), managers.users, account, null, saveEachPassword);
            }
        }

        logout(false, false, false);
        if (wasLoggedIn) {
            LoginUtils.setLoggedIn(getLoginPreferences(), true);
        }
        initiateLogin(true);
    }


    /**
     * Waits for the home promise and ignores the request when the session has no playback feature;
     * otherwise it requests playback and updates the info fragment.
     */
    private void startPlayback(final boolean isSpecialPlayback, final boolean clientHelpedResumeSelect) {
        ItvLog.d("SingleActivity", "startPlayback()");
        hope(session.home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder value) {
                if (value.sessionData.hasPlayback()) {
                    onPlaybackRequested(clientHelpedResumeSelect);
                    fullScreenInfoFragment.updatePlayable(isSpecialPlayback);
                } else {
                    ItvLog.d("SingleActivity", "Playback feature disabled! Ignoring playback request!");
                }
            }

            @Override
            protected void onError(Exception error) {
                // nothing to do
            }
        });
    }

    public boolean hasPlayback() {
        return playbackFragment.isActive();
    }

    public AdsPlayerController getAdsPlayerController() {
        return adsPlayerController;
    }

    /**
     * Shows playback, replaces any previous ad controller and plays the ad. When the ad finishes,
     * the remembered child returns unless the ad was discarded. The ad statistics are read before
     * destroyAdsPlayerController, which nulls the controller, and the icon is updated again after
     * 250 ms.
     */
    public Promise<AdsPlayerControllerBase.AdsFinishStatus> requestAndPlayAd(String url, final AdsPlayerControllerBase.Listener onAdsFinished) {
        final int whichChild = viewSwitcher.getDisplayedChild();

        bringPlaybackToFront();
        destroyAdsPlayerController(false);
        lastPlayedAdStats = null;
        adsPlayerController = AdsPlayerController.create(adContainer, playbackFragment.getPlayer());
        fullScreenInfoFragment.updateNotLiveTvIconVisibility();
        if (overlayInfoView != null) {
            overlayInfoView.post(fullScreenInfoFragment::forceHideScheduleInfoIfPresented);
        }

        AdsHelper.setPlaying(true);

        return adsPlayerController.requestAndPlayAd(url, new AdsPlayerControllerBase.Listener() {
            @Override
            public void onAdsFinished(AdsPlayerControllerBase.AdsFinishStatus status) {
                ItvLog.d("SingleActivity", "AdsPlayer finished (status: %s) (listener: %s)", status, onAdsFinished);

                AdsHelper.setPlaying(false);
                if (status != AdsPlayerControllerBase.AdsFinishStatus.DISCARDED) {
                    setDisplayedChild(whichChild);
                }
                if (onAdsFinished != null) {
                    lastPlayedAdStats = Triple.of(adsPlayerController.getSavedPosition(), adsPlayerController.getDuration(), adsPlayerController.getSkipPosition());
                    onAdsFinished.onAdsFinished(status);
                }
                destroyAdsPlayerController(false);
                viewSwitcher.postDelayed(() -> fullScreenInfoFragment.updateNotLiveTvIconVisibility(), 250);
            }

            @Override
            public void onAdsFocusRequested() {
                if (isPlaybackToFront() && adsPlayerController != null) {
                    adsPlayerController.focusAd();
                }
            }
        });
    }

    /**
     * Switches to child 2 if needed. The AI companion then opens automatically while
     * forceAiOnFullscreen holds, the AI manager is ready and no trickplay tooltip is due.
     */
    public void bringPlaybackToFront() {
        ItvLog.d("SingleActivity", "bringPlaybackToFront() isAutoPlay: " + isAutoPlay());
        if (!isPlaybackToFront()) {
            setDisplayedChild(2);
        }
        if (forceAiOnFullscreen() && managers.aiChatManager != null && managers.aiChatManager.isAiManagerInitialized() && !playbackFragment.shouldShowAiTrickplayTooltip()) {
            showAiCompanionFragment(false, false, "Automatic");
        }
    }

    /**
     * Colours the containers, with translucent backgrounds when playback runs behind and a clear
     * secondary container for details. It hides the AI companion, then shows child 0 when the
     * secondary container is empty, or child 1 otherwise.
     */
    public void showNavigation() {
        if (isDetailsInfoShown()) {
            secondaryContainer.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mainContainer.setBackgroundColor(hasPlayback() ? bgTranslucent : bgOpaque);
            secondaryContainer.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.common_background_secondary_translucent_playback, null));
        }
        if (isAiCompanionVisible()) {
            hideAiCompanionFragment("RCU_Button", false);
        }
        if (getSupportFragmentManager().findFragmentById(R.id.secondary) == null) {
            ItvLog.d("SingleActivity", "showNavigation() hasPlayback(): " + hasPlayback());
            setDisplayedChild(0);
        } else {
            showSecondaryView();
        }
    }

    private void showSecondaryView() {
        ItvLog.d("SingleActivity", "showSecondaryView()");
        setDisplayedChild(1);
    }

    private boolean isDetailsInfoShown() {
        return isFragmentWithTagShown("VideoDetailsFragment");
    }

    private boolean isSmartHighlightShown() {
        return isFragmentWithTagShown("SmartHighlightHome");
    }

    /**
     * Name of the top back-stack entry, or "" when the stack is empty or the entry has no name.
     */
    private String getTopFragmentName() {
        String backStackName = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            backStackName = entry.getName();
        }
        return backStackName == null ? "" : backStackName;
    }

    /**
     * Compares with the top back-stack name, so a fragment added without a back-stack entry never
     * counts as shown here.
     */
    public boolean isFragmentWithTagShown(String fragmentName) {
        String topFragment = getTopFragmentName();
        return topFragment.equals(fragmentName);
    }

    /**
     * The theme follows the fragment on top of the secondary container; every other child uses
     * AppTheme.
     */
    private void setCurrentTheme() {
        // apply currently active theme
        int theme = R.style.AppTheme;
        if (viewSwitcher.getDisplayedChild() == 1) {
            final FragmentManager fm = this.getSupportFragmentManager();
            switch (getTopFragmentName()) {
                case "VodSeriesFragment":
                case "LiveSeasonsFragment":
                    theme = R.style.VodSeriesTheme;
                    break;
                case "VodFiltersFragment":
                    theme = R.style.GridTheme;
                    break;
                case "VideoDetailsFragment":
                    theme = ((VideoDetailsFragment) fm.findFragmentById(R.id.secondary)).getTheme();
                    break;
                default:
                    break;
            }
        }
        setTheme(theme);
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
    }

    public void disableInappPip(boolean disable) {
        if (inappPipHelper != null) {
            inappPipHelper.setDisabled(disable);
        }
    }

    public void willShowNotificationActivity() {
        if (inappPipHelper != null) {
            inappPipHelper.onWillShowNotificationActivity();
        }
    }

    @Override
    public void activateDeactivateInappPip() {
        inappPipHelper.activateDeactivateInappPip();
    }


    /**
     * With ViewAnimator animations, the in-app PiP refresh waits 200 ms and earlier pending
     * refreshes are cancelled; without animations it runs at once.
     */
    private void notifyInappPipFullscreenVisibilityChange() {
        // if there are viewSwitcher animations - post delayed
        if (hasViewSwitcherAnimations) {
            handler.removeCallbacks(inappPipFullscreenVisibilityChangeRunnable);
            handler.postDelayed(inappPipFullscreenVisibilityChangeRunnable, 200);
        } else {
            inappPipFullscreenVisibilityChangeRunnable.run();
        }
    }

    private void setRememberedChild(int rememberedChild) {
        this.mRememberedChild = rememberedChild;
    }

    /**
     * Switches the ViewAnimator and keeps the rest in step. On an actual change it refreshes
     * in-app PiP and the theme, reports z-order for child 2, refreshes the secondary view when
     * coming from 2 to 1 and refreshes home for 0. It shows the no-network screen off playback and
     * notifies home. Playback visibility is updated in every case, and the remembered child is
     * cleared.
     */
    private void setDisplayedChild(int viewSwitcherDisplayedChild) {
        final int fromIndex = viewSwitcher.getDisplayedChild();
        boolean firstTime = fromIndex != viewSwitcherDisplayedChild;
        boolean playbackIsShown = viewSwitcherDisplayedChild == 1;
        setRememberedChild(-1);
        if (firstTime) {
            ItvLog.d("SingleActivity", "setDisplayedChild: " + viewSwitcherDisplayedChild);
            viewSwitcher.setDisplayedChild(viewSwitcherDisplayedChild);
            // notify inapp pip
            notifyInappPipFullscreenVisibilityChange();

            // set theme for selected fragment
            setCurrentTheme();

            // notify for zorder changes for videosurface
            if (fullScreenInfoFragment != null && viewSwitcherDisplayedChild == 2) {
                fullScreenInfoFragment.playbackZOrderChanged();
            }
        }

        // Reaching full screen ends any pending return to full screen.
        if (viewSwitcherDisplayedChild == 2) {
            setGoBackToFullscreen(false);
        }

        updatePlaybackVisibility();

        if (firstTime) {
            if (playbackIsShown && (fromIndex == 2)) {
                refreshSecondaryView();
            }

            switch (viewSwitcherDisplayedChild) {
                case 0:
                    clearBackground();
                    refreshHome();
                    break;
            }

            if (viewSwitcherDisplayedChild != 2 && !SharedUtils.isConnectedToInternet(this)) {
                handler.post(this::showNoNetworkScreen);
            }

            notifyDisplayedIndexChanged(viewSwitcherDisplayedChild);
        }
    }


    private void notifyDisplayedIndexChanged(int viewSwitcherDisplayedChild) {
        HomeFragment homeFragment = getHomeFragment();
        if (null != homeFragment) {
            Fragment fragment = homeFragment.getCurrentMainFragment();
            if (fragment instanceof MainSecondaryPlaybackIndexListener) {
                if (null != fragment.getView())
                    ((MainSecondaryPlaybackIndexListener) fragment).onIndexViewChanged(viewSwitcherDisplayedChild);
            }
        }
    }

    /**
     * Video is hidden behind the secondary container when there is no playback or when details or
     * smart highlights are on top; otherwise it is shown.
     */
    public void updatePlaybackVisibility() {
        if ((viewSwitcher.getDisplayedChild() == 1) && (!hasPlayback() || isDetailsInfoShown() || isSmartHighlightShown())) {
            hidePlayback();
        } else {
            unhidePlayback();
        }
    }

    public boolean isMainViewToFront() {
        final View view = viewSwitcher.getCurrentView();
        return view.getId() == R.id.main;
    }

    public boolean isPlaybackToFront() {
        View playbackContainer = viewSwitcher.getCurrentView();
        return playbackContainer.getId() == R.id.activity_playback_container;
    }

    public boolean isSecondaryViewToFront() {
        View videoDetailsFragmentContainer = viewSwitcher.getCurrentView();
        return videoDetailsFragmentContainer.getId() == R.id.secondary;
    }

    /**
     * Moves the video to the bottom-right corner, leaving 4 px visible. Example: at 1920×1080 the
     * left margin is 1916 and the top margin 1076. In-app PiP keeps its own position. A pending
     * navigation-panel update is applied once playback is not in front.
     */
    public void hidePlayback() {
        if (!isPlaybackToFront() && (inappPipHelper.isInInappPip() == false)) {
            ItvLog.d("SingleActivity", "hidePlayback()");
            // move the video almost entirely off screen
            ViewGroup.MarginLayoutParams params = getMarginParams();
            params.setMargins(mScrenWidth - 4, mScreenHeight - 4, 0, 0);
            mVideoParent.setLayoutParams(params);
        }

        if (!isPlaybackToFront() && UxByService.getInstance().isPendingNavPanelUpdate() == true) {
            UxByService.getInstance().onResyncAccountReceived(this);
        }
    }

    /**
     * Margins return to zero unless in-app PiP or the AI companion controls the video layout.
     */
    public void unhidePlayback() {
        if ((inappPipHelper.isInInappPip() == false) && (isAiCompanionVisible() == false)) {
            ItvLog.d("SingleActivity", "unhidePlayback()");
            ViewGroup.MarginLayoutParams params = getMarginParams();
            params.setMargins(0, 0, 0, 0);
            mVideoParent.setLayoutParams(params);
        }
    }

    /**
     * Returns the existing margin parameters, or new ones with the same width and height.
     */
    private ViewGroup.MarginLayoutParams getMarginParams() {
        ViewGroup.LayoutParams params = mVideoParent.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) params;
        } else {
            return new ViewGroup.MarginLayoutParams(params.width, params.height);
        }
    }

    /**
     * A chooser open over playback is popped first. Otherwise the bookmark is saved, and Back
     * dismisses binge, then schedule info, and then leaves playback for navigation, ending any ad.
     */
    private void onPlaybackBackPressed() {
        Fragment chooserFragment = getChooserFragment();
        if (chooserFragment != null) {
            getSupportFragmentManager().popBackStack();
        } else {
            if (playbackFragment != null && playbackFragment.isActive()) {
                playbackFragment.updateBookmark();
            }

            if (playbackFragment != null && playbackFragment.isBingeVisible()) {
                playbackFragment.dismissBinge();
            } else if (!hideScheduleInfo()) {
                if (UxByService.getInstance().isPendingNavPanelUpdate() == true) {
                    UxByService.getInstance().onResyncAccountReceived(this);
                }
                if (!showAiOnGoBackToFullscreen) {
                    showNavigation();
                }
                destroyAdsPlayerController(true);
            }
        }
    }

    public CommonInfo getCurrentPlayback() {
        return playbackFragment != null ? playbackFragment.getCurrentPlayback() : null;
    }

    public boolean currentPlaybackIsAdult() {
        CommonInfo currentPlayback = getCurrentPlayback();
        return currentPlayback != null && currentPlayback.isAdultOrRatingIsAdult();
    }

    /**
     * Moves the EPG selection to the playing live program or channel. The schedule is selected
     * when the main view is not in front or the user has not navigated the EPG since resume, and
     * never for the EAS channel.
     */
    private void selectCurrentProgram() {
        CommonInfo currentPlayback = playbackFragment.getCurrentPlayback();

        if ((currentPlayback instanceof TvProgram && !(currentPlayback instanceof SingleRecording))
                || currentPlayback instanceof TvChannel) {

            EpgFragment epgFragment = getEpgFragment();
            if (epgFragment == null) {
                return;
            }
            boolean selectSchedule = !isMainViewToFront() || !epgFragment.isUserNavigatedInEPGAfterResume();
            boolean isEASChannel = managers.easController.isSwitchedToEasChannel()
                    && FullScreenPlaybackInfo.getChannel(currentPlayback) != null
                    && FullScreenPlaybackInfo.getChannel(currentPlayback).getChannelType() == TvChannelUnit.ChannelType.EAS;

            if (isEASChannel) {
                selectSchedule = false;
            }

            epgFragment.selectCurrentSchedule(currentPlayback, selectSchedule);
        }
    }

    public HomeFragment getHomeFragment() {
        return HomeFragment.getHomeFragment(getSupportFragmentManager());
    }

    private EpgFragment getEpgFragment() {
        HomeFragment homeFragment = getHomeFragment();
        return homeFragment != null ? homeFragment.getEpgFragment() : null;
    }

    private boolean isEpgToFront() {
        return isMainViewToFront() && getEpgFragment() != null;
    }

    public ViewAnimator getViewSwitcher() {
        return viewSwitcher;
    }

    private Fragment getChooserFragment() {
        return getSupportFragmentManager().findFragmentByTag(GuidanceContainerFragment.TAG);
    }

    /**
     * Runs every key through a chain. Remote and branding transforms come first. The loading
     * screen blocks all keys except Back, and EAS, AI onboarding and the stream saver may consume
     * the key. Off playback, or with the account list or keypad shown, normal dispatch follows.
     * During ads, disallowed keys are consumed; otherwise the info fragment gets the key first.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        KeyEvent transformedEvent = RemoteControllerKeyHandler.getKey(event);
        transformedEvent = BrandingRemoteKeyTransformer.transform(transformedEvent);
        int keyCode = transformedEvent.getKeyCode();

        if (LoadingFragment.isShowing(getSupportFragmentManager()) && keyCode != KeyEvent.KEYCODE_BACK) {
            ItvLog.d("SingleActivity", "LoadingFragment is on display. Blocking all key press except BACK key");
            return true;
        }

        if (KeypadChannelSwitchView.isChannelNumberKey(keyCode)) {
            AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.NUMPAD);
        }

        boolean isEasActive = TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback());
        if (!fullScreenInfoFragment.isExpectingKeyUpEvent()
                && mEASController != null
                && mEASController.isEasActive()
                && (!isEasActive || (viewSwitcher.getDisplayedChild() == 2))
                && mEASFragment != null
                && mEASFragment.dispatchKeyEvent(transformedEvent, isEasActive))
            return true;

        if (!aiOnboardingHelper.aiOnboardingAllowKeyEvent(transformedEvent))
            return true;

        if (streamSaverActivityHelper.handleKey(transformedEvent)) {
            return true;
        }

        if (!isPlaybackToFront() || isAccountListFragmentVisible() || mKeypadChannelSwitchView.isVisible() ||
                KeypadChannelSwitchView.isChannelNumberKey(keyCode)) {
            return super.dispatchKeyEvent(transformedEvent);
        } else if (adsPlayerController != null) {
            // keys not allowed during ads are consumed
            return !AdsPlayerControllerBase.allowKeyCode(transformedEvent) || super.dispatchKeyEvent(transformedEvent);
        }
        return fullScreenInfoFragment.dispatchKeyEvent(transformedEvent, playbackFragment.isControlsOverlayVisible())
                || super.dispatchKeyEvent(transformedEvent);
    }

    /**
     * Handles Channel up and down when the account chooser can be closed. Keys from outside the
     * app start the last or first channel. Off screen with active playback, an open unlock screen
     * closes and playback comes to front, switching to a channel when VOD was playing.
     */
    private boolean handleChannelKeys(KeyEvent keyEvent) {
        if (playbackFragment == null || fullScreenInfoFragment == null) {
            return false;
        }
        final boolean ACTION_DOWN = keyEvent.getAction() == KeyEvent.ACTION_DOWN;
        if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP || keyEvent.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN)) {

            if (!tryCloseTopFragments()) {
                return false;
            }

            if (isKeyCodeComingFromOutsideApp) {
                if (ACTION_DOWN) {
                    fullScreenInfoFragment.setSkipHandlingForKeyEvent(true);
                    fullScreenInfoFragment.playLastChannelOrFirstAvailable();
                    bringPlaybackToFront();
                }
                return true;
            }
            if (!isPlaybackToFront()) {
                if (playbackFragment.isActive()) {
                    if (ACTION_DOWN) {
                        if (isFragmentWithTagShown("UnlockParentalFragment")) {
                            getSupportFragmentManager().popBackStack();
                            fullScreenInfoFragment.hideScheduleInfoIfPresented();
                        }
                        fullScreenInfoFragment.setSkipHandlingForKeyEvent(true);
                        if (fullScreenInfoFragment.isCurrentPlayableVOD()) {
                            bringPlaybackToFront();
                            fullScreenInfoFragment.playLastChannelOrFirstAvailable();
                        } else {
                            bringPlaybackToFront();
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles Escape when the keypad is hidden and the key is not a digit. It closes top screens,
     * and on key up starts the last channel for outside keys and returns to full-screen playback.
     * It returns true only when playback exists or the key came from outside.
     */
    private boolean handleExitKey(KeyEvent keyEvent) {
        boolean playbackInProgress = false;
        if (fullScreenInfoFragment != null && playbackFragment != null && !mKeypadChannelSwitchView.isVisible()
                && !KeypadChannelSwitchView.isChannelNumberKey(keyEvent.getKeyCode())) {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) { //ESC key
                if (!tryCloseTopFragments()) {
                    return false;
                }

                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (isKeyCodeComingFromOutsideApp) {
                        fullScreenInfoFragment.playLastChannelOrFirstAvailable();
                    }
                    // activate playback;
                    if (playbackFragment.isActive()) {
                        bringPlaybackToFront();
                        fullScreenInfoFragment.hideScheduleInfoIfPresented();
                        playbackFragment.closePlaybackTopViews();
                    }
                }
                playbackInProgress = (isKeyCodeComingFromOutsideApp || playbackFragment.isActive());
            }
        }

        return playbackInProgress;
    }

    /**
     * Starts the default or last channel without bringing playback to front, once; the flag is
     * cleared in every case.
     */
    public void tryPlayFirstChannelIfComingFromOutside() {
        if (isKeyCodeComingFromOutsideApp) {
            fullScreenInfoFragment.playDefaultChannelLastPlayedOrFirstAvailable(new ExtraStartPlaybackParams().setDontBringPlaybackToFront(true));
        }
        isKeyCodeComingFromOutsideApp = false;
    }

    /**
     * Consumes both down and up so the down is not handled elsewhere; the action runs on key up:
     * the guide when isFireTV() holds, home otherwise.
     */
    public boolean handleOpenMenu(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU && tryCloseTopFragments() && getHomeFragment() != null) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if (isFireTV()) {
                    handleGuideKeyPress();
                } else {
                    selectHome();
                }
            }

            return true;
        }
        return false;
    }

    public boolean handleOpenProfile(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_PROFILE_SWITCH && getHomeFragment() != null) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                showAccountChooserOnTop("");
            }
            return true;
        }
        return false;
    }

    /**
     * The blue key toggles the AI companion over full-screen playback when the AI manager is
     * ready; it is consumed whenever home exists.
     */
    public boolean handleOpenAIe(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_PROG_BLUE && getHomeFragment() != null) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if ((playbackFragment != null) && (playbackFragment.isPlaybackToFront())
                        && (managers.aiChatManager != null)
                        && (managers.aiChatManager.isAiManagerInitialized()) ) {

                    if (isAiCompanionVisible()) {
                        hideAiCompanionFragment("RCU_AI_Toggle", true);
                    } else{
                        showAiCompanionFragment(false, false, "RCU_AI_Toggle");
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The TV key returns to the last or first channel while playback is in front and active.
     */
    public boolean handleBackToLive(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV && tryCloseTopFragments() && isPlaybackToFront() && fullScreenInfoFragment != null) {
            if (playbackFragment != null && playbackFragment.isActive()) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    fullScreenInfoFragment.playLastChannelOrFirstAvailable();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Pops from the top down until it reaches an entry whose name contains HomeFragment.TAG.
     * popBackStack is asynchronous, so the indexes read in the loop stay valid. Example: entries
     * [home, details, search] pop search and details.
     */
    public void popBackstackToHome() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            for (int i = backStackEntryCount - 1; i >= 0; i--) {
                FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(i);
                String entryName = entry.getName() != null ? entry.getName() : "";
                if (entryName.contains(HomeFragment.TAG)) {
                    break;
                } else {
                    getSupportFragmentManager().popBackStack();
                }
            }
        }
    }

    /**
     * Fails when the account chooser cannot be closed; otherwise it removes everything in
     * R.id.activity_main_view.
     */
    public boolean tryCloseTopFragments() {
        if (!tryCloseAccountsListOnTop()) {
            return false;
        }
        // remove all fragments on top
        removeFragmentsInRootContainer();
        return true;
    }

    /**
     * A chooser opened for the current user and still on top of the stack is closed; any other
     * chooser blocks the caller.
     */
    public boolean tryCloseAccountsListOnTop() {
        AccountListFragment accountsFragment = findAccountsListFragment();
        if (accountsFragment != null) {
            if (accountsFragment.isSessionWithInitialUser() && accountsFragment.isOnTopOfBackstackWhenOpenedForExistingUser()) {
                backFromAccountsListOnTop(false);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Swallows one MOVE_HOME key up after a return from the background. Digit keys open the keypad
     * over channel playback or the EPG. Then the exit, stop, menu, live, profile and AI handlers
     * are tried in order. Back cancels an open unlock screen, and some keys also reach background
     * playback.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (skipNavigateHomeKeyWhenAppWasInBackground) {
            if (keyCode == KeyEvent.KEYCODE_MOVE_HOME) {
                return true;
            }
        }
        skipNavigateHomeKeyWhenAppWasInBackground = false;

        if (((isPlaybackToFront() && GuidanceContainerFragment.getInstance(getSupportFragmentManager()) == null && fullScreenInfoFragment.isChannelPlayback() && !PpvUiMgr.getInstance().isPurchaseProcessInProgress()) || (isEpgToFront() && !isShowingHeadersMenu())) && KeypadChannelSwitchView.isKeypadChannelSwitchKey(keyCode)) {
            showKeypadChannelSwitchView(keyCode);
            return true;
        }

        if (handleExitKey(event)) {
            return true;
        }
        if (isStopPressed(event)) {
            return true;
        }
        if (handleOpenMenu(event)) {
            return true;
        }
        if (handleBackToLive(event)) {
            return true;
        }
        if (handleOpenProfile(event)) {
            return true;
        }
        if (handleOpenAIe(event)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && isFragmentWithTagShown("UnlockParentalFragment")) {
            // Back button press shall cancel un-finished Parental flow
            Fragment f = getSupportFragmentManager().findFragmentByTag("UnlockParentalFragment");
            if (f instanceof ParentalFragment) {
                bringPlaybackToFront();
                ((ParentalFragment) f).cancelParentalFragment();
            }
        }
        boolean result = super.onKeyUp(keyCode, event);
        if (playbackFragment.isActive()) {
            if (PlaybackFragment.isAdditionalButtonActionInBackgroundPlayback(event.getKeyCode())) {
                result = playbackFragment.dispatchKeyEvent(event) || result;
            }
        }
        return result;
    }

    /**
     * The keypad receives every EPG channel on first use, and returns when none are available. A
     * delete key does not open the keypad but still edits it when it is already visible.
     */
    private void showKeypadChannelSwitchView(int keyCode) {
        if (!mKeypadChannelSwitchView.hasChannels()) {
            if (managers == null || managers.epg == null) {
                return;
            }
            TvChannel[] allChannels = managers.epg.getAllChannels();
            if (allChannels == null || allChannels.length <= 0) {
                return;
            }
            mKeypadChannelSwitchView.setChannels(Arrays.asList(allChannels));
        }
        if (!KeypadChannelSwitchView.isDelKey(keyCode)) {
            mKeypadChannelSwitchView.setVisibility(View.VISIBLE);
        }
        if (mKeypadChannelSwitchView.getVisibility() == View.VISIBLE) {
            mKeypadChannelSwitchView.onKeyUp(keyCode);
        }
    }

    /**
     * Stop is consumed on both down and up, and playback stops on key up unless it is live TV.
     */
    private boolean isStopPressed(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (playbackFragment != null && event.getAction() == KeyEvent.ACTION_UP) {
                playbackFragment.stopPlaybackIfNotLiveTv();
            }
            return true;
        }
        return false;
    }

    /**
     * Restarts the auto-hide countdown while controls are visible and playback allows auto-hide.
     */
    private void autoHideTrickplayBar() {
        if (playbackFragment != null && playbackFragment.allowAutoHideControlsOverlay()) {
            stopInactiveEventRunnable();
            if (playbackFragment != null && playbackFragment.getView() != null && playbackFragment.isControlsOverlayVisible()) {
                playbackFragment.getView().postDelayed(mInactiveEventRunnable, CONST_EXECUTE_AFTER);
            }
        }
    }

    private void stopInactiveEventRunnable() {
        if (playbackFragment != null && playbackFragment.getView() != null) {
            playbackFragment.getView().removeCallbacks(mInactiveEventRunnable);
        }
    }

    /**
     * Hide the schedule info if it is presented
     *
     * @return true if had to hide
     */
    @Override
    public boolean hideScheduleInfo() {
        // Returns true only when there was schedule info to hide.
        return fullScreenInfoFragment.hideScheduleInfoIfPresented();
    }

    public boolean showOrHideOverlayInfo(boolean isShow) {
        return fullScreenInfoFragment.setInfoVisible(isShow);
    }

    /**
     * Drops keys that KeyEventLog rejects and records user activity. It tries the same handlers as
     * onKeyUp, then playback or default handling. Channel keys, and buttons meant for background
     * playback, follow only when nothing consumed the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!LAST_KEY.setIfNew(event)) {
            // repeat event or long press
            return true;
        }

        setUserActive();

        if (handleExitKey(event)) {
            return true;
        }
        if (isStopPressed(event)) {
            return true;
        }
        if (handleOpenMenu(event)) {
            return true;
        }
        if (handleBackToLive(event)) {
            return true;
        }
        if (handleOpenProfile(event)) {
            return true;
        }

        boolean result;
        if (isPlaybackToFront()) {
            result = onPlayKeyDown(keyCode, event);
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        if (!result) {
            if (handleChannelKeys(event)) {
                result = true;
            } else if (playbackFragment.isActive()) {
                if (PlaybackFragment.isAdditionalButtonActionInBackgroundPlayback(event.getKeyCode())) {
                    result = playbackFragment.dispatchKeyEvent(event);
                }
            }
        }
        return result;
    }

    /**
     * R1 and L1 skip and are consumed; L2 and R2 start rewind or fast-forward and still go to
     * default handling.
     */
    private boolean onPlayKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            getMediaController().getTransportControls().skipToNext();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            getMediaController().getTransportControls().skipToPrevious();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            getMediaController().getTransportControls().rewind();
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            getMediaController().getTransportControls().fastForward();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long Back press is consumed during AI onboarding.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowingAiOnboarding()) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        if (isPlaybackToFront()) {
            return onPlayGenericMotionEvent(ev);
        }
        return super.onGenericMotionEvent(ev);
    }

    /**
     * Example: the left trigger at 0.6 rewinds once; at 0.48 nothing changes; only when both
     * triggers fall below 0.45 can the next press count.
     */
    private boolean onPlayGenericMotionEvent(MotionEvent ev) {
        if (ev.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.5f && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().rewind();
            gamepadTriggerPressed = true;
        } else if (ev.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.5f && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().fastForward();
            gamepadTriggerPressed = true;
        } else if (ev.getAxisValue(MotionEvent.AXIS_LTRIGGER) < 0.45f && ev.getAxisValue(MotionEvent.AXIS_RTRIGGER) < 0.45f) {
            gamepadTriggerPressed = false;
        }
        return super.onGenericMotionEvent(ev);
    }

    /**
     * Needs Android N (API 24) or later and the PiP system feature.
     */
    public static boolean supportsPictureInPicture(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    @Override
    public void onParentalCheck(CommonInfo assetInfo) {
        // When autoplay starts playback, the parental check passes false to recheckParental.
        getFullScreenInfoFragment().recheckParental(assetInfo, !isAutoPlay());
    }

    public FullScreenPlaybackInfo getFullScreenInfoFragment() {
        return fullScreenInfoFragment;
    }

    /**
     * When in-app PiP does not take over the leave, a started player is suspended.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!inappPipHelper.onUserLeaveHint()) {
            if (playbackFragment.isPlaybackStarted()) {
                ItvLog.d("SingleActivity", "onUserLeaveHint-playbackFragment.suspendPlayer()");
                playbackFragment.suspendPlayer();
            }
        }
    }

    /**
     * Called by system when pip mode in changed
     *
     * @param isInnPipModeOn true if pip mode is on
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInnPipModeOn) {
        super.onPictureInPictureModeChanged(isInnPipModeOn);
        inappPipHelper.onNormalPipModeChanged(isInnPipModeOn);
    }

    /**
     * The platform's result is applied to playback, so a refused request turns visible-behind mode
     * off.
     */
    @Override
    public boolean requestVisibleBehind(boolean requestVisibleBehind) {
        boolean result = super.requestVisibleBehind(requestVisibleBehind);
        onVisibleBehindChanged(result);
        return result;
    }

    /**
     * The system ended visible-behind mode, so playback stops.
     */
    @Override
    public void onVisibleBehindCanceled() {
        super.onVisibleBehindCanceled();
        onVisibleBehindChanged(false);
        playbackFragment.stopPlayback();
    }

    /**
     * Entering the mode remembers the shown child, then keeps playback in front with controls
     * hidden; in-app PiP is disabled for as long as the mode lasts.
     */
    private void onVisibleBehindChanged(boolean mode) {
        playbackFragment.setVisibleBehind(mode);
        if (mode) {
            int displayedChild = viewSwitcher.getDisplayedChild();
            if (isPlaybackToFront()) {
                showNavigation();
            }
            bringPlaybackToFront();
            playbackFragment.hideControlsOverlay(false);
            setRememberedChild(displayedChild);
        }
        disableInappPip(mode);
    }

    /**
     * Playback comes to front for a new playable unless autoplay runs or the one-time background
     * flag is set; the flag is cleared afterwards.
     */
    @Override
    public void onPlaybackRequested(boolean isSamePlayback) {
        ItvLog.d("SingleActivity", "onPlaybackRequested");
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.setGoFullscreenRowEnabled(true);
        }

        if (!isAutoPlay() && !oneTimePlaybackOnBackground) {
            if (!isSamePlayback) {
                bringPlaybackToFront();
            }
        }
        updateEasPopup();
        inappPipHelper.refreshInappPipMode(false);
        oneTimePlaybackOnBackground = false;
    }

    /**
     * Shows navigation when playback is off screen. Starting a non-EAS channel ends a switched
     * alert. Autoplay is cleared so later parental checks treat playback as user-started, and the
     * EPG selection is moved to the current program.
     */
    @Override
    public void onPlaybackStart() {
        if (!isPlaybackToFront()) {
            showNavigation();
        }
        if (mEASController != null && mEASController.isSwitchedToEasChannel() && !TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback())) {
            mPreEasState = null;
            mEASController.stopEas();
        }
        updateEasPopup();
        setAutoplay(this.getIntent(), false);
        selectCurrentProgram();

        if (fullScreenInfoFragment != null) {
            fullScreenInfoFragment.onPlaybackStart();
        }

        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.setGoFullscreenRowEnabled(true);
        }
        inappPipHelper.refreshInappPipMode(true);
    }

    @Override
    public void onPlaybackPause() {
        stopInactiveEventRunnable();
    }

    public TopTenFragment getTopTenFragment() {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            Fragment currentMainFragment = homeFragment.getCurrentMainFragment();
            if (currentMainFragment instanceof TopTenFragment) {
                if (currentMainFragment.getView() != null) {
                    return (TopTenFragment) currentMainFragment;
                }
            }
        }
        return null;
    }

    private boolean isShowingTopTenFragment() {
        return (getTopTenFragment() != null) && isMainViewToFront();
    }

    public void hideZappingProgressBarAndTimeDuration() {
        fullScreenInfoFragment.hideZappingProgressBarAndTimeDuration();
    }


    /**
     * After playback finishes, this plays the top-ten list's previous item. After a discarded ad
     * it plays the previous request when allowed, or goes back and then selects the next EPG item
     * after 999 ms. In any other case the last or first channel plays.
     */
    private void playLastAsset() {
        TopTenFragment topTenFragment = getTopTenFragment();
        if (topTenFragment != null) {
            ItvLog.d("SingleActivity", "playLastAsset - topTenFragment.playLastRequestedBeforeTopTen()");
            topTenFragment.playLastRequestedBeforeTopTen();
        } else if (AdsHelper.isDiscardedByUser()) {
            PlayRequestData previousPlayback = AdsHelper.getPreviousPlayback();
            if (previousPlayback != null && AdsHelper.canPlayPrevious()) {
                ItvLog.d("SingleActivity", "playLastAsset, AdsHelper.getPreviousPlayback(): " + previousPlayback);
                fullScreenInfoFragment.play(previousPlayback);
            } else {
                ItvLog.d("SingleActivity", "playLastAsset, AdsHelper.canPlayPrevious() FALSE");
                CommonInfo nextContentInfo = AdsHelper.getNextContentInfo();
                if (AdsHelper.shouldGoback()) {
                    performBackPressed();
                    handler.postDelayed(() -> {
                        ItvLog.d("SingleActivity", "playLastAsset, AdsHelper.getNextContentInfo(): " + nextContentInfo);
                        EpgFragment epgFragment = getEpgFragment();
                        if (epgFragment != null && nextContentInfo != null && AdsHelper.nextIsEpgItem()) {
                            ItvLog.d("SingleActivity", "playLastAsset, epgFragment.selectCurrentSchedule");
                            epgFragment.selectCurrentSchedule(nextContentInfo, true);
                        }
                    }, 999);
                }
            }
            AdsHelper.setDiscardedByUser(false);
        } else {
            ItvLog.d("SingleActivity", "playLastAsset, playLastChannelOrFirstAvailableSafe");
            fullScreenInfoFragment.playLastChannelOrFirstAvailableSafe();
        }
    }

    /**
     * Called when playback finishes. Auto-play of the last asset is skipped when extraParams disallows it.
     *
     * @param extraParams - contains extra data details regarding playback stopping
     */
    @Override
    public void onFinishPlayback(boolean isBackRequested, ExtraStopPlaybackParams extraParams) {
        ItvLog.d("SingleActivity", "onFinishPlayback");
        if (bingeMovieUri != null && fullScreenInfoFragment != null && bingeMovieUri.equals(fullScreenInfoFragment.getLastRequestedPlayableUrl())) {
            ItvLog.d("SingleActivity", "onFinishPlayback - ignore this finish, a new playback will start in a second!");
            return;
        }
        if (playbackFragment != null) {
            setIntent(new Intent());
            playbackFragment.updatePlayable(null, null, null, 0, null, null, null);
            if (!(isBackRequested && isPlaybackToFront())) {
                if (!isFinishing()) {
                    fullScreenInfoFragment.updatePlayable(true);
                    boolean showTopTenFragment = isShowingTopTenFragment();
                    showNavigation();
                    if ((extraParams != null && !extraParams.playbackStopSourceAllowAutoPlay()) || showTopTenFragment || playbackFragment.isVisibleBehind() || !LiveAutotuneHelper.Companion.enabled()) {
                        if (playbackFragment.isVisibleBehind()) {
                            requestVisibleBehind(false);
                        }
                    } else {
                        setAutoplay(this.getIntent(), true);
                        playLastAsset();
                    }
                }
            }
            HomeFragment homeFragment = getHomeFragment();
            if (homeFragment != null) {
                homeFragment.setGoFullscreenRowEnabled(false);
            }
        }
        streamSaverActivityHelper.onFinishPlayback();
        inappPipHelper.onFinishPlayback();

        TopTenFragment topTenFragment = getTopTenFragment();
        if (topTenFragment != null) {
            topTenFragment.onFinishPlayback();
        }
        updateEasPopup();
        PpvUiMgr.getInstance().onFinishPlayback(getCurrentPlayback());
    }

    /**
     * The EAS channel shows the alert info instead of schedule info.
     */
    @Override
    public void showScheduleInfo() {
        if (isPlaybackToFront()) {
            if (TvChannelUnit.ChannelType.isEasChannel(playbackFragment.getCurrentPlayback())) {
                mEASFragment.showEasInfo();
            } else {
                fullScreenInfoFragment.showScheduleInfoIfPresented();
            }
        }
    }

    @Override
    public void onControlsOverlayDisplayed() {
        autoHideTrickplayBar();
    }

    @Override
    public void onControlsRowMoved(float value) {
        if (fullScreenInfoFragment != null) {
            fullScreenInfoFragment.onDependantViewChanged(value);
        }
    }

    @Override
    public void onControlsRowWillMove(boolean visible) {
        if (fullScreenInfoFragment != null) {
            fullScreenInfoFragment.onDependantViewWillChange(visible);
        }
    }

    @Override
    public void playLastChannelWithoutChangingPlayerZOrder() {
        if (fullScreenInfoFragment != null) {
            // keeps onPlaybackRequested from bringing the playback to front for this one request
            oneTimePlaybackOnBackground = true;
            fullScreenInfoFragment.playLastChannelOrFirstAvailable();
        }
    }

    @Override
    public void onAnalyticsEvent(List<PlayerAnalyticsEntry> rawData) {
        if (analyticsView != null) {
            analyticsView.setData(rawData);
        }
    }

    @Override
    public String getCurrentChannelLineupDisplayName() {
        if (fullScreenInfoFragment != null)
            return fullScreenInfoFragment.getCurrentChannelLineupDisplayName();
        return null;
    }

    @Override
    public void playLastChannel() {
        if (fullScreenInfoFragment != null)
            fullScreenInfoFragment.playLastChannel();
    }

    /**
     * Same literal as EXTRA_AUTO_PLAY, so both names refer to one extra.
     */
    private static final String AUTO_PLAY_KEY = "SingleActivity.auto_play";

    public static boolean isAutoPlay(Intent intent) {
        return intent != null && intent.getBooleanExtra(AUTO_PLAY_KEY, false);
    }

    public static void setAutoplay(Intent intent, boolean autoPlay) {
        if (intent != null) {
            ItvLog.d(TAG, "setAutoPlay: " + autoPlay);
            intent.putExtra(AUTO_PLAY_KEY, autoPlay);
        }
    }

    @Override
    public boolean isRecentlyChannelsFocusedOnFistItem() {
        return recentlyWatchedFragment != null && recentlyWatchedFragment.getView() != null
                ? recentlyWatchedFragment.isFocusedToFirstItem()
                : false;
    }

    @Override
    public void tryRecentlyChannelsFocusFirstItem() {
        if (recentlyWatchedFragment != null && recentlyWatchedFragment.getView() != null) {
            recentlyWatchedFragment.tryFocusToFirstItem();
        }
    }

    public PlaybackFragment getPlaybackFragment() {
        return playbackFragment;
    }

    @Override
    public void willStopPlayback() {
        if (fullScreenInfoFragment != null) {
            fullScreenInfoFragment.willStopPlayback();
        }
    }

    /**
     * Makes sure the channel is in the current lineup, switching lineups if needed. Playback
     * starts only when the EPG is not in front, and the EPG selects the channel in both cases. A
     * missing channel gets its own error message.
     */
    @Override
    public void tuneToChannel(final TvChannel channel) {
        final TvChannel[] currentLineup = getChannelLineup();
        managers.epg.ensureChannelLineup(channel, currentLineup)
                .subscribe(new Promise.UICallback<TvChannel[]>(this) {
                    @Override
                    protected void onArrival(TvChannel[] channels) {

                        if (currentLineup != channels) {
                            setChannelLineup(channels);
                        }

                        if (!isEpgToFront()) {
                            fullScreenInfoFragment.playChannel(channel, PlaybackOrigin.TUNE_IN);
                            fullScreenInfoFragment.showScheduleInfoIfPresented();
                        }

                        final EpgFragment epgFragment = getEpgFragment();
                        if (epgFragment != null) {
                            epgFragment.selectCurrentSchedule(channel, true, true);
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        showError(e instanceof ChannelMissingException
                                ? R.string.channel_not_available_error
                                : TvUtils.getErrorMessage(SingleActivity.this), null);
                    }
                });
    }

    /**
     * AI onboarding forces autoplay; otherwise the intent flag must be set and live autotune
     * enabled.
     */
    private boolean isAutoPlay() {
        boolean shouldShowAiOnboarding = aiOnboardingHelper.shouldShowAiOnboarding();
        boolean isAutoPlayFromIntent = isAutoPlay(getIntent()) && LiveAutotuneHelper.Companion.enabled() ;
        return shouldShowAiOnboarding || isAutoPlayFromIntent;
    }

    /**
     * Brings playback to front, and shows navigation over it unless the session launches to full
     * screen. While an alert is active the autoplay flag is cleared instead of playing.
     */
    private void startAutoPlay() {
        boolean isAutoPlay = isAutoPlay();

        ItvLog.d(TAG, "startAutoPlay(), isAutoPlay()=" + isAutoPlay);

        if (isAutoPlay) {
            bringPlaybackToFront();

            if (!managers.sessionData.hasLaunchFullscreen()) {
                ItvSession.getInstance().postOnUIThread(this::showNavigation);
            }

            if (mEASController != null && mEASController.isEasActive()) {
                setAutoplay(getIntent(), false);
            } else {
                getFullScreenInfoFragment().autoplay();

                //TRY TO SEND INAPP PIP DIRECTLY ON LAUNCH
                inappPipHelper.tryEnterInappPipOnAppStart();
            }
        }
    }

    public void setUserActive() {
        lastUserActivityTime = System.currentTimeMillis();
        consecutiveContentCount = 0;
    }

    public void increaseConsecutiveContentCount() {
        consecutiveContentCount++;
    }

    /**
     * Idle when either limit is reached; BINGE_NO_LIMIT turns a limit off. Example: with a limit
     * of 3 episodes and a 3600 s limit, a third consecutive episode counts as idle, and so do 61
     * minutes without a key press.
     */
    public boolean isUserIdle() {
        final int episodesLimit = managers.sessionData.getBingeAutoplayEpisodesCount();
        final long timeLimitSeconds = managers.sessionData.getBingeAutoplayTimeLimitSeconds();

        return (episodesLimit != SessionDataManager.BINGE_NO_LIMIT && consecutiveContentCount >= episodesLimit)
                || (timeLimitSeconds != SessionDataManager.BINGE_NO_LIMIT && lastUserActivityTime
                + TimeUnit.SECONDS.toMillis(timeLimitSeconds) < System.currentTimeMillis());
    }

    /**
     * Creates TrackingDataManager once per process after login, and attaches this activity as the
     * stream listener on every call.
     */
    protected void ensureTrackingDataManager() {
        ItvLog.d(TAG, "ensureTrackingDataManager()");

        try {
            if (!TrackingDataManager.isInstantiated() && managers != null) {
                ItvLog.d(TAG, "ensureTrackingDataManager() | instantiate");
                TrackingDataManager.instantiate(this,
                        new TrackingDataManager.TrackingInfoProvider(
                                managers.sessionData.getDeviceId()),
                        managers.sessionData,
                        managers.edge,
                        managers.sessionData.hasOldStreamManagement());
            }

            if (TrackingDataManager.isInstantiated()) {
                ItvLog.d(TAG, "ensureTrackingDataManager() | attach listener");
                TrackingDataManager.getInstance().attachListener(this);
            }
        } catch (InstantiationException e) {
            ItvLog.d(TAG, "ensureTrackingDataManager() failed", e);
        }

    }

    @Override
    public void onStreamForbidden(int stream, int reason, List<IdTitle> deviceInUse) {
        // Stops playback and shows a concurrency error with the devices in use.
        if (playbackFragment != null) {
            playbackFragment.stopPlayback(false, true);
            playbackFragment.showPrmConcurrencyError(reason, deviceInUse);
        }
    }

    public ItvSession.LoginData generateLoginData(String server, String username, String password) {
        return generateLoginData(server, username, password,
                SessionDataManager.UsernameType.getByValue(getString(R.string.default_username_type)));
    }

    public ItvSession.LoginData generateLoginData(String server, String username, String password, SessionDataManager.UsernameType usernameType) {
        // MAC login applies only when it is enabled and the password is empty.
        return generateLoginData(server, username, password, usernameType, isLoginWithMacForOtt && password.isEmpty());
    }

    public ItvSession.LoginData generateLoginData(String server, String username, String password, SessionDataManager.UsernameType usernameType, boolean isLoginWithMacForOtt) {
        final boolean supportSubaccounts = this.getResources().getBoolean(R.bool.support_subaccounts);
        return new ItvSession.LoginData(server, username, password, LoginUtils.getDeviceName(this), usernameType, supportSubaccounts,
                null, UserMigrationType.NONE, isLoginWithMacForOtt);
    }

    public AnalyticsEventListener getAnalyticsListener() {
        return analyticsListener;
    }

    /**
     * Searchable stripes leave the lineup unchanged. Otherwise it clears the current list and
     * loads the stripe's channels into an array on the edge bus's cpu executor; epgLineupCallback
     * installs them.
     */
    public void setChannelListStripe(Stripe channelListStripe) {
        if (isSearchableStripe(channelListStripe)) {
            return;
        }
        unsetChannelLineup();
        mChannelListStripe = channelListStripe;
        if (channelListStripe != null) {
            channelLineupPromise = hope(
                    channelListStripe.getPagingPromise()
                            .then(managers.edge.getBus().cpu, ls -> ls.toArray(new TvChannel[0])));
            channelLineupPromise.subscribe(epgLineupCallback);
        }
    }

    /**
     * Searchable stripes play the asset without a lineup name. Otherwise the stripe's channels
     * become the lineup, and playback starts once the list name has been resolved, so the name and
     * lineup are set first.
     */
    public void handleChannelListStripeClick(Stripe channelListStripe, final CommonInfo asset) {
        if (isSearchableStripe(channelListStripe)) {
            // clear the current lineup name before playing
            handleChannelListName(null);
            startPlayback(this, asset, 0, PlayMode.LIVE);
            return;
        }
        unsetChannelLineup();
        mChannelListStripe = channelListStripe;
        if (channelListStripe != null) {
            channelLineupPromise = hope(
                    channelListStripe.getPagingPromise()
                            .then(managers.edge.getBus().cpu, ls -> ls.toArray(new TvChannel[0])));
            channelLineupPromise.subscribe(new Promise.UICallback<TvChannel[]>(this) {
                @Override
                protected void onArrival(TvChannel[] channels) {
                    channelLineup = channels;
                    if (managers != null && managers.epg != null) {
                        getChannelListNamePromise()
                                .subscribe(future -> {
                                    SingleActivity.this.handleChannelListName(future);
                                    startPlayback(SingleActivity.this, asset, 0, PlayMode.LIVE);
                                });
                    }
                }

                @Override
                protected void onError(Exception e) {
                    updateChannelLineup(getChannelLineup());
                }
            });
        }
    }

    public Stripe getChannelListStripe() {
        return mChannelListStripe;
    }

    public void setChannelListObject(ChannelListObject channelListObject) {
        unsetChannelLineup();
        mChannelListObject = channelListObject;
        if (channelListObject != null) {
            channelLineupPromise = hope(channelListObject.getChannels());
            channelLineupPromise.subscribe(epgLineupCallback);
        }
    }

    public ChannelListObject getChanelListObject() {
        return mChannelListObject;
    }

    public void setChannelLineup(TvChannel[] channels) {
        unsetChannelLineup();
        updateChannelLineup(channels);
    }

    /**
     * Unsubscribes and forgets the lineup promise, and clears the chosen list and stripe. The
     * lineup array itself is kept.
     */
    public void unsetChannelLineup() {
        if (channelLineupPromise != null) {
            channelLineupPromise.unsubscribe(epgLineupCallback);
            hopes.remove(channelLineupPromise);
        }
        mChannelListObject = null;
        mChannelListStripe = null;
    }

    /**
     * Resolves the display name of the chosen lineup. A user list gives its name, or null for the
     * full list. A stripe is matched against the EPG's channel lists, which are read through
     * SyncAdapter.valueForPromise. In any other case the result is null.
     */
    @SuppressWarnings("unchecked")
    private Promise<String> getChannelListNamePromise() {
        return session.makePromise("getChannelListNamePromise", () -> {
            Promise<String> ret = Promise.forValue((String) null);

            if (mChannelListObject != null) {
                //in case there is a chosen channel list by user, use its name unless it is the full list
                ret = Promise.forValue(mChannelListObject.isAllChannels() ? null : mChannelListObject.getName());
            } else if (mChannelListStripe != null) {
                //in case there is a chosen channel list (by stripe) by user, search for its name in all channel lists
                List<ChannelListObject> channelLists = SyncAdapter.valueForPromise(managers.epg.promiseChannelLists());
                ChannelListObject channelList = ChannelListObject.findChannelListByStripe(mChannelListStripe, channelLists);
                if (channelList != null) {
                    ret = Promise.forValue(channelList.getName());
                }
            }
            return ret;
        });
    }

    /**
     * Stores the lineup and pushes the resolved name to the EPG once the managers exist.
     */
    public void updateChannelLineup(TvChannel[] channels) {
        channelLineup = channels;
        if (managers != null && managers.epg != null) {
            getChannelListNamePromise().subscribe(this::handleChannelListName);
        }
    }

    /**
     * A null future or any failure gives a null name; the EPG then refreshes with the managers.
     */
    private void handleChannelListName(Future<String> future) {
        try {
            String channelListName = null;
            if (future != null) {
                channelListName = future.get();
            }

            if (managers != null && managers.epg != null) {
                managers.epg.setCurrentLineupName(channelListName);
                EpgFragment epgFragment = getEpgFragment();
                if (epgFragment != null) {
                    epgFragment.selfRefresh(managers);
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Null before login; otherwise the override when set, or the EPG's lineup.
     */
    public TvChannel[] getChannelLineup() {
        return (managers != null && managers.epg != null)
                ? channelLineup != null
                ? channelLineup
                : managers.epg.getChannelLineup()
                : null;
    }

    /**
     * The overlay is not shown over the no-internet screen.
     */
    private void showNoNetworkOverlay() {
        ItvLog.d(TAG, "showNoNetworkOverlay");
        if (!hasNoInternetErrorFragment()) {
            TvUtils.hideSoftKeyboard(this);
            closeTopFragments();
            overlayInfoView.bootstrapNoConnectionOverlay();
        }
    }

    /**
     * Before login or without home a full error screen is shown; with playback in front nothing is
     * shown.
     */
    public void showNoNetworkScreen() {
        ItvLog.d(TAG, "showNoNetworkScreen");
        if (!isLoggedIn(this) || getHomeFragment() == null) {
            showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.AUTOLOGIN);
        } else if (!isPlaybackToFront()) {
            showNoNetworkOverlay();
        }
    }

    /**
     * Offline shows the no-network screen. The main fragment hears every change, and reconnecting
     * retries stopped playback when no request, top-ten screen or error screen is in the way.
     */
    @Override
    public void onConnectionChanged(boolean isConnected) {
        ItvLog.d(TAG, "onConnectionChanged, isConnected" + isConnected);
        if (!isConnected) {
            showNoNetworkScreen();
        }
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main);
        if (mainFragment instanceof ConnectionListener) {
            ((ConnectionListener) mainFragment).onConnectionChanged(isConnected);
        }
        if (isConnected && getPlaybackFragment() != null && !getPlaybackFragment().isActive() && fullScreenInfoFragment != null && !fullScreenInfoFragment.isRequestingPlay() && !isShowingTopTenFragment() && !hasNoInternetErrorFragment()) {
            overlayInfoView.hide(false);
            playbackFragment.retryPlayback();
        }
    }

    /**
     * Dispatches set-top-box resync commands: channel changes reload the lineup after 11 s,
     * account-level changes resync the session, and bookmark, recording and favourite changes
     * refresh home or the matching details. Migrations resync with parsed data, and PPV commands
     * go to the PPV manager.
     */
    @Override
    public void onResyncCommandReceived(StbManager.ResyncCommand command) {
        ItvLog.d(TAG, "Resync command received: " + command.toString());
        switch (command.getType()) {
            case CHANNELS:
                handler.postDelayed(resyncEpgRunnable, RESYNC_EPG_DELAY);
                break;
            case GENERAL:
            case DEVICE:
            case ACCOUNT:
                handler.removeCallbacks(resyncEpgRunnable);
                UxByService.getInstance().setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_RESYNC);
                resyncSession(ResyncSessionParameter.Delayed.INSTANCE);
                break;
            case BOOKMARKS:
                if (isDisplayingSameContent(command.getChangedContentId())) {
                    refreshSecondaryView();
                }
                break;
            case CUSTOMER_MIGRATED_M11:
                JSONObject resyncData = command.getResyncData();
                MigrationData migrationData = MigrationData.Companion.parse(resyncData);
                if (migrationData != null) {
                    resyncSession(new ResyncSessionParameter.CustomerMigrated(migrationData));
                }
                break;
            case PPV:
                ItvLog.i(TAG, "PPV Live: MSCS " + "PPV Resync Command is received\n");
                ItvLog.d(TAG, "PPV Live: MSCS PPV Payload : " +
                        (!command.payLoad.keys().hasNext()
                                ? "No payload received"
                                : command.payLoad));
                PpvUiMgr.getInstance().processPpvResyncCommand(command);
                break;
            case RECORDING_SCHEDULES:
            case RECORDINGS:
            case VOD_FAVORITES:
                refreshHome();
                if (isDisplayingSameContent(command.getChangedContentId())) {
                    refreshSecondaryView();
                }
                break;
        }
    }

    public void refreshHome() {
        refreshHome(false);
    }

    /**
     * Home refreshes only while it is in front, unless checkIfOnHome forces the refresh.
     */
    public void refreshHome(boolean checkIfOnHome) {
        if (isMainViewToFront() || checkIfOnHome) {
            HomeFragment homeFragment = getHomeFragment();
            if (homeFragment != null) {
                homeFragment.refresh();
                homeFragment.onUserUpdated();
            }
        }
    }

    /**
     * Only a refreshable screen in front of the secondary container refreshes.
     */
    private void refreshSecondaryView() {
        if (isSecondaryViewToFront()) {
            Fragment secondaryFragment = getSupportFragmentManager().findFragmentById(R.id.secondary);
            if (secondaryFragment instanceof Refreshable) {
                ((Refreshable) secondaryFragment).refresh();
            }
        }
    }

    private void refreshEpgFragment() {
        EpgFragment epgFragment = getEpgFragment();
        if (epgFragment != null) {
            epgFragment.selfRefresh();
        }
    }

    /**
     * Reapplying the current list reloads it, so parental changes filter the channels again.
     */
    private void refreshLineupOnParental() {
        if (mChannelListObject != null) {
            setChannelListObject(mChannelListObject);
        } else if (mChannelListStripe != null) {
            setChannelListStripe(mChannelListStripe);
        }
    }

    /**
     * Reloads the lineup through the session and then refreshes as after a resync; it does nothing
     * before login.
     */
    private void resyncEpgChannelLineup() {
        if (managers == null) {
            return;
        }
        Promise.UICallback callback = new Promise.UICallback<Void>(SingleActivity.this) {
            @Override
            protected void onArrival(Void result) {
                ItvLog.d(TAG, "resyncEpgChannelLineup");
                RefreshAfterResync();
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.e(TAG, "Can't resync channel lineup", e);
            }
        };

        hope(session.reloadChannelLineup()).subscribe(callback);
    }

    /**
     * Configuration collection is turned off before the resync, and the resync callback is
     * registered again afterwards.
     */
    public void resyncSession(ResyncSessionParameter parameter) {
        session.setEnableConfigCollection(false);
        session.resyncSession(parameter);
        resumeResync();
    }

    private void resumeResync() {
        session.setResyncCallback(mResyncCallback);
    }

    /**
     * Restarts when pending. Otherwise it refreshes home and details, sets the companion device
     * and replays the current playable at positions -2, then reloads the chosen lineup.
     */
    public void RefreshAfterResync() {
        if (mNeedRestart) {
            restartActivity();
        } else {
            HomeFragment homeFragment = getHomeFragment();
            if (homeFragment != null) {
                homeFragment.refresh();
                homeFragment.onUserUpdated();
                refreshSecondaryView();
            }
            if (managers.sessionData.hasPlayback()) {
                managers.sessionData.getInfoProvider().setCompanionDevice(getCurrentScreenDevice());
            }
            if (playbackFragment.isActive()) {
                fullScreenInfoFragment.play(playbackFragment.getCurrentPlayback(), null, playbackFragment.getCurrentPlayMode(),
                        -2, -2, false, null, null);
            }
            onEpgUpdated();
            AndroidTvApp.getInstance().setSessionExpireListener(this);
        }
    }

    /**
     * The list and stripe are copied before setChannelLineup(null) clears them, then reloaded with
     * their cached pages forgotten.
     */
    private void onEpgUpdated() {
        if (managers.epg != null) {
            // force refresh for stripes after EPG Updated event
            ChannelListObject channelListObject = mChannelListObject;
            Stripe channelListStripe = mChannelListStripe;
            setChannelLineup(null);
            if (channelListObject != null) {
                channelListObject.getPagingPromise().forgetResult(Promise.Amnesia.FULL);
                setChannelListObject(channelListObject);
            }
            if (channelListStripe != null) {
                channelListStripe.getPagingPromise().forgetResult(Promise.Amnesia.FULL);
                setChannelListStripe(channelListStripe);
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ErrorActivity.REQUEST_CODE_RESTART) {
            resyncImmediate();
        }
    }
    
    /**
     * The new instance is started before the immediate resync request is sent.
     */
    private void resyncImmediate(){
        restartActivity();
        resyncSession(ResyncSessionParameter.Immediate.INSTANCE);
    }

    public void updateRecentlyWatchedFragment() {
        if(recentlyWatchedFragment != null && recentlyWatchedFragment.getView() != null) {
            recentlyWatchedFragment.update();
        }
    }

    public void switchChannel(CommonInfo commonInfo) {
        fullScreenInfoFragment.playChannel(commonInfo, PlaybackOrigin.TUNE_IN);

    }

    public void hideRecentlyWatchedFragment(boolean delay) {
        if(recentlyWatchedFragment != null && recentlyWatchedFragment.getView() != null) {
            recentlyWatchedFragment.hide(delay);
        }
    }

    public void showRecentlyWatchedFragment(boolean delay) {
        if(recentlyWatchedFragment != null && recentlyWatchedFragment.getView() != null) {
            recentlyWatchedFragment.show(delay);
        }
    }
    
    @Override
    public void playbackMute() {
        if (playbackFragment != null) {
            playbackFragment.mute();
        }
    }

    @Override
    public void playbackUnmute() {
        if (playbackFragment != null) {
            playbackFragment.unmute();
        }
    }

    /**
     * Stream saver is skipped on the EAS channel and while the crawler runs.
     */
    public boolean needStreamSaverSkip() {
        return TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback())
                || mEASController != null && mEASController.isCrawlerRunning();
    }

    /**
     * The hint to return to the alert channel shows while an alert is active, with no crawler, no
     * switch to the channel and the channel not playing. It is created once with the channel
     * number and hides the EPG hint.
     */
    private void updateEasPopup() {
        if (mEASController != null && mEASController.isEasActive()
                && !mEASController.isCrawlerRunning() && !mEASController.isSwitchedToEasChannel()
                && !TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback())) {

            if (popupWindowBackToEas == null) {
                String text = getString(R.string.eas_msg_cf_navigate_to_channel, mEASController.getEasCommand().getEasChannel().getChannelNumber());
                popupWindowBackToEas = new UserHintPopupWindow(this, text);
            }

            popupWindowBackToEas.showAtLocation(viewSwitcher);
            setEpgNavigationHintVisible(false);
        } else {
            dismissEasPopup();
        }
        ItvLog.d("SingleActivity", "updateEasPopup() visible:" + (popupWindowBackToEas == null ? false : true));
    }

    private void dismissEasPopup() {
        if (popupWindowBackToEas != null) {
            popupWindowBackToEas.dismiss();
            popupWindowBackToEas = null;
        }
    }

    /**
     * Applies the saved mute state; with no saved state nothing changes.
     */
    private void restorePreEasMuteState() {
        if (mPreEasState != null) {
            if (mPreEasState.isPlayerMuted) {
                playbackMute();
            } else {
                playbackUnmute();
            }
        }
    }

    /**
     * Dismisses the hint when asked to hide it. It shows it only when it is not showing and the
     * EAS hint is absent. The text is fixed when the window is first created.
     */
    @Override
    public void setEpgNavigationHintVisible(boolean visible) {
        String text = managers.sessionData.hasSkip12Hr() ? getString(R.string.meta_msg_cf_jump_to_now_hint_only_epg) :
                getString(R.string.meta_msg_cf_jump_to_now_hint_epg);
        if (popupWindowBackToNow != null && popupWindowBackToNow.isShowing() && !visible) {
            popupWindowBackToNow.dismiss();
        } else if ((popupWindowBackToNow == null || !popupWindowBackToNow.isShowing()) && visible && popupWindowBackToEas == null) {
            if (popupWindowBackToNow == null) {
                popupWindowBackToNow = new UserHintPopupWindow(this, text);
            }
            popupWindowBackToNow.showAtLocation(viewSwitcher);
        }
    }

    public void setGoBackToFullscreen(boolean goBack){
        goBackToFullscreen = goBack;
    }

    public void setFullscreenBackStackEntryCount(int backStackCount){
        fullscreenBackStackEntryCount = backStackCount;
    }

    public void showAiOnGoBackToFullscreen(boolean showAi){
        showAiOnGoBackToFullscreen = showAi;
    }

    public boolean isShowAiOnGoBackToFullscreen(){
        return showAiOnGoBackToFullscreen;
    }

    public void hideFullScreenControls(){
        if(playbackFragment != null) {
            playbackFragment.hideControlsOverlay(true);
        }
    }

    public boolean focusOnPlayPauseButton(){
        if(playbackFragment != null ) {
            return playbackFragment.focusOnPlayPauseButton();
        }
        return false;
    }

    public boolean allowChildFragmentReceiveFocus() {
        return !isShowingHeadersMenu();
    }

    public boolean isShowingHeadersMenu() {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            return homeFragment.isShowingHeaders();
        }
        return false;
    }

    /**
     * Pops to home, shows it and opens the headers menu on the home entry.
     */
    public void selectHome(){
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            popBackstackToHome();
            showNavigation();

            homeFragment.startHeadersTransition(true);
            homeFragment.selectHome();
        }
    }

    /**
     * The headers transition runs 300 ms later, and only if the activity is still resumed.
     */
    public void selectEpgFragment() {
        final HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            popBackstackToHome();
            showNavigation();

            homeFragment.selectEPG();
            handler.postDelayed(() -> {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    homeFragment.startHeadersTransition(false);
                }
            }, 300);
        }
    }

    /**
     * Anonymous sessions ignore the guide key. On the EPG with the headers hidden it returns to
     * playback or opens the menu; elsewhere it opens the EPG at the current schedule. Afterwards,
     * keys from outside the app start a channel.
     */
    public void handleGuideKeyPress() {
        //Pressing the guide key should bring up the EPG
        if (managers != null && managers.sessionData.isAnonymousLogin()) {
            //Don't do anything for anonymous sessions
            return;
        }
        boolean epgToFront = isEpgToFront();
        boolean playbackToFront = hasPlayback();
        final HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            if (epgToFront && !homeFragment.isShowingHeaders()) {
                // Currently showing epg
                if (playbackToFront) {
                    // We have playback - bring that to front
                    bringPlaybackToFront();

                } else {
                    // We set menu open
                    homeFragment.startHeadersTransition(true);
                }
            } else {
                //Reselect current or first epg schedule
                EpgFragment fragment = getEpgFragment();
                if(fragment != null){
                    fragment.selectCurrentOrFirstSchedule(true);
                }
                // Show epg
                selectEpgFragment();
            }
            tryPlayFirstChannelIfComingFromOutside();
        }
    }



    /**
     * Needs both the user setting and the session feature.
     */
    public Boolean isSmartHighlightEnabled() {
        boolean isEnabled = session.isSmartHighlightEnabled();
        return isEnabled ? ItvSession.getInstance().getSessionData().hasSmartHighlights() : isEnabled;
    }

    public Boolean isSmartHighlightEndUserPromptShown() {
        return session.isSmartHighlightPromptShowed();
    }

    public void selectVod() {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            popBackstackToHome();
            showNavigation();

            homeFragment.selectHeader(false, true, Stripe.ContentType.VOD);
        }
    }

    public void selectRecordings() {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            popBackstackToHome();
            showNavigation();

            homeFragment.selectHeader(false, false, Stripe.ContentType.RECORDINGS);
        }
    }

    private void showUpdateFragment(String message) {
        beginTransaction(UpdateFragment.newInstance(message), "UpdateFragment", false).commit();
    }

    private void showUpdateFragment(String title, String message, String updateUrl) {
        beginTransaction(UpdateFragment.newInstance(title, message, updateUrl), "UpdateFragment", false).commit();
    }

    /**
     * Searches, or searches and plays when autoplay is set; tuning shows a toast with the query
     * when no channel matches.
     */
    @Override
    public void onVoiceCommandReceived(final StbManager.VoiceCommand command) {
        final String query = command.getQuery();
        switch (command.getAction()) {
            case SEARCH:
                final ItvObjectType objectType = command.getSearchType().getObjectType();
                if (command.isAutoplay()) {
                    TvUtils.promiseSearchAndPlay(this, query, objectType).poke();
                } else {
                    presentSearch(query, objectType, null);
                }
                break;
            case TUNE:
                TvUtils.promisePlayChannel(this, query, null)
                        .subscribe(new Promise.UICallback<Void>(this) {
                            @Override
                            protected void onError(Exception e) {
                                // no channel with specified query found, let's show toast
                                Toast.makeText(SingleActivity.this,
                                        getString(R.string.search_msg_nt_no_results) + ": " + query,
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            protected void onArrival(Void result) {
                            }
                        });
                break;
            default:
                break;
        }
    }
    /**
     * Sends a down and an up event through the root view's input connection; true when either was
     * accepted.
     */
    private boolean emulateKeyWithInputConnection(int keyCode){
        if(inputConnection == null){
            inputConnection = new BaseInputConnection(findViewById(R.id.activity_main_view), true);
        }
        boolean out1 = inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        boolean out2 = inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));

        return out1 || out2;
    }
    
    /**
     * On the main thread the events are posted to a background thread and true is returned at
     * once.
     */
    private boolean emulateKey(int keyCode) {
        if(Looper.getMainLooper() == Looper.myLooper()) {
            managers.itvSession.postOnBackgroundThread(() -> emulateKeyWithInputConnection(keyCode));
            return true;
        } else {
            return emulateKeyWithInputConnection(keyCode);
        }
    }

    /**
     * Keycodes of 0 or less are ignored. When the activity is not resumed, the key is handed to
     * IntentWithKeyCodeHelper as a key up for later delivery.
     */
    @Override
    public void emulateKey(ItvScreenRemoteKey key) {
        int androidKeyCode = key.getAndroidKeycode();
        if (androidKeyCode > 0) {
            if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) { // delay action until activity becomes active
                IntentWithKeyCodeHelper.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, androidKeyCode), this, 1);
            } else { // emulate type immediately
                emulateKey(androidKeyCode);
            }
        }
    }

    private void openContent(String value) {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.openContent(value);
        }
    }

    /** Shows the item's details picture, screen-sized, behind the screens (a details screen's item). */
    public void updateBackground(CommonInfo item, ManagerHolder managers) {
        if (item == null || managers == null) {
            return;
        }
        hope(new ImagePromise(new ImageRequest.Builder(managers.edge, mScrenWidth, mScreenHeight).setCommonInfo(item)
                .setImageUsage(ImageUsage.DETAILS))).subscribe(new Promise.UICallback<ImagePromise.Result>(this) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                setBackgroundImage(result.bitmap, result.builder.getHash());
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.d(TAG, "No background for " + item.getContentId());
            }
        });
    }

    public void playCurrentPlaybackInBackground(Boolean playInBackground) {
        oneTimePlaybackOnBackground = playInBackground;
    }

    public void setMainFragmentCustomAlignment(int alignement) {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.setMainFragmentCustomAlignment(alignement);
        }
    }

    public void setMainFragmentCustomTitle(CharSequence title) {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.setTitle(title);
        }
    }

    private void updatePlayerAnalyticsViewVisibility() {
        analyticsView.setShow(playerAnalyticsSettings.shouldShowPlayerAnalyticsView());
    }

    public CommonInfo getFocusedAsset() {
        if(!isShowingHeadersMenu()) {
            return focusedAsset;
        }
        return null;
    }

    /**
     * App items and non-content objects clear the focused asset.
     */
    public void setFocusedAsset(Object focusedAsset) {
        if (focusedAsset instanceof CommonInfo && !(focusedAsset instanceof AppLibraryItem)) {
            this.focusedAsset = (CommonInfo) focusedAsset;
        } else {
            this.focusedAsset = null;
        }
    }

    /**
     * The stub is inflated once; later calls only update the data.
     */
    public void showSmallNotificationView(PushNotificationPayload payload) {
        if (smallNotificationView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.stub_small_notification_view);
            smallNotificationView = (SmallNotificationView) viewStub.inflate();
        }
        if (smallNotificationView != null) {
            smallNotificationView.setData(payload);
        }
    }

    public void onAutoplayBlocked() {
        if (isPlaybackToFront() && !hasPlayback()) {
            showNavigation();
        }
    }

    /**
     * Only for the first activity of the process, and only when a child other than 0 is shown.
     */
    public void onHomeResumed(boolean isFirstActivityWithinCurrentProcess) {
        if (isFirstActivityWithinCurrentProcess && viewSwitcher.getDisplayedChild() != 0) {
            ItvLog.d("SingleActivity", "onHomeResumed(), viewSwitcher focus to current child");
            viewSwitcher.getCurrentView().requestFocus();
        }
    }

    public View getVideoParent() {
        return mVideoParent;
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }

    /**
     * Postpones cleanup while the user was active. Example with a 24 h interval: activity 10 h ago
     * reschedules in 14 h. Otherwise timeSinceDataCleanup is now minus the last cleanup plus the
     * interval. A last cleanup 60 h ago gives 36 h, at least 24, so cleanup is scheduled; one 30 h
     * ago gives 6 h, so the check runs again in 18 h.
     */
    private void cleanupData() {
        if (dataCleanupInactivityIntervalMillis > 0)  {
            long now = System.currentTimeMillis();
            if (now - lastUserActivityTime < dataCleanupInactivityIntervalMillis) {
                scheduleDataCleanup(dataCleanupInactivityIntervalMillis - (now - lastUserActivityTime));
                ItvLog.d("SingleActivity", "clearApplicationUserData() rescheduled to run after %s because user was not idle.",
                        DetailedInfoProvider.formatDuration(SingleActivity.this, (int) ((dataCleanupInactivityIntervalMillis - (now - lastUserActivityTime)) / 1000), 1));
            } else {
                long dataCleanupTimestamp = DataCleanupService.getDataCleanupTimestamp(SingleActivity.this);
                long timeSinceDataCleanup = now - (dataCleanupTimestamp + dataCleanupInactivityIntervalMillis);
                if (timeSinceDataCleanup >= dataCleanupInactivityIntervalMillis) {
                    DataCleanupService.scheduleDataCleanup(SingleActivity.this,
                            "Reached app inactivity clear interval of " + DetailedInfoProvider.formatDuration(SingleActivity.this,
                                    (int) (dataCleanupInactivityIntervalMillis / 1000), 1));
                    scheduleDataCleanup(dataCleanupInactivityIntervalMillis);
                } else {
                    ItvLog.d("SingleActivity", "clearApplicationUserData() delayed on inactivity interval since it occurred more recently - before %s",
                            DetailedInfoProvider.formatDuration(SingleActivity.this, (int) (timeSinceDataCleanup / 1000), 1));
                    scheduleDataCleanup(dataCleanupInactivityIntervalMillis - timeSinceDataCleanup);
                }
            }
        }
    }

    public static final String MOVIE_PLAY = "movie_play";

    private static final int RC_SPEECH_RECOGNITION = 99;

    public InappPipHelper getInappPipHelper() {
        return inappPipHelper;
    }

    public FullscreenOverlayInfoView getOverlayInfoView() {
        return overlayInfoView;
    }

    /**
     * The main container replaces through beginTransaction; other containers add a back-stack
     * entry named "AnonymousLoginFragment".
     */
    public void showAnonymousLoginFragment(int containerId){
        AnonymousLoginFragment anonymousLoginFragment = AnonymousLoginFragment.newInstance(managers != null ? managers.sessionData : null, "", containerId);
        if (containerId == R.id.main) {
            beginTransaction(anonymousLoginFragment, "AnonymousLoginFragment", false).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(containerId, anonymousLoginFragment).addToBackStack("AnonymousLoginFragment").commit();
        }
    }

    private void showAnonymousErrorFragment(String errorMessage){
        AnonymousErrorFragment anonymousErrorFragment = AnonymousErrorFragment.newInstance(errorMessage);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment loadingFragment = fragmentManager.findFragmentByTag("LoadingFragment");
        if (loadingFragment != null) {
            fragmentManager.beginTransaction().remove(loadingFragment).commit();
        }
        beginTransaction(anonymousErrorFragment, "AnonymousErrorFragment", false).commit();
    }

    public void anonymousLoginRetry() {
        getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);
        anonymousLogin();
    }

    /**
     * Assisted login replaces the container with a back-stack entry; otherwise Cognito or the
     * username screen is shown.
     */
    public void showLoginFragment(String errorMessage, int containerId) {
        if (enableAssistedLogin){
            AssistedLoginLaunchFragment loginFragment = AssistedLoginLaunchFragment.newInstance(errorMessage, containerId);
            getSupportFragmentManager().beginTransaction().replace(containerId, loginFragment).addToBackStack("AssistedLoginLaunchFragment").commit();
        } else {
            selectAndShowLoginFragment(containerId);
        }
    }

    public void selectAndShowLoginFragment(int containerId){
        if(SessionDataManager.UsernameType.getByValue(getResources().getString(R.string.default_username_type)) == SessionDataManager.UsernameType.COGNITO){
            getSupportFragmentManager().beginTransaction().replace(containerId, CognitoAuthFragment.newInstance(getString(R.string.login_cognito_url), true)).addToBackStack("CognitoAuthFragment").commit();
        } else {
            showAnonymousUsernameFragment(containerId);
        }
    }

    private void showAnonymousUsernameFragment(int containerId){
        String lastUsername = ItvSession.getInstance().getLastLoggedUsername();
        String lastPassword = ItvSession.getInstance().getLastLoggedPassword();
        final UsernameFragment fragment = UsernameFragment.newInstance(this, null, getPredefinedServer(), lastUsername, lastPassword, 0, null, true, false, false);
        GuidedStepSupportFragment.add(getSupportFragmentManager(), fragment, containerId);
    }

    /**
     * Pops every assisted and anonymous login entry, then everything above home.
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
        Fragment loadingFragment = fragmentManager.findFragmentByTag("LoadingFragment");
        if (loadingFragment != null) {
            fragmentManager.beginTransaction().remove(loadingFragment).commit();
        }
        beginTransaction(errorFragment, "AssistedLoginErrorFragment", false).commit();
    }

    /**
     * Needs the session option, and the stored preference must not disable it; that preference
     * defaults to a resource value.
     */
    private boolean isShowSwitchUsersScreenOnResumeEnabled() {
        boolean isNotResumeByTime = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notShowSwitchUserScreenOnResume", getResources().getBoolean(R.bool.not_switch_user_on_resume));
        return ItvSession.getInstance().isShowSwitchUsersScreenOnResumeEnabled() && !isNotResumeByTime;
    }

    private boolean isAccountListFragmentVisible(){
        return getSupportFragmentManager().findFragmentById(R.id.top_fragment_container) instanceof AccountListFragment;
    }

    public void clearMacAddress() {
        DeviceFollowData.clearMacAddress(this);
    }

    /**
     * Back hides the overlay on key up and consumes both actions. A button hides it, but it shows
     * again at once while still offline.
     */
    private void initializeOverlayInfoView() {
        overlayInfoView = new FullscreenOverlayInfoView(this);
        overlayInfoView.hide(false);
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
     * Example: with 30 minutes configured, the end time stored is now + 1,800,000 ms; a value of 0
     * or less stores nothing.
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
     * A configured time of 0 disables the check. A missing stored value reads as 0, so the timer
     * counts as over.
     */
    public boolean isShowUserTimerOver() {
        int isShowUserTimerOver = getResources().getInteger(R.integer.switch_user_present_time);
        if (isShowUserTimerOver == 0) return false;

        long timer = PreferenceManager.getDefaultSharedPreferences(this).getLong("appCurrentTotalTime", 0);
        return System.currentTimeMillis() > timer;
    }

    /**
     * Both buttons and Back go back and then apply the UI update at once.
     */
    @Override
    public void selectOkayBeforeUpdate() {
        int message = R.string.uiassignment_msg_uiupdated;
        showErrorFragmentInContainer(R.string.uiassignment_msg_uiupdated_title, message, -1, false, new ErrorFragment.Callbacks() {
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

    /**
     * Refreshes as after a resync, returns to home with a toast on success, then clears the update
     * trigger.
     */
    @Override
    public void refreshUi(boolean isSuccessful) {
        RefreshAfterResync();

        if (isSuccessful) {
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

    /**
     * Initialises push notifications once, registers the username as email when it looks like one,
     * then subscribes.
     */
    private void startOneSignal(ManagerHolder managers) {
        if (!PushNotifications.isInitialized()) {
            AndroidTvApp instance = AndroidTvApp.getInstance();
            PushNotifications.init(instance, "show_on_next_launch", instance.getPushNotificationsListener());
        }
        if (PatternsCompat.EMAIL_ADDRESS.matcher(managers.loginData.username).matches()) {
            ItvLog.d(TAG, "OneSignal.setEmail [" + managers.loginData.username + "]");
            PushNotifications.setEmail(managers.loginData.username);
        }
        LoginUtils.subscribeForPushNotifications();
    }

    private void removeIntentPlayable() {
        //remove movie from intent in order not to play it again
        Intent intent = getIntent();
        if (null != intent) {
            intent.removeExtra(MOVIE_PLAY);
        }
    }

    /**
     * False without session data.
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

    /**
     * Below Android M (API 23) the permission counts as granted. A request ends in
     * onRequestPermissionsResult, which starts voice recognition when it is granted.
     */
    public boolean checkAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RC_SPEECH_RECOGNITION);
                return false;
            }
        }
        return true;
    }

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

    /**
     * A denied storage permission is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_SPEECH_RECOGNITION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fullScreenInfoFragment.performVoiceRecognition();
            }
        } else if (requestCode == DEBUG_PERMISSIONS_REQUEST_CODE && grantResults.length > 0) {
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

    /**
     * Works only with playback in front. It clears the background for animated opens and ends both
     * automatic-opening flags. It creates the fragment on first use, shows it later, and reports
     * the screen to analytics.
     */
    public void showAiCompanionFragment(boolean animate, boolean focusOnFFW, String pageName) {
        if (!playbackFragment.isPlaybackToFront()) {
            return;
        }

        if (animate) {
            clearBackground();
        }
        showAiOnGoBackToFullscreen = false;
        forceAiOnFullscreen = false;
        fullScreenInfoFragment.forceHideScheduleInfoIfPresented();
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

        AnalyticsEventListenerImpl.screenPresented("AICompanion", pageName);
    }

    public void showAiCompanionFragmentWithDelay(boolean animate, boolean focusOnFFW, String header, long delay) {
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
     * Automatic opening needs session data, a session that does not launch to full screen, and the
     * flag still set.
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
