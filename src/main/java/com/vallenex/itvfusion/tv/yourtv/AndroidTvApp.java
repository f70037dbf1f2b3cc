/*
 * The application object for the TV build. It sets up the service locator and app-wide helpers,
 * builds the session with the device type and feature set, and keeps one player alive between
 * activities through holdPlayer and takePlayer. Once blockRestricted records a main activity,
 * PlaybackHandler calls back onParentalCheck. That method checks the stream, then the program
 * fetched from the edge, for parental restriction. A passing check schedules the next one, and a
 * restricted result closes the activity. Lifecycle callbacks count started SingleActivity
 * instances and track whether the push notification activity is resumed; these two values decide
 * whether an incoming push is shown now, cached for the next launch, or dropped.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.analytics.GoogleAnalyticsManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.itvfusion.devices.PlayerFeatures;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.pushnotifications.PushNotificationsCache;
import com.vallenex.android.pushnotifications.PushNotificationsHandler;
import com.vallenex.android.pushnotifications.PushNotificationsListener;
import com.vallenex.android.third_party.dynatrace.DynatraceInitializerImpl;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.NotificationConfig;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.PushNotificationActivity;
import com.vallenex.itvfusion.tv.yourtv.remote.BrandingRemoteKeyTransformer;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AndroidTvApp extends ItvFusionApp implements PlaybackHandler.ParentalChecker, Configuration.Provider {

    private static final String TAG = "AndroidTvApp";

    /**
     * The player parked between activities. It is held weakly, so a parked player can still be
     * collected, and it starts empty, so get() returns null until holdPlayer is called.
     */
    private WeakReference<MinervaPlayer> holdPlayer = new WeakReference<>(null);
    private PlaybackHandler mPlaybackHandler;

    /**
     * Constant gate for talkback detection in initializeAccessability.
     */
    private static final boolean USE_TALKBACK = true;
    private boolean talkbackIsEnabled;

    /**
     * Reset to false when a SingleActivity starts or the push notification activity resumes;
     * otherwise it changes only through the setter.
     */
    private boolean isPushNotificationActivityConsideredAsShown;
    /**
     * Atomic because processNotificationReceived may read it on a pipeline thread while lifecycle
     * callbacks write it.
     */
    private AtomicBoolean isPushNotificationActivityActive = new AtomicBoolean();
    /**
     * Started-but-not-stopped SingleActivity count; above zero means the app is counted as in the
     * foreground.
     */
    private int mSingleActivityInstances;

    /**
     * Simple class names in creation order. List.remove drops the first equal entry, so with two
     * instances of one class the older name is the one removed.
     */
    private List<String> activityNamesList = new ArrayList<>();

    /**
     * Static and created lazily by getLockParentalHandler.
     */
    private static LockParentalHandler lockParentalHandler;

    @Override
    protected void attachBaseContext(@NonNull Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, as the first hook after the base context exists.
        AtvServiceLocator.initialize();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ItvLog.logDebugAsInfo(TvUtils.isFireTV(this));
        registerActivityLifecycleCallbacks(activityLifeCycleCallbacks);
        RemoteControllerKeyHandler.init();
        BrandingRemoteKeyTransformer.init(this);
        ErrorStringHelper.init(this);
        new DynatraceInitializerImpl().init();
        mGoogleAnalytics = new GoogleAnalyticsManager(this, mSession.getAnalytics());

        // The previous handler is saved before it is replaced, so customUncaughtExceptionHandler
        // can forward every exception it does not ignore.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(customUncaughtExceptionHandler);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        ItvLog.d(TAG, "onTrimMemory level=" + level);

        ItvSession session = ItvSession.getInstance();
        // The session may not exist yet, so both it and its image cacher are null-checked.
        if (session != null) {
            ImageCacher imageCacher = session.getImageManager();
            if (imageCacher != null) {
                ItvLog.d(TAG, "onTrimMemory - Purge in-memory image cache");
                // The cache is purged at every trim level; the level is only logged.
                imageCacher.purgeCache();
            }
        }
    }

    @Override
    public void initPlayerFeatures() {
        super.initPlayerFeatures();
        final boolean isFireTV = TvUtils.isFireTV(this);
        // With &= the flag can only be switched off: on Fire TV it becomes false, and elsewhere it
        // keeps its value.
        PreferenceSetting.PLAYER_DECODER_TYPE.isEnabled &= !isFireTV;
        // Posting defers loading the native libraries until after this method returns.
        mHandler.post(PlayerFeatures::loadNativeLibs);

        // init intent helper
        IntentWithKeyCodeHelper.init(this);
    }

    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    private final Thread.UncaughtExceptionHandler customUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            ItvLog.d(TAG, "uncaughtException");
            if (shouldIgnoreExceptionForThread(t, e)) {
                ItvLog.w(TAG, "customUncaughtExceptionHandler ignore exception");
                return;
            }

            // Without a previous handler, the exception stops here.
            if (defaultUncaughtExceptionHandler != null) {
                defaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        }
    };

    public void clear() {
        AtvServiceLocator.getInstance().clear();
    }

    public static AndroidTvApp getInstance() {
        // The cast assumes INSTANCE was created as this subclass.
        return (AndroidTvApp) INSTANCE;
    }

    /**
     * A null player is ignored and any previously held player stays parked. Otherwise the new
     * player is held, suspended in mode 3 and detached from its activity.
     */
    public void holdPlayer(MinervaPlayer player, Activity releasingActivity) {
        if (player != null) {
            holdPlayer = new WeakReference<>(player);

            doSuspend(3);
        }
    }

    /**
     * Suspends the held player with the given mode and detaches it via onAttach(null). It does
     * nothing if the reference was cleared.
     */
    private void doSuspend(int mode){
        MinervaPlayer player = holdPlayer.get();

        if (player != null) {
            player.suspend(mode);
            player.onAttach(null);
        }
    }

    /**
     * Returns null if nothing is held. Example: a player attached to activity A is taken by B, so
     * doSuspend(1) runs first, then the reference is cleared and the player is attached to B. A
     * second call then returns null.
     */
    public MinervaPlayer takePlayer(Activity activity) {
        MinervaPlayer player = holdPlayer.get();

        if (player == null) return null;

        if (player.getActivity() != null && player.getActivity() != activity) {
            //activity is different - must destroy the surface
            doSuspend(1);
        }

        holdPlayer = new WeakReference<>(null);

        player.onAttach(activity);

        return player;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        ItvLog.i(TAG, "Starting main activity for app '%s', version: %s, package name: %s, activity: %s",
                getString(R.string.app_name), LoginUtils.getVerisonName(this), getPackageName(), activity.getClass().getSimpleName());

        // When the activity recorded for parental recheck starts again, the record is dropped and
        // the pending check is cancelled.
        if (mainActivity != null && activity == mainActivity.get()) {
            mainActivity = null;
            getPlaybackHandler().cancelParentalCheck();
        }

        // Read again on every activity start, so a settings change shows up the next time an
        // activity starts.
        initializeAccessability();
    }

    /**
     * Set by blockRestricted, read by onParentalCheck, cleared in onActivityStarted.
     */
    private WeakReference<Activity> mainActivity;

    /**
     * Schedules nothing when no player is held or the content is null. The recheck uses the held
     * player's mode.
     */
    private void blockRestricted(Activity activity, CommonInfo content) {
        MinervaPlayer player = holdPlayer.get();
        if (player == null || content == null) return;

        ItvLog.d(TAG, "Schedule parental recheck content: " + content);
        mainActivity = new WeakReference<>(activity);
        getPlaybackHandler().startParentalRecheck(content, player.getMode());
    }

    private PlaybackHandler getPlaybackHandler(){
        if (mPlaybackHandler == null) {
            mPlaybackHandler = new PlaybackHandler(this);
        }
        return mPlaybackHandler;
    }

    @Override
    public void onParentalCheck(CommonInfo content) {
        // Stops if the recorded activity has been collected.
        final Activity activity = mainActivity.get();
        if (activity == null) {
            return;
        }

        // A holder that the first lambda fills so the second stage can reach the same manager.
        AtomicReference<ManagerHolder> manager = new AtomicReference<>();

        CommonInfo channel = FullScreenPlaybackInfo.getChannel(content);
        final CommonInfo programInfo = channel != null ? channel : content; // stream content: the channel if any, otherwise the content itself

        // Chain: get the home manager, check the stream, fetch the playback details at the edge,
        // then check the real program. A failure at any step goes straight to onError.
        ItvSession.getInstance()
                .home()
                .alsoPromise(m -> {// get session and find program
                    manager.set(m);// reuse current context
                    return checkParental(programInfo);// restriction on the stream
                })
                .alsoPromise(p -> manager.get().edge.createPlaybackDetailsPromise(p)) //get the playback program details(at edge)
                .alsoPromise(AndroidTvApp::checkParental) //restriction on the real program
                .subscribe(new Promise.UICallback<CommonInfo>(activity) {
                    @Override
                    protected void onArrival(CommonInfo program) {
                        ItvLog.d(TAG, "Parental is not restricted for content: " + program);
                        // A passing check calls blockRestricted, which schedules the next recheck,
                        // so checks repeat while a player stays held.
                        blockRestricted(activity, program);
                    }

                    @Override
                    protected void onError(Exception error) {
                        // The activity is closed only for ParentallyRestrictedException while a
                        // player is held; any other error leaves it open.
                        MinervaPlayer player = holdPlayer.get();
                        if (player != null && error instanceof ParentallyRestrictedException) {
                            activity.finish();
                        }
                    }
                });
    }

    /**
     * A null program counts as restricted.
     */
    private static Promise<CommonInfo> checkParental(CommonInfo program) {
        ItvLog.d(TAG, "checkParental(), program: " + program);
        if (program != null && !program.isRestricted()) {
            return Promise.forValue(program);
        } else {
            return Promise.forError(new ParentallyRestrictedException(null));
        }
    }

    @Override
    protected void onSepuko() {
        holdPlayer.get();
        super.onSepuko();
    }

    public PushNotificationsListener getPushNotificationsListener() {
        return pushNotificationsListener;
    }

    /**
     * On the main looper, processing moves to the network pipeline at MEDIUM priority; on any
     * other thread it runs inline.
     */
    private final PushNotificationsListener pushNotificationsListener = new PushNotificationsListener() {

        @Override
        public void onNotificationReceived(PushNotificationsHandler notificationsHandler, PushNotificationPayload payload) {
            ItvLog.d("DebugPushNotifications", "notification received on thread: " + Thread.currentThread());
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Pipeline.Task task = new Pipeline.Task(() -> {
                    processNotificationReceived(notificationsHandler, payload);
                    return null;
                }, Pipeline.Priority.MEDIUM);
                ItvSession.getInstance().getBus().network.submit(task);
            } else {
                processNotificationReceived(notificationsHandler, payload);
            }
        }
    };

    private void processNotificationReceived(PushNotificationsHandler notificationsHandler, PushNotificationPayload notificationPayload) {
        // Foreground, or the handler allows showing in the background: the payload is cached and
        // shown unless the push activity is already resumed. Background with show-on-next-launch:
        // it is cached only. Any other case drops it.
        if (isSingleActivityActive() || notificationsHandler.shouldShowNotificationWhenOnBackground()) {
            ItvLog.d("DebugPushNotifications", "processNotificationRecevied() will show notification now!");
            PushNotificationsCache.getInstance().save(notificationPayload);
            if (!isPushNotificationActivityActive.get()) {
                // currentActivity is read when the posted runnable runs, not when it is posted.
                mHandler.post(() -> NotificationConfig.showNotification(currentActivity, notificationPayload));
            }
        } else if (!isSingleActivityActive() && notificationsHandler.shouldShowNotificationOnNextLaunch()) {
            ItvLog.d("DebugPushNotifications", "processNotificationRecevied() will save notification!");
            PushNotificationsCache.getInstance().save(notificationPayload);
        }
        //else do nothing
    }

    public synchronized boolean isSingleActivityActive() {
        return mSingleActivityInstances > 0;
    }

    public void setPushNotificationActivityConsideredAsShown(boolean isPopupActivityConsideredAsShown) {
        this.isPushNotificationActivityConsideredAsShown = isPopupActivityConsideredAsShown;
    }

    public boolean isPushNotificationActivityConsideredAsShown() {
        return isPushNotificationActivityConsideredAsShown;
    }

    private Application.ActivityLifecycleCallbacks activityLifeCycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityNamesList.add(activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Incremented on start and decremented on stop. Example: two started instances give 2;
            // after one stops, the count is 1 and the app still counts as active.
            if (activity instanceof SingleActivity) {
                mSingleActivityInstances++;
                setPushNotificationActivityConsideredAsShown(false);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resume and pause bracket the period in which a new notification is cached but not
            // shown again.
            if (activity instanceof PushNotificationActivity) {
                isPushNotificationActivityActive.set(true);
                isPushNotificationActivityConsideredAsShown = false;
            }

        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity instanceof PushNotificationActivity) {
                isPushNotificationActivityActive.set(false);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity instanceof SingleActivity) {
                mSingleActivityInstances--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityNamesList.remove(activity.getClass().getSimpleName());
        }
    };

    @Override
    public int matchResourceId(int resId) {
        // On the STB model the id is mapped through the overrides; elsewhere it is returned
        // unchanged.
        return isSTB() ? STBOverridesImpl.matchId(resId) : resId;
    }

    private static final String ANDROID_TV_STB_DEVICE_ID = BuildConfig.DEVICE_STB_MODEL;

    private static boolean isSTB() {
        // An unset model disables STB detection entirely.
        if (TextUtils.isEmpty(ANDROID_TV_STB_DEVICE_ID)) return false;

        // Exact, case-sensitive match with Build.MODEL.
        return Build.MODEL.equals(ANDROID_TV_STB_DEVICE_ID);
    }

    private static DeviceFollowData.DeviceType getDeviceType() {
        // STB takes precedence over Fire TV. ItvLog.IS_FIRE_TV must already be set, as
        // createSession does before calling this.
        return isSTB() ? DeviceFollowData.DeviceType.ANDROID_TV_STB
                : ItvLog.IS_FIRE_TV ? DeviceFollowData.DeviceType.FIRE_TV : DeviceFollowData.DeviceType.ANDROID_TV;
    }

    private GoogleAnalyticsManager mGoogleAnalytics = null;


    @Override
    protected ItvSession createSession() {
        // Set first because the purchase check and getDeviceType below read it.
        ItvLog.IS_FIRE_TV = TvUtils.isFireTV(this);
        Collection<ServicePackage.Feature> featureSet = new HashSet<>();
        featureSet.add(ServicePackage.Feature.MXRECOMMENDATIONS);

        // Purchases are never enabled on Fire TV; elsewhere the boolean resource decides.
        boolean enableInAppPuerchases = !ItvLog.IS_FIRE_TV
                && getResources().getBoolean(R.bool.enable_in_app_purchases);

        if (enableInAppPuerchases) {
            featureSet.add(ServicePackage.Feature.PURCHASE_ALLOWED);
        }

        // Registered before the session is constructed.
        EpgDataManager.defaultScheduleBrowseClass = AndroidTvSchedule.class;

        ItvSession session = new ItvSession(this, getDeviceType(), featureSet,
                false,
                new CasIdProvider(), null);

        return session;
    }

    private static LockParentalHandler getLockParentalHandler() {
        // Lazily created static instance shared by both static entry points below.
        if (lockParentalHandler == null) {
            lockParentalHandler = new LockParentalHandler();
        }
        return lockParentalHandler;
    }

    public static void cancelLockParentalCheck() {
        getLockParentalHandler().cancelLockParentalCheck();
    }

    public static void startLockParentalCheck(int inBackgroundMinutes) {
        getLockParentalHandler().startLockParentalCheck(inBackgroundMinutes);
    }

    public String getLastCreatedActivityName() {
        // Name of the newest activity still alive, or null when none remain.
        if (activityNamesList.size() > 0) {
            return activityNamesList.get(activityNamesList.size() - 1);
        }
        return null;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // Supplies WorkManager's configuration through Configuration.Provider, logging only at
        // WARN and above.
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Log.WARN)
                .build();
    }

    private void initializeAccessability() {
        final AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (am != null) { // just in case
            // Requires both accessibility and touch exploration to be on. If the manager is null,
            // the previous value is kept.
            talkbackIsEnabled = USE_TALKBACK && am.isEnabled() && am.isTouchExplorationEnabled();
        }
    }

    public boolean isTalkbackEnabled() {
        return talkbackIsEnabled;
    }

    // ignore FinalizerWatchdogDaemon timeouts instead of crashing the app
    private boolean shouldIgnoreExceptionForThread(Thread t, Throwable e) {
        // Only a TimeoutException on a thread with this exact name is ignored; everything else
        // still reaches the saved handler.
        String name = t.getName();
        if (name.equals("FinalizerWatchdogDaemon") && e instanceof TimeoutException) {
            ItvLog.i(TAG, "shouldIgnoreExceptionForThread, FinalizerWatchdogDaemon, TimeoutException, brand: " + Build.BRAND + ", model: " + Build.MODEL);
            return true;
        } else {
            return false;
        }
    }
}
