package com.vallenex.itvfusion.tv.yourtv;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewAnimator;
import androidx.fragment.app.Fragment;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.models.PlayerAnalyticsEntry;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.UIState;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.eas.EASFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStopPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.PlayRequestData;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.topten.TopTenFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import com.vallenex.itvfusion.tv.yourtv.widget.PlayerAnalyticsView;
import java.util.Arrays;
import java.util.List;

/**
 * Single unified activity. Switches between separate Fragments.
 */
public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful, ActionListener, SessionExpireListener, PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate, KeypadChannelSwitchView.Callbacks, TrackingDataManager.StreamStatusListener, ConnectionListener, OnResyncCommandReceivedListener, SearchFragment.Callbacks, EpgView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {
    private static final long CONST_EXECUTE_AFTER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.auto_hide_controls_ms);
    private static final KeyEventLog LAST_KEY = new KeyEventLog();
    private String bingeMovieUri;
    private ManagerHolder managers;
    private ViewAnimator viewSwitcher;
    private PlaybackFragment playbackFragment;
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private boolean oneTimePlaybackOnBackground = false;
    private InappPipHelper inappPipHelper;
    private EasController mEASController;
    private KeypadChannelSwitchView mKeypadChannelSwitchView;
    private EASFragment mEASFragment;
    private UIState mPreEasState;

    private StreamSaverActivityHelper streamSaverActivityHelper;

    /**
     * while true, the MOVE_HOME key up is consumed without further handling
     */
    private boolean skipNavigateHomeKeyWhenAppWasInBackground = false;
    private Handler handler = new Handler();

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While the flag is set, a MOVE_HOME key up returns here before the reset below, so the
        // flag stays set until some other key comes up.
        if (skipNavigateHomeKeyWhenAppWasInBackground) {
            if (keyCode == KeyEvent.KEYCODE_MOVE_HOME) {
                return true;
            }
        }
        // Any key up other than MOVE_HOME clears the flag, so only the MOVE_HOME presses that come
        // before any other key are swallowed.
        skipNavigateHomeKeyWhenAppWasInBackground = false;

        // Digit keys open the keypad channel switcher only in two cases: a channel plays in front
        // with no guidance overlay and no PPV purchase running, or the EPG is in front without its
        // headers menu.
        if (((isPlaybackToFront() && GuidanceContainerFragment.getInstance(getSupportFragmentManager()) == null && fullScreenInfoFragment.isChannelPlayback() && !PpvUiMgr.getInstance().isPurchaseProcessInProgress()) || (isEpgToFront() && !isShowingHeadersMenu())) && KeypadChannelSwitchView.isKeypadChannelSwitchKey(keyCode)) {
            showKeypadChannelSwitchView(keyCode);
            return true;
        }

        // The handlers run in order and the first one that claims the event ends handling. Key up
        // also checks handleOpenAIe, which onKeyDown does not.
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
        // The parental fragment is cancelled only after playback is brought to front. The event
        // still goes on to super.onKeyUp below.
        if (keyCode == KeyEvent.KEYCODE_BACK && isFragmentWithTagShown("UnlockParentalFragment")) {
            // Back button press shall cancel un-finished Parental flow
            Fragment f = getSupportFragmentManager().findFragmentByTag("UnlockParentalFragment");
            if (f instanceof ParentalFragment) {
                bringPlaybackToFront();
                ((ParentalFragment) f).cancelParentalFragment();
            }
        }
        // Extra buttons also reach the playback fragment while it plays behind another screen.
        // dispatchKeyEvent is the left operand of ||, so it always runs, and the result is true if
        // either side consumed the event.
        boolean result = super.onKeyUp(keyCode, event);
        if (playbackFragment.isActive()) {
            if (PlaybackFragment.isAdditionalButtonActionInBackgroundPlayback(event.getKeyCode())) {
                result = playbackFragment.dispatchKeyEvent(event) || result;
            }
        }
        return result;
    }

    private void showKeypadChannelSwitchView(int keyCode) {
        // Channels are loaded into the switcher only once, on first use. If the EPG manager or its
        // channel list is missing or empty, nothing is shown.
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
        // A delete key never makes the switcher visible. It is forwarded only when the switcher is
        // already showing.
        if (!KeypadChannelSwitchView.isDelKey(keyCode)) {
            mKeypadChannelSwitchView.setVisibility(View.VISIBLE);
        }
        if (mKeypadChannelSwitchView.getVisibility() == View.VISIBLE) {
            mKeypadChannelSwitchView.onKeyUp(keyCode);
        }
    }

    /**
     * MEDIA_STOP is consumed on both down and up so no other handler sees it. The stop action runs
     * only on up.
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

    private void autoHideTrickplayBar() {
        if (playbackFragment != null && playbackFragment.allowAutoHideControlsOverlay()) {
            // Any pending hide is removed before a new one is posted, so at most one is queued and
            // the timer restarts on each call. A hide is posted only while the overlay is visible.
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
     * This runs after a delay, so it checks again that the activity is not finishing and the
     * fragment still has a view.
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
     * Hide the schedule info if it is presented
     *
     * @return true if had to hide
     */
    @Override
    public boolean hideScheduleInfo() {
        return fullScreenInfoFragment.hideScheduleInfoIfPresented();
    }

    public boolean showOrHideOverlayInfo(boolean isShow) {
        return fullScreenInfoFragment.setInfoVisible(isShow);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats and long presses of the same key are consumed here and never reach the handlers
        // below.
        if (!LAST_KEY.setIfNew(event)) {
            // repeat event or long press
            return true;
        }

        // Only a new key press marks the user active, and it does so before any handler can
        // consume the event.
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

        // Channel keys and extra playback buttons are tried only when the normal path did not
        // consume the event.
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

    private boolean onPlayKeyDown(int keyCode, KeyEvent event) {
        // R1 and L1 are consumed outright. L2 and R2 also send rewind or fast forward, but they
        // still fall through to super, so super decides their result.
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
        // A long BACK is consumed while AI onboarding is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowingAiOnboarding()) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    private boolean gamepadTriggerPressed = false;

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        if (isPlaybackToFront()) {
            return onPlayGenericMotionEvent(ev);
        }
        return super.onGenericMotionEvent(ev);
    }

    private boolean onPlayGenericMotionEvent(MotionEvent ev) {
        // The triggers use hysteresis: a pull above 0.5 fires once, and it fires again only after
        // both axes drop below 0.45. For example, an axis at 0.6 rewinds, 0.48 does nothing, and
        // 0.4 on both triggers re-arms. The event always goes on to super.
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

    public static boolean supportsPictureInPicture(Context context) {
        // Picture-in-picture needs API 24 (N) or later and the system PiP feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    @Override
    public void onParentalCheck(CommonInfo assetInfo) {
        // The second argument is the negation of the autoplay flag.
        getFullScreenInfoFragment().recheckParental(assetInfo, !isAutoPlay());
    }

    public FullScreenPlaybackInfo getFullScreenInfoFragment() {
        return fullScreenInfoFragment;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The PiP helper gets the first say. The player is suspended only when the helper did not
        // handle the hint and playback has started.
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

    @Override
    public boolean requestVisibleBehind(boolean requestVisibleBehind) {
        boolean result = super.requestVisibleBehind(requestVisibleBehind);
        // The value returned by super, not the requested one, drives the visible-behind state.
        onVisibleBehindChanged(result);
        return result;
    }

    @Override
    public void onVisibleBehindCanceled() {
        super.onVisibleBehindCanceled();
        onVisibleBehindChanged(false);
        // Once the system cancels visible-behind, playback is stopped.
        playbackFragment.stopPlayback();
    }

    private void onVisibleBehindChanged(boolean mode) {
        playbackFragment.setVisibleBehind(mode);
        if (mode) {
            // The displayed child is read before bringPlaybackToFront switches views, and then it
            // is stored with setRememberedChild.
            int displayedChild = viewSwitcher.getDisplayedChild();
            if (isPlaybackToFront()) {
                showNavigation();
            }
            bringPlaybackToFront();
            playbackFragment.hideControlsOverlay(false);
            setRememberedChild(displayedChild);
        }
        // In-app PiP is disabled for as long as visible-behind is on.
        disableInappPip(mode);
    }

    @Override
    public void onPlaybackRequested(boolean isSamePlayback) {
        ItvLog.d("SingleActivity", "onPlaybackRequested");
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.setGoFullscreenRowEnabled(true);
        }

        // Playback comes to front only for a new, non-autoplay request that was not flagged to
        // stay in the background. That flag lasts for a single request.
        if (!isAutoPlay() && !oneTimePlaybackOnBackground) {
            if (!isSamePlayback) {
                bringPlaybackToFront();
            }
        }
        updateEasPopup();
        inappPipHelper.refreshInappPipMode(false);
        oneTimePlaybackOnBackground = false;
    }

    @Override
    public void onPlaybackStart() {
        if (!isPlaybackToFront()) {
            showNavigation();
        }
        // When EAS is active and the new playback is not an EAS channel, EAS is stopped and the
        // pre-EAS UI state is dropped.
        if (mEASController != null && mEASController.isSwitchedToEasChannel() && !TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback())) {
            mPreEasState = null;
            mEASController.stopEas();
        }
        updateEasPopup();
        // The autoplay flag is cleared once any playback has started.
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
     * The fallback is chosen in this order: the top-ten replay, then the ads-discarded path, then
     * the last or first available channel.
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
                // The next content is captured now, before back is pressed. The EPG fragment is
                // looked up only when the delayed task runs 999 ms later, and it may be null by
                // then.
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
            // The discarded flag is cleared whichever ads branch ran.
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
        // If the finished playback is the binge movie just requested, this finish is ignored
        // entirely.
        if (bingeMovieUri != null && fullScreenInfoFragment != null && bingeMovieUri.equals(fullScreenInfoFragment.getLastRequestedPlayableUrl())) {
            ItvLog.d("SingleActivity", "onFinishPlayback - ignore this finish, a new playback will start in a second!");
            return;
        }
        if (playbackFragment != null) {
            // The intent and the playable are reset before deciding whether to autoplay.
            setIntent(new Intent());
            playbackFragment.updatePlayable(null, null, null, 0, null, null, null);
            // Nothing auto-plays when back was requested while playback was in front.
            if (!(isBackRequested && isPlaybackToFront())) {
                if (!isFinishing()) {
                    fullScreenInfoFragment.updatePlayable(true);
                    // This is read before showNavigation, because the check depends on which view
                    // is in front.
                    boolean showTopTenFragment = isShowingTopTenFragment();
                    showNavigation();
                    // Autoplay is skipped when the stop source forbids it, top-ten was showing,
                    // playback is visible behind, or live autotune is off. The visible-behind case
                    // also releases that mode.
                    if ((extraParams != null && !extraParams.playbackStopSourceAllowAutoPlay()) || showTopTenFragment || playbackFragment.isVisibleBehind() || !LiveAutotuneHelper.Companion.enabled()) {
                        if (playbackFragment.isVisibleBehind()) {
                            requestVisibleBehind(false);
                        }
                    } else {
                        // The autoplay flag is set before playLastAsset, so the next
                        // onPlaybackRequested does not bring playback to front.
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
        // These steps run even when there is no playback fragment.
        streamSaverActivityHelper.onFinishPlayback();
        inappPipHelper.onFinishPlayback();

        TopTenFragment topTenFragment = getTopTenFragment();
        if (topTenFragment != null) {
            topTenFragment.onFinishPlayback();
        }
        updateEasPopup();
        PpvUiMgr.getInstance().onFinishPlayback(getCurrentPlayback());
    }

    @Override
    public void showScheduleInfo() {
        if (isPlaybackToFront()) {
            // On an EAS channel, the EAS info is shown instead of the schedule info.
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


    private PlayerAnalyticsView analyticsView;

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

}
