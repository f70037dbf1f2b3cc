package com.vallenex.itvfusion.tv.yourtv;
import android.content.Intent;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UserMigrationType;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.backoffice.MigrationData;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.constants.ResyncSessionParameter;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.throwables.ChannelMissingException;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding.AiOnboardingHelper;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.login.NoInternetErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackOrigin;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SingleActivity extends BaseTvActivity implements
        ItvSession.CredentialsProvider, Promise.Hopeful,
        ActionListener, SessionExpireListener,
        PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate,
        KeypadChannelSwitchView.Callbacks,
        TrackingDataManager.StreamStatusListener,
        ConnectionListener, OnResyncCommandReceivedListener,
        SearchFragment.Callbacks,
        EpgView.EpgNavigationListener,
        OnVoiceCommandReceivedListener,
        RemoteKeyEmulator, UxByService.ResyncContext {

    private static final String TAG = "SingleActivity";

    private static final String AUTO_PLAY_KEY = "SingleActivity.auto_play";

    private AiOnboardingHelper aiOnboardingHelper;
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private InappPipHelper inappPipHelper;
    private EasController mEASController;
    private ManagerHolder managers;
    private FullscreenOverlayInfoView overlayInfoView;
    private PlaybackFragment playbackFragment;
    private RecentlyWatchedChannelsFragment recentlyWatchedFragment;
    private ItvSession session;

    private ChannelListObject mChannelListObject; // Currently selected
    private Stripe mChannelListStripe;

    /**
     * This counts contents played in a row without user activity and is reset by setUserActive.
     */
    private int consecutiveContentCount;

    private Handler handler = new Handler();

    private final Runnable resyncEpgRunnable = this::resyncEpgChannelLineup;

    private AnalyticsEventListener analyticsListener;

    /**
     * A null intent or a missing extra both mean no autoplay.
     */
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
        // Focus is reported only once the fragment has a view; before that the answer is false.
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

    @Override
    public void tuneToChannel(final TvChannel channel) {
        final TvChannel[] currentLineup = getChannelLineup();
        managers.epg.ensureChannelLineup(channel, currentLineup)
                .subscribe(new Promise.UICallback<TvChannel[]>(this) {
                    @Override
                    protected void onArrival(TvChannel[] channels) {

                        // This is a reference comparison. The lineup is replaced only when a
                        // different array came back, because setChannelLineup also clears the
                        // selected channel list object and stripe.
                        if (currentLineup != channels) {
                            setChannelLineup(channels);
                        }

                        if (!isEpgToFront()) {
                            // fullScreenInfoFragment must be non-null whenever the EPG is not in
                            // front.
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

    private boolean isAutoPlay() {
        // Pending AI onboarding forces autoplay regardless of the intent flag. The intent flag
        // counts only when live autotune is enabled.
        boolean shouldShowAiOnboarding = aiOnboardingHelper.shouldShowAiOnboarding();
        boolean isAutoPlayFromIntent = isAutoPlay(getIntent()) && LiveAutotuneHelper.Companion.enabled() ;
        return shouldShowAiOnboarding || isAutoPlayFromIntent;
    }

    private void startAutoPlay() {
        boolean isAutoPlay = isAutoPlay();

        ItvLog.d(TAG, "startAutoPlay(), isAutoPlay()=" + isAutoPlay);

        if (isAutoPlay) {
            bringPlaybackToFront();

            // Navigation is shown over the player unless the session asks to launch fullscreen.
            if (!managers.sessionData.hasLaunchFullscreen()) {
                ItvSession.getInstance().postOnUIThread(this::showNavigation);
            }

            if (mEASController != null && mEASController.isEasActive()) {
                // While an emergency alert is active, autoplay is skipped and the intent flag is
                // cleared, so later isAutoPlay checks no longer see it.
                setAutoplay(getIntent(), false);
            } else {
                getFullScreenInfoFragment().autoplay();

                //TRY TO SEND INAPP PIP DIRECTLY ON LAUNCH
                inappPipHelper.tryEnterInappPipOnAppStart();
            }
        }
    }

    // ********************************************************************************************
    // *                        BINGE AUTOPLAY USER ACTIVITY
    // ********************************************************************************************

    private long lastUserActivityTime;

    public void setUserActive() {
        lastUserActivityTime = System.currentTimeMillis();
        // Any user activity restarts the binge episode count as well as the idle timer.
        consecutiveContentCount = 0;
    }

    public void increaseConsecutiveContentCount() {
        consecutiveContentCount++;
    }

    public boolean isUserIdle() {
        final int episodesLimit = managers.sessionData.getBingeAutoplayEpisodesCount();
        final long timeLimitSeconds = managers.sessionData.getBingeAutoplayTimeLimitSeconds();

        // BINGE_NO_LIMIT turns off each check on its own. For example, with a limit of 3 the user
        // counts as idle from the third consecutive content on. With 3600 seconds, idle means more
        // than 3,600,000 ms since setUserActive. Until setUserActive is called,
        // lastUserActivityTime is 0, so any time limit counts as already passed.
        return (episodesLimit != SessionDataManager.BINGE_NO_LIMIT && consecutiveContentCount >= episodesLimit)
                || (timeLimitSeconds != SessionDataManager.BINGE_NO_LIMIT && lastUserActivityTime
                + TimeUnit.SECONDS.toMillis(timeLimitSeconds) < System.currentTimeMillis());
    }

    protected void ensureTrackingDataManager() {
        ItvLog.d(TAG, "ensureTrackingDataManager()");

        try {
            // Instantiation needs managers. Without them, the listener is attached only if another
            // caller already created the manager.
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
            // On failure the activity carries on without stream status callbacks.
            ItvLog.d(TAG, "ensureTrackingDataManager() failed", e);
        }

    }

    @Override
    public void onStreamForbidden(int stream, int reason, List<IdTitle> deviceInUse) {
        if (playbackFragment != null) {
            // Playback is stopped before the concurrency error is shown.
            playbackFragment.stopPlayback(false, true);
            playbackFragment.showPrmConcurrencyError(reason, deviceInUse);
        }
    }

    private boolean isLoginWithMacForOtt;

    public ItvSession.LoginData generateLoginData(String username, String password, String capchaToken) {
        return generateLoginData(username, password, capchaToken,
                SessionDataManager.UsernameType.getByValue(getString(R.string.default_username_type)));
    }

    public ItvSession.LoginData generateLoginData(String username, String password, String capchaToken, SessionDataManager.UsernameType usernameType) {
        // MAC-based login is requested only when the flag is set and the password is empty. A null
        // password throws here.
        return generateLoginData(username, password, capchaToken, usernameType, isLoginWithMacForOtt && password.isEmpty());
    }

    public ItvSession.LoginData generateLoginData(String username, String password, String capchaToken, SessionDataManager.UsernameType usernameType, boolean isLoginWithMacForOtt) {
        final boolean supportSubaccounts = this.getResources().getBoolean(R.bool.support_subaccounts);
        return new ItvSession.LoginData(username, password, capchaToken, LoginUtils.getDeviceName(this), usernameType, supportSubaccounts,
                null, UserMigrationType.NONE, isLoginWithMacForOtt);
    }

    public AnalyticsEventListener getAnalyticsListener() {
        return analyticsListener;
    }

    // ********************************************************************************************
    // *                             CHANNEL LINEUP HANDLING
    // ********************************************************************************************

    private Promise.Holder hopes = null;

    public void setChannelListStripe(Stripe channelListStripe) {
        // Searchable stripes never replace the lineup; handleChannelListStripeClick plays their
        // assets directly.
        if (isSearchableStripe(channelListStripe)) {
            return;
        }
        // This must run before the stripe field is assigned, because unsetChannelLineup nulls both
        // mChannelListStripe and mChannelListObject.
        unsetChannelLineup();
        mChannelListStripe = channelListStripe;
        if (channelListStripe != null) {
            channelLineupPromise = hope(
                    channelListStripe.getPagingPromise()
                            .then(managers.edge.getBus().cpu, ls -> ls.toArray(new TvChannel[0])));
            channelLineupPromise.subscribe(epgLineupCallback);
        }
    }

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
            // This has its own callback instead of epgLineupCallback, so playback starts only
            // after the lineup name has been resolved and applied.
            channelLineupPromise.subscribe(new Promise.UICallback<TvChannel[]>(this) {
                @Override
                protected void onArrival(TvChannel[] channels) {
                    // The array is assigned directly rather than through updateChannelLineup, so
                    // the name is resolved once, in the chained subscribe below.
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
                    // On failure the previous lineup, or the EPG default when none was set, is
                    // reapplied so the lineup name is refreshed.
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


    private TvChannel[] channelLineup;
    private Promise<TvChannel[]> channelLineupPromise;

    public void setChannelLineup(TvChannel[] channels) {
        unsetChannelLineup();
        updateChannelLineup(channels);
    }

    /**
     * The old promise is unsubscribed and dropped from hopes so a late result cannot overwrite the
     * new lineup. hopes must be non-null whenever a lineup promise exists. The channelLineup array
     * itself is kept until it is replaced.
     */
    public void unsetChannelLineup() {
        if (channelLineupPromise != null) {
            channelLineupPromise.unsubscribe(epgLineupCallback);
            hopes.remove(channelLineupPromise);
        }
        mChannelListObject = null;
        mChannelListStripe = null;
    }

    @SuppressWarnings("unchecked")
    private Promise<String> getChannelListNamePromise() {
        // The result is null, meaning no lineup name, when no list is chosen, when the chosen list
        // is all channels, or when the stripe matches no known channel list.
        return session.makePromise("getChannelListNamePromise", () -> {
            Promise<String> ret = (Promise<String>) Promise.forValue((String) null);

            if (mChannelListObject != null) {
                //in case there is a chosen channel list by user, use its name unless it is the full list
                ret = (Promise<String>) Promise.forValue(mChannelListObject.isAllChannels() ? null : mChannelListObject.getName());
            } else if (mChannelListStripe != null) {
                //in case there is a chosen channel list (by stripe) by user, search for its name in all channel lists
                List<ChannelListObject> channelLists = SyncAdapter.valueForPromise(managers.epg.promiseChannelLists());
                ChannelListObject channelList = ChannelListObject.findChannelListByStripe(mChannelListStripe, channelLists);
                if (channelList != null) {
                    ret = (Promise<String>) Promise.forValue(channelList.getName());
                }
            }
            return ret;
        });
    }

    public void updateChannelLineup(TvChannel[] channels) {
        channelLineup = channels;
        if (managers != null && managers.epg != null) {
            getChannelListNamePromise().subscribe(this::handleChannelListName);
        }
    }

    /**
     * A null future clears the lineup name. Any exception from future.get() is swallowed, leaving
     * the name and the EPG as they were.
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
     * This returns null whenever managers or the EPG manager is missing, even if a lineup was set.
     * Otherwise an explicit lineup takes precedence over the EPG default.
     */
    public TvChannel[] getChannelLineup() {
        return (managers != null && managers.epg != null)
                ? channelLineup != null
                ? channelLineup
                : managers.epg.getChannelLineup()
                : null;
    }

    private void showNoNetworkOverlay() {
        ItvLog.d(TAG, "showNoNetworkOverlay");
        // The overlay is skipped when the full no-internet screen is already up, so both are never
        // stacked.
        if (!hasNoInternetErrorFragment()) {
            TvUtils.hideSoftKeyboard(this);
            closeTopFragments();
            overlayInfoView.bootstrapNoConnectionOverlay();
        }
    }

    /**
     * A full error screen is shown before login or when there is no home screen. During playback
     * nothing is shown; otherwise an overlay is shown.
     */
    public void showNoNetworkScreen() {
        ItvLog.d(TAG, "showNoNetworkScreen");
        if (!isLoggedIn(this) || getHomeFragment() == null) {
            showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.AUTOLOGIN);
        } else if (!isPlaybackToFront()) {
            showNoNetworkOverlay();
        }
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        ItvLog.d(TAG, "onConnectionChanged, isConnected" + isConnected);
        if (!isConnected) {
            showNoNetworkScreen();
        }
        // The main fragment is notified of every change, including after the error handling above.
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main);
        if (mainFragment instanceof ConnectionListener) {
            ((ConnectionListener) mainFragment).onConnectionChanged(isConnected);
        }
        // Playback is retried only once connected, and only when a playback fragment exists but is
        // inactive, no play request is pending, and neither the top-ten screen nor the no-internet
        // screen is showing.
        if (isConnected && getPlaybackFragment() != null && !getPlaybackFragment().isActive() && fullScreenInfoFragment != null && !fullScreenInfoFragment.isRequestingPlay() && !isShowingTopTenFragment() && !hasNoInternetErrorFragment()) {
            overlayInfoView.hide(false);
            playbackFragment.retryPlayback();
        }
    }

    @Override
    public void onResyncCommandReceived(StbManager.ResyncCommand command) {
        ItvLog.d(TAG, "Resync command received: " + command.toString());
        switch (command.getType()) {
            case CHANNELS:
                // A CHANNELS command only schedules a lineup reload 11000 ms later. Each command
                // posts another run, and earlier pending runs are not cancelled here.
                handler.postDelayed(resyncEpgRunnable, 11000);
                break;
            case GENERAL:
            case DEVICE:
            case ACCOUNT:
                // A full session resync follows, so any pending channel-lineup reload is dropped
                // before it starts.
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
                // Resync data that cannot be parsed is ignored, and no resync starts.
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

    public void refreshHome(boolean checkIfOnHome) {
        // Passing true refreshes the home fragment even when the main view is not in front.
        if (isMainViewToFront() || checkIfOnHome) {
            HomeFragment homeFragment = getHomeFragment();
            if (homeFragment != null) {
                homeFragment.refresh();
                homeFragment.onUserUpdated();
            }
        }
    }

    private void refreshSecondaryView() {
        // Secondary views are refreshed only while in front and only if they implement
        // Refreshable.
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
     * Setting the current list or stripe again refetches its lineup. This works because the field
     * value is passed as an argument before unsetChannelLineup nulls the field.
     */
    private void refreshLineupOnParental() {
        if (mChannelListObject != null) {
            setChannelListObject(mChannelListObject);
        } else if (mChannelListStripe != null) {
            // A searchable stripe returns early in setChannelListStripe, so it is not refetched.
            setChannelListStripe(mChannelListStripe);
        }
    }

    private void resyncEpgChannelLineup() {
        // A resync that fires before managers exist is dropped, not retried.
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

        // The reload promise is held through hope() like the other lineup promises.
        hope(session.reloadChannelLineup()).subscribe(callback);
    }

    public void resyncSession(ResyncSessionParameter parameter) {
        // Config collection is turned off before the resync is requested, and the resync callback
        // is set only after the request is made.
        session.setEnableConfigCollection(false);
        session.resyncSession(parameter);
        resumeResync();
    }

    private void resumeResync() {
        session.setResyncCallback(mResyncCallback);
    }
}
