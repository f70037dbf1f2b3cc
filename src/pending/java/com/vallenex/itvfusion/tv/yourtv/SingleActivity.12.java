package com.vallenex.itvfusion.tv.yourtv;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Toast;
import android.widget.ViewAnimator;
import androidx.lifecycle.Lifecycle;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ResyncSessionParameter;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.multiscreen.UIState;
import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackOrigin;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.SmallNotificationView;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.utils.DataCleanupService;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import com.vallenex.itvfusion.tv.yourtv.widget.PlayerAnalyticsView;
import com.vallenex.itvfusion.tv.yourtv.widget.UpdateFragment;
import com.vallenex.itvfusion.tv.yourtv.widget.UserHintPopupWindow;

public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider,
        Promise.Hopeful, ActionListener, SessionExpireListener, PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate,
        KeypadChannelSwitchView.Callbacks, TrackingDataManager.StreamStatusListener, ConnectionListener,OnResyncCommandReceivedListener,
        SearchFragment.Callbacks, EpgView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {
    
    private Handler handler = new Handler();
    private boolean mNeedRestart = false;
    
    private PlayerAnalyticsView analyticsView;
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private ChannelListObject mChannelListObject;
    private Stripe mChannelListStripe;
    private EasController mEASController;
    private ManagerHolder managers;
    private PlaybackFragment playbackFragment;
    private ItvSession session;
    private ViewAnimator viewSwitcher;
    private PlayerAnalyticsSettingsStore playerAnalyticsSettings = ItvSession.getInstance().getPlayerAnalyticsSettings();

    /**
     * When a restart is pending, the activity restarts instead of refreshing its views. Otherwise
     * the home screen, companion device and playback info are refreshed in place. This path
     * expects playbackFragment and fullScreenInfoFragment to be set, since neither is null-checked
     * here.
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
            // The expire listener is registered again after the refresh.
            AndroidTvApp.getInstance().setSessionExpireListener(this);
        }
    }

    /**
     * The current list and stripe are held in locals because setChannelLineup(null) comes before
     * they are applied again. Their paging promises forget their results first, so re-setting them
     * does not reuse pages loaded before the EPG update.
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
        // Only request code 342 restarts the activity and resyncs immediately; other results go
        // only to super.
        if (requestCode == 342) {
            resyncImmediate();
        }
    }
    
    /**
     * The activity restart is requested before the resync starts.
     */
    private void resyncImmediate(){
        restartActivity();
        resyncSession(ResyncSessionParameter.Immediate.INSTANCE);
    }
    
    private RecentlyWatchedChannelsFragment recentlyWatchedFragment;
    private CommonInfo focusedAsset;

    /**
     * Updates, hides and shows are skipped until the fragment has a view.
     */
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

    private boolean oneTimePlaybackOnBackground = false;
    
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
     * Stream saver is skipped while an EAS channel is playing or the EAS crawler is running.
     */
    public boolean needStreamSaverSkip() {
        return TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback())
                || mEASController != null && mEASController.isCrawlerRunning();
    }

    /**
     * The back-to-EAS hint shows only while EAS is active, its crawler is not running, and neither
     * the switch state nor the current playback is already on the EAS channel. The jump-to-now
     * hint is hidden whenever it shows.
     */
    private void updateEasPopup() {
        if (mEASController != null && mEASController.isEasActive()
                && !mEASController.isCrawlerRunning() && !mEASController.isSwitchedToEasChannel()
                && !TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback())) {

            // The text with the EAS channel number is built only when the popup is created. An
            // open popup keeps its text until dismissEasPopup clears it.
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

    /**
     * Clearing the reference also lets setEpgNavigationHintVisible show the jump-to-now hint
     * again, because that hint is blocked while this reference is set.
     */
    private void dismissEasPopup() {
        if (popupWindowBackToEas != null) {
            popupWindowBackToEas.dismiss();
            popupWindowBackToEas = null;
        }
    }

    private UIState mPreEasState;

    /**
     * Does nothing when no pre-EAS state was saved; otherwise the mute state from before EAS is
     * applied again.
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

    public UserHintPopupWindow popupWindowBackToNow;
    private UserHintPopupWindow popupWindowBackToEas;

    /**
     * The text is used only when the popup is first created, so an existing popup keeps the text
     * from that moment. Showing is refused while the back-to-EAS popup exists.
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

    private boolean goBackToFullscreen;
    private boolean showAiOnGoBackToFullscreen;

    private int fullscreenBackStackEntryCount = 0;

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

    /**
     * Child fragments may take focus only while the headers menu is closed.
     */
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

    public void selectHome(){
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            popBackstackToHome();
            showNavigation();

            homeFragment.startHeadersTransition(true);
            homeFragment.selectHome();
        }
    }

    public void selectEpgFragment() {
        final HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            popBackstackToHome();
            showNavigation();

            homeFragment.selectEPG();
            // The header transition runs 300 ms after the EPG is selected, and only if the
            // activity is still resumed by then.
            handler.postDelayed(() -> {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    homeFragment.startHeadersTransition(false);
                }
            }, 300);
        }
    }

    public void handleGuideKeyPress() {
        //Pressing the guide key should bring up the EPG
        if (managers != null && managers.sessionData.isAnonymousLogin()) {
            //Don't do anything for anonymous sessions
            return;
        }
        // If the EPG is showing with headers closed, the guide key brings playback to front, or
        // opens the menu when there is none. In every other case the EPG is shown with the current
        // or first schedule selected.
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
     * Smart highlights count as enabled only if both the session and its session data allow them.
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

    @Override
    public void onVoiceCommandReceived(final StbManager.VoiceCommand command) {
        final String query = command.getQuery();
        switch (command.getAction()) {
            case SEARCH:
                final ItvObjectType objectType = command.getSearchType().getObjectType();
                // With autoplay, the search-and-play promise is started with poke, and its result
                // and errors are not handled here.
                if (command.isAutoplay()) {
                    TvUtils.promiseSearchAndPlay(this, query, objectType).poke();
                } else {
                    presentSearch(query, objectType, null);
                }
                break;
            // A tune with no matching channel shows a toast with the query; success needs no
            // action.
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
            // Other voice actions are ignored.
            default:
                break;
        }
    }
    
    private BaseInputConnection inputConnection = null;
    /**
     * The input connection is created once, bound to the main view, and reused. A full press is a
     * down event followed by an up event, and it counts as handled if either event was accepted.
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
     * On the main thread the key is sent from the background thread and true is returned at once,
     * so true only means the key was queued. Off the main thread the key is sent directly and the
     * real result is returned.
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
     * Keys with no Android key code (zero or negative) are ignored.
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

    /**
     * No focused asset is reported while the headers menu is open.
     */
    public CommonInfo getFocusedAsset() {
        if(!isShowingHeadersMenu()) {
            return focusedAsset;
        }
        return null;
    }

    /**
     * App library items are not kept as the focused asset even though they are CommonInfo;
     * anything else clears it.
     */
    public void setFocusedAsset(Object focusedAsset) {
        if (focusedAsset instanceof CommonInfo && !(focusedAsset instanceof AppLibraryItem)) {
            this.focusedAsset = (CommonInfo) focusedAsset;
        } else {
            this.focusedAsset = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Small Notification View

    private SmallNotificationView smallNotificationView;

    public void showSmallNotificationView(PushNotificationPayload payload) {
        // The stub is inflated once and the view cached, because an inflated ViewStub is removed
        // from the layout and cannot be found again by id.
        if (smallNotificationView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.stub_small_notification_view);
            smallNotificationView = (SmallNotificationView) viewStub.inflate();
        }
        if (smallNotificationView != null) {
            smallNotificationView.setData(payload);
        }
    }

    /**
     * When playback was meant to be in front but nothing is playing, navigation is shown instead.
     */
    public void onAutoplayBlocked() {
        if (isPlaybackToFront() && !hasPlayback()) {
            showNavigation();
        }
    }

    public void onHomeResumed(boolean isFirstActivityWithinCurrentProcess) {
        // Focus is moved only for the first activity in the process, and only when a child other
        // than the first is displayed.
        if (isFirstActivityWithinCurrentProcess && viewSwitcher.getDisplayedChild() != 0) {
            ItvLog.d("SingleActivity", "onHomeResumed(), viewSwitcher focus to current child");
            viewSwitcher.getCurrentView().requestFocus();
        }
    }

    private View mVideoParent;
    private ViewGroup adContainer;

    public View getVideoParent() {
        return mVideoParent;
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Data Cleanup on Inactivity

    private long dataCleanupInactivityIntervalMillis;
    private long lastUserActivityTime;

    /**
     * Periodic inactivity check, disabled when the interval is zero or negative. If the user was
     * active within the interval, it reschedules for the rest of it. For example, with a 30 min
     * interval and last activity 10 min ago, it runs again in 20 min.
     */
    private void cleanupData() {
        if (dataCleanupInactivityIntervalMillis > 0)  {
            long now = System.currentTimeMillis();
            if (now - lastUserActivityTime < dataCleanupInactivityIntervalMillis) {
                scheduleDataCleanup(dataCleanupInactivityIntervalMillis - (now - lastUserActivityTime));
                ItvLog.d("SingleActivity", "clearApplicationUserData() rescheduled to run after %s because user was not idle.",
                        DetailedInfoProvider.formatDuration(SingleActivity.this, (int) ((dataCleanupInactivityIntervalMillis - (now - lastUserActivityTime)) / 1000), 1));
            } else {
                // timeSinceDataCleanup counts from one interval after the last cleanup, so a
                // cleanup happens only once two intervals have passed since it. With 30 min: last
                // cleanup 50 min ago gives 20, so recheck in 10 min; at 60 min it gives 30 and the
                // cleanup is scheduled. A cleanup 10 min ago gives -20, so recheck in 50 min.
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


}
