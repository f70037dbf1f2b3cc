/*
 * Moves the video container between full size and a small corner window inside the activity, and
 * coordinates that in-app mode with the platform picture-in-picture. The constructor measures the
 * small window and adds a controls overlay to the video parent. enterInappPip and exitInappPip
 * then rewrite the parent's FrameLayout params and translation Z, and report each change through
 * Callbacks. Public entry points such as refreshInappPipMode, setDisabled,
 * setActivatedStatusAndApply and onUserLeaveHint choose between the two from the activity's
 * playback state. The flags isInInappPip and isInRealPIP are shared by all these paths: while real
 * PiP is on, the video stays full size even when in-app mode is entered.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.InappPipControlsView;

import java.lang.ref.WeakReference;

/**
 * Common class for Inapp PIP and real PIP.
 */
public class InappPipHelper implements InappPipControlsView.Callbacks {
    private static final String TAG = "InappPipHelper";

    /**
     * Read once, when the class loads, from the application resources; when false, entering,
     * exiting and activating in-app PiP do nothing.
     */
    private static final boolean INAPP_PIP_ENABLED_FOR_APP  = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.inapp_pip_enabled_for_app);
    private static final boolean ENTER_INAPP_PIP_ON_APP_START = false;

    private final int TRANSLATION_Z_TOP = 1;
    private SingleActivity singleActivity;
    private View videoParent;
    private Callbacks callbacks;
    private int safeZoneHorizontal;
    private int safeZoneVertical;
    private int inappPipWidth, inappPipHeight;
    /**
     * Starts from the stored user preference, but only if the feature is enabled for the app;
     * later changes go through setInappPipActivated.
     */
    private boolean inappPipActivated = PreferenceSetting.INAPP_PIP_ACTIVATE.getValueAsBoolean(AndroidTvApp.getInstance()) && INAPP_PIP_ENABLED_FOR_APP;
    private boolean isInInappPip = false;
    private boolean autoTuneChannelEnabled;
    private InappPipControlsView inappPipControlsView;
    /**
     * Remembers which view had focus before the controls took it; the reference is weak so it does
     * not keep that view alive, and it is cleared when the controls hide.
     */
    private WeakReference<View> focusedViewBeforeInappPipControls = new WeakReference<>(null);
    private boolean enteredInappPipOnAppStart = false;
    private boolean isInRealPIP = false;
    private boolean enableWhenNoPlayback = false;
    private boolean isDisabled = false;
    /**
     * Set before a notification activity is shown and cleared in onResume; while it is set,
     * inAppPictureInPictureAvailable returns false.
     */
    private boolean doNotEnterRealPip = false;
    /**
     * One-shot flag: onUserLeaveHint reads it and then resets it to true, so
     * setResizeOnUserLeaveHint(false) affects only the next leave hint.
     */
    private boolean resizeOnUserLeaveHint = true;

    private final int PREFERRED_MIN_WIDTH_DP = 220;

    /**
     * Runnable to exit the Inapp pip after a playback-end
     */
    private Runnable delayedExitInappPipRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by onFinishPlayback. If the platform PiP is showing, leaving it is handed to
            // the playback fragment; otherwise the in-app window is closed and the activity
            // recomputes playback visibility.
            if (isInRealPIP) {
                PlaybackFragment playbackFragment = singleActivity.getPlaybackFragment();
                if (playbackFragment != null) {
                    playbackFragment.exitRealPip();
                }
            } else {
                exitInappPip();
                singleActivity.updatePlaybackVisibility();
            }
        }
    };

    public static boolean canPlayBehindLauncher() {
        // True up to API 25, where requestVisibleBehind is used instead of
        // enterPictureInPictureMode.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1;
    }

    public static boolean inappPipEnableForApp() {
        return INAPP_PIP_ENABLED_FOR_APP;
    }

    public InappPipHelper(SingleActivity activity, View videoParent, Callbacks callbacks) {
        this.singleActivity = activity;
        this.videoParent = videoParent;
        this.callbacks = callbacks;
        Resources resources = activity.getResources();
        safeZoneHorizontal = resources.getDimensionPixelSize(R.dimen.safe_zone);
        safeZoneVertical = resources.getDimensionPixelSize(R.dimen.safe_zone_vertical);

        // The small window keeps the screen's aspect ratio: its width is 220 dp in pixels and its
        // height follows. For example, at 1920x1080 with density 2.0 the width is 440 px and the
        // height is 440 / 1.777 = 247 px.
        float aspectRatio = (float)resources.getDisplayMetrics().widthPixels / resources.getDisplayMetrics().heightPixels;
        inappPipWidth  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                PREFERRED_MIN_WIDTH_DP, resources.getDisplayMetrics());
        inappPipHeight = (int)(inappPipWidth / aspectRatio);

        // Auto-tune is enabled for a non-negative default channel number or for -2
        int channelNum = activity.getResources().getInteger(R.integer.default_channel_number);
        autoTuneChannelEnabled = channelNum > -1 || channelNum  == -2;

        // The overlay sits inside the video parent at match-parent size, so it follows the parent
        // as it is resized; the cast requires videoParent to be a ViewGroup.
        inappPipControlsView = new InappPipControlsView(activity);
        inappPipControlsView.setCallbacks(this);
        ((ViewGroup) videoParent).addView(inappPipControlsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Sets the flag and notifies callbacks even when the value does not change; does nothing when
     * the feature is off for the app.
     */
    private void setInappPipActivated(boolean activated) {
        if(INAPP_PIP_ENABLED_FOR_APP) {
            this.inappPipActivated = activated;
            if(callbacks != null) {
                callbacks.onInappPipActivationChanged(activated);
            }
        }
    }

    public boolean isInappPipActivated() {
        return inappPipActivated;
    }

    public boolean isInInappPip() {
        return isInInappPip;
    }

    public boolean isInPIP() {
        // True while either mode is showing; both can be true at once when in-app mode is entered
        // during platform PiP.
        return isInInappPip || isInRealPIP;
    }

    private void resizeInappPip(int translationZ, int width, int height, int gravity, boolean shouldCreateSafeZoneMargins) {
        // Requires videoParent to sit in a FrameLayout, since its params are cast. Margins equal
        // the safe-zone sizes only for the small window and are zero otherwise. A translation Z of
        // 1 lifts the video above its siblings, and 0 returns it to normal stacking.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoParent.getLayoutParams();
        params.width = width;
        params.height = height;
        params.gravity = gravity;

        int safeZoneHoriz = shouldCreateSafeZoneMargins ? safeZoneHorizontal : 0;
        int safeZoneVert = shouldCreateSafeZoneMargins ? safeZoneVertical : 0;
        params.setMargins(safeZoneHoriz, safeZoneVert, safeZoneHoriz, safeZoneVert);

        videoParent.setLayoutParams(params);
        videoParent.setTranslationZ(translationZ);
    }

    private void resizeSmall(int translationZ) {
        // Anchored at the bottom and end corner and inset by the safe zone.
        resizeInappPip(translationZ, inappPipWidth, inappPipHeight, Gravity.BOTTOM | Gravity.END, true);
    }

    private void resizeLarge(int translationZ) {
        resizeInappPip(translationZ, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY, false);
    }

    private void enterInappPip() {
        if(INAPP_PIP_ENABLED_FOR_APP) {
            //Do not enter inapp PIP if it is disabled or not activated
            if(inappPipActivated && !isDisabled) {
                ItvLog.d(TAG, "enterInappPip");
                // Any pending delayed exit from onFinishPlayback is cancelled first, so a new
                // entry is not undone a second later.
                videoParent.removeCallbacks(delayedExitInappPipRunnable);
                if (!isInInappPip) {
                    // Inside platform PiP the whole window is already small, so the video fills it
                    // instead of shrinking again.
                    if (isInRealPIP) {
                        resizeLarge(TRANSLATION_Z_TOP);
                    } else {
                        resizeSmall(TRANSLATION_Z_TOP);
                    }
                    isInInappPip = true;
                    notifyInApPipStatusChanged();
                }
            }
        }
    }

    private void exitInappPip() {
        if(!INAPP_PIP_ENABLED_FOR_APP) return;

        ItvLog.d(TAG, "exitInappPip");
        // Also runs when in-app mode is already off if the playback is in front; that resets the
        // size, hides the controls and notifies callbacks again.
        if (isInInappPip || singleActivity.isPlaybackToFront()) {
            // If the AI Companion is visible and we are exiting Inapp PiP,
            // bring the playback back to full size and reopen the AI Companion
            if (singleActivity.isAiCompanionVisible()) {
                // When the AI companion is visible but in-app mode was off, the size is left
                // unchanged.
                if (isInInappPip) {
                    resizeLarge(0);
                    videoParent.post(() -> singleActivity.showAiCompanionFragment(true, false, "RCU_Back"));
                }
            } else {
                resizeLarge(0);
            }

            isInInappPip = false;
            hideInappPipControls();
            notifyInApPipStatusChanged();
        }
    }

    private void notifyInApPipStatusChanged() {
        // Requires callbacks to be non-null here.
        callbacks.onInappPipStatusChanged(isInInappPip);
    }

    public void toggleInappPip() {
        if(!isInInappPip) {
            enterInappPip();
        } else {
            exitInappPip();
        }
    }

    /**
     * Calculates whether Playback should be in inapp PiP
     * @param requirePlayback if true, PiP is only entered when there is a playback
     *                        (or it is enabled without playback).
     */
    public void refreshInappPipMode(boolean requirePlayback) {
        if(!INAPP_PIP_ENABLED_FOR_APP) return;

        // Playback in front always means full size. Otherwise the window is entered when playback
        // is not required, or when there is a playback or the no-playback option is on.
        if(singleActivity.isPlaybackToFront()) {
            exitInappPip();
        } else if(!requirePlayback || requirePlayback && (singleActivity.hasPlayback() || enableWhenNoPlayback)) {
            enterInappPip();
        }
    }

    public void onFinishPlayback() {
        // When "enableWhenNoPlayBack" is on, the InApPiP should be visible all the time, no matter if there is a playback or no.
        if (enableWhenNoPlayback) {
            return;
        }

        // Re-posting cancels any earlier pending exit, so several finished playbacks in a row
        // produce a single exit 1000 ms after the last one.
        videoParent.removeCallbacks(delayedExitInappPipRunnable);
        videoParent.postDelayed(delayedExitInappPipRunnable, 1000);
    }

    public void onResume() {
        doNotEnterRealPip = false;
    }

    public void tryEnterInappPipOnAppStart() {
    }

    public void onWillShowNotificationActivity() {
        // Prevents entering real PiP until the next onResume
        doNotEnterRealPip = true;
    }


    public void activateDeactivateInappPip() {
        if(INAPP_PIP_ENABLED_FOR_APP) {
            setInappPipActivated(!isInappPipActivated());
            if(isInappPipActivated()) {
                // When activating from the player view, hide its controls and go back
                if(singleActivity.isPlaybackToFront()) {
                    // Assumes the playback fragment exists whenever playback is in front.
                    singleActivity.getPlaybackFragment().hideControlsOverlay(false);
                    singleActivity.onBackPressed();
                }
            }
        }
    }

    public boolean canEnterInappPip() {
        // The same condition refreshInappPipMode uses when requirePlayback is true; enterInappPip
        // still checks activation and the disabled flag.
        return !singleActivity.isPlaybackToFront() && (singleActivity.hasPlayback() || enableWhenNoPlayback);
    }

    public void setActivatedStatusAndApply(boolean isActivated) {
        if(INAPP_PIP_ENABLED_FOR_APP) {
            setInappPipActivated(isActivated);
            if(isActivated) {
                // Enter PiP only if it can be entered right now
                if(canEnterInappPip()) {
                    enterInappPip();
                }
            } else {
                exitInappPip();
            }
        }
    }

    /**
     * Enter real PIP (Android API)
     */
    private boolean enterNormalPip() {
        // On API 26 and later with PiP support, enters platform PiP and reports success. Up to API
        // 25, it returns the result of requestVisibleBehind. Otherwise it returns false.
        if (!canPlayBehindLauncher() && TvUtils.supportsPictureInPicture(singleActivity)) {
            this.singleActivity.enterPictureInPictureMode();
            return true;
        } else if (canPlayBehindLauncher()) {
            return this.singleActivity.requestVisibleBehind(true);
        } else {
            return false;
        }
    }

    /**
     * Return true if it was able to show Inapp PiP controls
     */
    public boolean tryShowInappPipContorls() {
        // Shows the controls only while the small window is active and they are hidden; false
        // tells the caller nothing was shown.
        if (isInInappPip && !inappPipControlsView.isShowing()) {
            inappPipControlsView.changeVisibility(true);
            return true;
        }

        return false;
    }

    private void hideInappPipControls() {
        if (inappPipControlsView != null) {
            inappPipControlsView.changeVisibility(false);
        }
    }

    /*
     * Implementation of InappPipControlsView Callbacks
     */
    @Override
    public void onInappPipControlClicked(View view) {
        // The controls are hidden before any action runs; an id not listed here only hides them.
        inappPipControlsView.changeVisibility(false);
        int id = view.getId();
        if (id == R.id.inapp_pip_action_put_background) {
            closeInappPip();
        } else if (id == R.id.inapp_pip_action_stop) {
            stopPlaybackAndClose();
        } else if (id == R.id.inapp_pip_action_maximize) {
            goToFullscreen();
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            View currentFocusedView = singleActivity.getCurrentFocus();
            // The earlier focus is remembered only if the controls actually took focus, so a
            // failed request does not overwrite it.
            if (inappPipControlsView.requestFocus()) {
                focusedViewBeforeInappPipControls = new WeakReference<>(currentFocusedView);
            }
        } else {
            View focusedViewBeforeVisibleControls = focusedViewBeforeInappPipControls.get();
            if (focusedViewBeforeVisibleControls != null) {
                focusedViewBeforeVisibleControls.requestFocus();
            }

            // Cleared so that a later hide does not move focus back to a stale view.
            focusedViewBeforeInappPipControls = new WeakReference<>(null);
        }
    }

    /**
     * Deactivates inapp Pip, exits it and updates the playback visibility
     */
    private void closeInappPip() {
        // Deactivating first means a later refresh or setDisabled cannot re-enter the window,
        // because enterInappPip requires activation.
        setInappPipActivated(false);
        exitInappPip();
        singleActivity.updatePlaybackVisibility();
    }

    private void stopPlaybackAndClose() {
        closeInappPip();
        singleActivity.stopPlayback();
    }

    private void goToFullscreen() {
        // The back stack is cleared to home before the playback is brought forward.
        singleActivity.popBackstackToHome();
        singleActivity.bringPlaybackToFront();
    }

    public void setDisabled(boolean isDisabled) {
        // Acts only on a real change. Re-enabling enters the window only if canEnterInappPip
        // allows it, and enterInappPip still requires activation.
        if(this.isDisabled != isDisabled) {
            this.isDisabled = isDisabled;
            if(isDisabled) {
                exitInappPip();
            } else {
                if(canEnterInappPip()){
                    enterInappPip();
                }
            }
        }
    }

    public void setResizeOnUserLeaveHint(boolean resize) {
        resizeOnUserLeaveHint = resize;
    }

    public boolean onUserLeaveHint() {
        boolean resized = false;
        // Platform PiP is tried only when in-app PiP is available. resized reports whether entry
        // succeeded, even when resizing was skipped by the one-shot flag.
        if (inAppPictureInPictureAvailable() && enterNormalPip()) {
            ItvLog.d(TAG, "onUserLeaveHint-enterNormalPip()");
            if (resizeOnUserLeaveHint) {
                resizeLarge(TRANSLATION_Z_TOP);
            }
            resized = true;
        }
        resizeOnUserLeaveHint = true;

        return resized;
    }

    public boolean inAppPictureInPictureAvailable() {
        // Availability needs all of: the feature enabled, a playback or the no-playback option,
        // activation, not disabled, no veto from callbacks.preventEnterRealPip, and no pending
        // notification activity.
        boolean shouldNotEnterRealPip = (callbacks != null ? !callbacks.preventEnterRealPip() : true) && !doNotEnterRealPip;
        return INAPP_PIP_ENABLED_FOR_APP && (singleActivity.hasPlayback() || enableWhenNoPlayback) &&
               isInappPipActivated() && !isDisabled && shouldNotEnterRealPip;
    }

    /**
     * Called when the real (Android) PiP mode changes
     */
    public void onNormalPipModeChanged(boolean isInPipDebug) {
        if(INAPP_PIP_ENABLED_FOR_APP) {
            // Entering platform PiP makes the video fill the shrunken window. Leaving it restores
            // the small window, exits in-app mode if nothing can play, or resets to full size.
            this.isInRealPIP = isInPipDebug;
            if (isInRealPIP) {
                resizeLarge(TRANSLATION_Z_TOP);
            } else {
                if (isInInappPip) {
                    if (singleActivity.hasPlayback() || enableWhenNoPlayback) {
                        // Restored after 800 ms and only if still in in-app mode then, so an exit
                        // during the delay is not overridden.
                        videoParent.postDelayed(() -> {
                            if (isInInappPip) {
                                this.resizeSmall(TRANSLATION_Z_TOP);
                            }
                        }, 800);
                    } else {
                        exitInappPip();
                    }
                } else {
                    resizeLarge(0);
                }
            }
        }
    }

    /**
     * preventEnterRealPip lets the owner veto platform PiP; the other two report state and
     * activation changes.
     */
    public interface Callbacks {
        boolean preventEnterRealPip();
        void onInappPipStatusChanged(boolean isInPip);
        void onInappPipActivationChanged(boolean isInPipActivated);
    }
}
