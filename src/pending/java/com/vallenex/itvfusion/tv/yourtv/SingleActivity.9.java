package com.vallenex.itvfusion.tv.yourtv;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.playback.AdsPlayerController;
import com.vallenex.android.playback.AdsPlayerControllerBase;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding.AiOnboardingHelper;
import com.vallenex.itvfusion.tv.yourtv.eas.EASFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.home.MainSecondaryPlaybackIndexListener;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStartPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.remote.BrandingRemoteKeyTransformer;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;

/**
 * Hosts the main UI in a ViewAnimator. The code treats index 0 as home (clears the background and
 * refreshes home), index 1 as the secondary container (R.id.secondary) and index 2 as full-screen
 * playback.
 */
public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful,
        ActionListener, SessionExpireListener, PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate,
        KeypadChannelSwitchView.Callbacks, TrackingDataManager.StreamStatusListener, ConnectionListener,
        OnResyncCommandReceivedListener, SearchFragment.Callbacks, EpgView.EpgNavigationListener,
        OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {
    private ViewAnimator viewSwitcher;
    private boolean isKeyCodeComingFromOutsideApp = false; // whether the key code comes from outside the app
    private Handler handler = new Handler();
    private boolean hasViewSwitcherAnimations = true;
    private ManagerHolder managers;
    private KeypadChannelSwitchView mKeypadChannelSwitchView;
    private PlaybackFragment playbackFragment;
    private boolean showAiOnGoBackToFullscreen;

    private Runnable inappPipFullscreenVisibilityChangeRunnable = new Runnable() {
        @Override
        public void run() {
            inappPipHelper.refreshInappPipMode(true);
        }
    };
    private InappPipHelper inappPipHelper;
    private StreamSaverActivityHelper streamSaverActivityHelper;
    private AdsPlayerController adsPlayerController;
    private AiOnboardingHelper aiOnboardingHelper;
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private int mRememberedChild;
    private View mVideoParent;
    private EasController mEASController;
    private EASFragment mEASFragment;

    public boolean isFragmentWithTagShown(String fragmentName) {
        String topFragment = getTopFragmentName();
        return topFragment.equals(fragmentName);
    }

    private void setCurrentTheme() {
        // apply currently active theme
        int theme = R.style.AppTheme;
        // The theme varies only on the secondary container. VideoDetailsFragment supplies its own
        // theme, and unknown fragments get AppTheme.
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


    private void notifyInappPipFullscreenVisibilityChange() {
        // if there are viewSwitcher animations - post delayed
        if (hasViewSwitcherAnimations) {
            // Removing the pending runnable first collapses rapid switches into one PiP refresh,
            // 200 ms after the last switch, so it runs after the switch animation.
            handler.removeCallbacks(inappPipFullscreenVisibilityChangeRunnable);
            handler.postDelayed(inappPipFullscreenVisibilityChangeRunnable, 200);
        } else {
            inappPipFullscreenVisibilityChangeRunnable.run();
        }
    }

    private void setRememberedChild(int rememberedChild) {
        this.mRememberedChild = rememberedChild;
    }

    private void setDisplayedChild(int viewSwitcherDisplayedChild) {
        final int fromIndex = viewSwitcher.getDisplayedChild();
        // True only when the index actually changes. Re-selecting the shown child skips the
        // switch, the PiP notice, the theme and the display-index callbacks. It still resets the
        // remembered child, clears go-back-to-fullscreen for index 2 and re-evaluates video
        // visibility.
        boolean firstTime = fromIndex != viewSwitcherDisplayedChild;
        boolean playbackIsShown = viewSwitcherDisplayedChild == 1;
        // The remembered child is reset to -1 on every call, even when the index does not change.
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

        if (viewSwitcherDisplayedChild == 2) {
            setGoBackToFullscreen(false);
        }

        updatePlaybackVisibility();

        if (firstTime) {
            // Going from playback (2) back to the secondary container (1) refreshes the secondary
            // view.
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
                // Posted so the no-network screen appears after this switch completes. It is never
                // shown when switching to playback (index 2).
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
                // The callback is skipped while the fragment has no view.
                if (null != fragment.getView())
                    ((MainSecondaryPlaybackIndexListener) fragment).onIndexViewChanged(viewSwitcherDisplayedChild);
            }
        }
    }

    public void updatePlaybackVisibility() {
        // Only on the secondary container (1) can the video be hidden. That happens when there is
        // no playback, or when details info or the smart highlight is shown. On every other index
        // it is restored.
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

    public void hidePlayback() {
        if (!isPlaybackToFront() && (inappPipHelper.isInInappPip() == false)) {
            ItvLog.d("SingleActivity", "hidePlayback()");
            // move the video almost entirely off screen
            ViewGroup.MarginLayoutParams params = getMarginParams();
            // The video is moved rather than removed. On a 1920x1080 screen the margins become
            // 1916 and 1076, so only a 4x4 pixel corner stays on screen. This is skipped while
            // playback is in front or in-app PiP is active.
            params.setMargins(mScrenWidth - 4, mScreenHeight - 4, 0, 0);
            mVideoParent.setLayoutParams(params);
        }

        // A pending nav-panel update is applied as soon as playback is not in front, whether or
        // not the video was moved.
        if (!isPlaybackToFront() && UxByService.getInstance().isPendingNavPanelUpdate() == true) {
            UxByService.getInstance().onResyncAccountReceived(this);
        }
    }

    public void unhidePlayback() {
        // The video keeps its offset while in-app PiP or the AI companion is visible.
        if ((inappPipHelper.isInInappPip() == false) && (isAiCompanionVisible() == false)) {
            ItvLog.d("SingleActivity", "unhidePlayback()");
            ViewGroup.MarginLayoutParams params = getMarginParams();
            params.setMargins(0, 0, 0, 0);
            mVideoParent.setLayoutParams(params);
        }
    }

    private ViewGroup.MarginLayoutParams getMarginParams() {
        ViewGroup.LayoutParams params = mVideoParent.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) params;
        } else {
            // When the current params are not margin params, only width and height carry over to
            // the new object. The caller then sets it back on the view.
            return new ViewGroup.MarginLayoutParams(params.width, params.height);
        }
    }

    /**
     * Order matters here. An open chooser is popped first and nothing else happens. Otherwise the
     * bookmark is saved before the binge overlay or navigation is dismissed. Navigation only
     * proceeds when hideScheduleInfo() reports nothing was hidden.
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
                // The ads controller is torn down only when leaving playback for navigation, not
                // when binge or schedule info consumed the key.
                destroyAdsPlayerController(true);
            }
        }
    }

    public CommonInfo getCurrentPlayback() {
        return playbackFragment != null ? playbackFragment.getCurrentPlayback() : null;
    }

    public boolean currentPlaybackIsAdult() {
        CommonInfo currentPlayback = getCurrentPlayback();
        // No current playback counts as not adult.
        return currentPlayback != null && currentPlayback.isAdultOrRatingIsAdult();
    }

    private void selectCurrentProgram() {
        CommonInfo currentPlayback = playbackFragment.getCurrentPlayback();

        // Recordings are TvPrograms but are excluded, so the EPG is only synced for live programs
        // and channels.
        if ((currentPlayback instanceof TvProgram && !(currentPlayback instanceof SingleRecording))
                || currentPlayback instanceof TvChannel) {

            EpgFragment epgFragment = getEpgFragment();
            if (epgFragment == null) {
                return;
            }
            // The schedule is re-selected when the EPG is not in front or the user has not moved
            // in it since resume. This avoids overriding the user's own EPG position.
            boolean selectSchedule = !isMainViewToFront() || !epgFragment.isUserNavigatedInEPGAfterResume();
            boolean isEASChannel = managers.easController.isSwitchedToEasChannel()
                    && FullScreenPlaybackInfo.getChannel(currentPlayback) != null
                    && FullScreenPlaybackInfo.getChannel(currentPlayback).getChannelType() == TvChannelUnit.ChannelType.EAS;

            // An EAS channel never moves the EPG selection.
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

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys are first mapped from the remote and then through branding. All checks below use
        // the transformed event.
        KeyEvent transformedEvent = RemoteControllerKeyHandler.getKey(event);
        transformedEvent = BrandingRemoteKeyTransformer.transform(transformedEvent);
        int keyCode = transformedEvent.getKeyCode();

        // Both down and up events of every non-BACK key are swallowed while loading.
        if (LoadingFragment.isShowing(getSupportFragmentManager()) && keyCode != KeyEvent.KEYCODE_BACK) {
            ItvLog.d("SingleActivity", "LoadingFragment is on display. Blocking all key press except BACK key");
            return true;
        }

        if (KeypadChannelSwitchView.isChannelNumberKey(keyCode)) {
            AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.NUMPAD);
        }

        boolean isEasActive = TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback());
        // The EAS fragment sees keys only when no key-up is awaited and EAS is active. Its
        // playback must also not be an EAS channel, unless full-screen playback (2) is shown. The
        // key is consumed only if the EAS fragment handles it.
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

        // Outside full-screen playback, or with the account list or keypad showing, or for
        // channel-number keys, the normal dispatch applies.
        if (!isPlaybackToFront() || isAccountListFragmentVisible() || mKeypadChannelSwitchView.isVisible() ||
                KeypadChannelSwitchView.isChannelNumberKey(keyCode)) {
            return super.dispatchKeyEvent(transformedEvent);
        } else if (adsPlayerController != null) {
            // keys not allowed during ads are consumed
            return !AdsPlayerControllerBase.allowKeyCode(transformedEvent) || super.dispatchKeyEvent(transformedEvent);
        }
        // The full-screen info overlay gets the first chance at the key. It is told whether
        // playback controls are visible.
        return fullScreenInfoFragment.dispatchKeyEvent(transformedEvent, playbackFragment.isControlsOverlayVisible())
                || super.dispatchKeyEvent(transformedEvent);
    }

    private boolean handleChannelKeys(KeyEvent keyEvent) {
        if (playbackFragment == null || fullScreenInfoFragment == null) {
            return false;
        }
        // Both down and up of CH+/CH- are consumed, but the work is done only on ACTION_DOWN.
        final boolean ACTION_DOWN = keyEvent.getAction() == KeyEvent.ACTION_DOWN;
        if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP || keyEvent.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN)) {

            // If the account list cannot be closed, the key falls through unhandled.
            if (!tryCloseTopFragments()) {
                return false;
            }

            // A channel key from outside the app always tunes the last or first channel and shows
            // playback.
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
                        // For VOD, playback is brought to front before switching to a live
                        // channel.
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

    private boolean handleExitKey(KeyEvent keyEvent) {
        boolean playbackInProgress = false;
        if (fullScreenInfoFragment != null && playbackFragment != null && !mKeypadChannelSwitchView.isVisible()
                && !KeypadChannelSwitchView.isChannelNumberKey(keyEvent.getKeyCode())) {
            // Work is done on ACTION_UP. The return value marks both down and up as consumed when
            // the key came from outside or playback is active.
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

    public void tryPlayFirstChannelIfComingFromOutside() {
        if (isKeyCodeComingFromOutsideApp) {
            fullScreenInfoFragment.playDefaultChannelLastPlayedOrFirstAvailable(new ExtraStartPlaybackParams().setDontBringPlaybackToFront(true));
        }
        // The flag is always cleared, so only the first call after an outside key starts playback.
        isKeyCodeComingFromOutsideApp = false;
    }

    public boolean handleOpenMenu(KeyEvent keyEvent) {
        // tryCloseTopFragments runs on both down and up, so top fragments close on key down. It is
        // skipped for non-MENU keys by short-circuit.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU && tryCloseTopFragments() && getHomeFragment() != null) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                // On Fire TV, MENU opens the guide instead of home.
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

    public boolean handleOpenAIe(KeyEvent keyEvent) {
        // The blue key is consumed whenever home exists. The AI companion is toggled only when
        // playback is in front and the AI manager is initialized.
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

    public boolean handleBackToLive(KeyEvent keyEvent) {
        // Top fragments are closed before the playback-in-front check, so they close even when the
        // key ends up unhandled.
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

    public void popBackstackToHome() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            // This walks from the top entry down and stops at the first entry whose name contains
            // HomeFragment.TAG, which is kept. Entries with a null name are treated as empty and
            // popped. With no home entry, everything is popped. popBackStack is asynchronous, so
            // the indices read here stay valid during the loop.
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
     * A false return means nothing was removed, and callers leave the key unhandled.
     */
    public boolean tryCloseTopFragments() {
        if (!tryCloseAccountsListOnTop()) {
            return false;
        }
        // remove all fragments on top
        removeFragmentsInRootContainer();
        return true;
    }

    public boolean tryCloseAccountsListOnTop() {
        AccountListFragment accountsFragment = findAccountsListFragment();
        if (accountsFragment != null) {
            // The account list is closed only for the initial user's session and when it sits on
            // top of the back stack, opened for an existing user. In any other state it blocks
            // closing.
            if (accountsFragment.isSessionWithInitialUser() && accountsFragment.isOnTopOfBackstackWhenOpenedForExistingUser()) {
                backFromAccountsListOnTop(false);
            } else {
                return false;
            }
        }
        return true;
    }

}
