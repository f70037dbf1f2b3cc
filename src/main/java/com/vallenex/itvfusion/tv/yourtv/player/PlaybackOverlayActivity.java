/*
 * Hosts the playback fragment and the full-screen info fragment and routes remote, gamepad and
 * lifecycle events between them. Key events go first to the visible controls overlay and its
 * guidance menus. While the overlay is hidden, D-pad keys show or hide schedule info or switch
 * channels, and Back stops playback. Every key pressed while the overlay is visible restarts a
 * 10-second timer that hides the overlay. As ParentalChecker, the activity receives scheduled
 * rechecks and forwards them to the info fragment.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.GuidanceContainerFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;

public class PlaybackOverlayActivity extends BaseTvActivity implements PlaybackHandler.ParentalChecker {
    public static final int SELECTION_FRAGMENT_CONTAINER_ID = android.R.id.content;
    public static final String EXTRA_MOVIE_POSITION = "movie_position";
    public static final String EXTRA_MOVIE_PLAY = "movie_play";
    public static final String EXTRA_PLAYBACK_MODE = "playback_mode";
    public static final String EXTRA_PLAYBACK_ORIGIN = "playback_origin";
    /**
     * Milliseconds without key input before the visible controls overlay is hidden.
     */
    private static final int CONST_EXECUTE_AFTER = 10000;
    private static final String TAG = PlaybackOverlayActivity.class.getSimpleName();
    /**
     * Together with the OFF value this gives hysteresis: a trigger counts as pressed above 0.5 and
     * as released only once both triggers fall below 0.45, so readings hovering near one threshold
     * don't fire repeatedly.
     */
    private static final float GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f;
    private static final float GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f;
    private PlaybackFragment fragment;
    private FullScreenPlaybackInfo fullScreenInfoFragment;

    private Runnable mInactiveEventRunnable;

    private boolean gamepadTriggerPressed = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_playback);
        fragment = (PlaybackFragment) getSupportFragmentManager().findFragmentById(R.id.playback_controls_fragment);
        fullScreenInfoFragment = (FullScreenPlaybackInfo) getSupportFragmentManager().findFragmentById(R.id.playback_info_fragment);
        // Both fragments are looked up from the layout, so activity_playback must define both ids.
        // The info fragment reports playable changes to the playback fragment.
        fullScreenInfoFragment.setPlayableListener(fragment);
    }

    public PlaybackFragment getPlaybackFragment() {
        return fragment;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        ItvLog.d(TAG, "NEW KEY EVENT : " + ev);
        // The first key while the overlay is visible creates and posts the hide timer, and later
        // keys repost it.
        if (fragment.isControlsOverlayVisible()) {
            if(mInactiveEventRunnable != null){
                resetInactiveEventRunnable();
            }else {
                startInactiveEventRunnable();
            }
        }
        if( fragment.isControlsOverlayVisible()){
            // Open guidance menus consume keys before anything else.
            if( GuidanceContainerFragment.handleKeyEventsOnSelectionVisible(this, ev) ){
                return true;
            }

            return super.dispatchKeyEvent(ev);
        }

        int action = ev.getAction();
        int keyCode = ev.getKeyCode();

        // Up, down and left key-up events are swallowed so that only key-down presses act. Back
        // closes schedule info if it is shown, left opens it when available, and up or down switch
        // channels. The checks short-circuit in this order.
        if (handleActionUpOnKeyUpAndDownDPad(action, keyCode) || isHidingScheduleInfo(keyCode) || isShowScheduleInfoAction(keyCode) ||
                isSwitchingChannel(keyCode)) {
            return true;
        }
        // Any key other than Back closes schedule info.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            hideScheduleInfo();
        }
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back with schedule info open only closes it; otherwise playback is stopped
                // before the default back handling runs.
                if (hideScheduleInfo()) {
                    return true;
                }
                fragment.stopPlayback();
            }
        }
        return super.dispatchKeyEvent(ev);
    }

    private void startInactiveEventRunnable(){
        if( mInactiveEventRunnable == null ){
            initInactiveEventRunnable();
        }

        // Posted on the fragment's view. reset removes the callback before posting again, so only
        // one hide is ever queued.
        fragment.getView().postDelayed(mInactiveEventRunnable, CONST_EXECUTE_AFTER);
    }

    private void stopInactiveEventRunnable(){
        fragment.getView().removeCallbacks(mInactiveEventRunnable);
    }

    private void resetInactiveEventRunnable(){
        stopInactiveEventRunnable();
        startInactiveEventRunnable();
    }

    private void initInactiveEventRunnable(){
        mInactiveEventRunnable = new Runnable() {
            @Override
            public void run() {
                fragment.hideControlsOverlay(true);
            }
        };
    }

    private boolean isShowScheduleInfoAction(int keyCode) {
        // True only for left when the info fragment actually showed schedule info at the current
        // position.
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT && fullScreenInfoFragment.showScheduleInfoIfPresented(fragment.getCurrentPosition());
    }

    private boolean isHidingScheduleInfo(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK && hideScheduleInfo();
    }

    private boolean isSwitchingChannel(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down plays the previous channel and up plays the next one, both tagged as
                // ZAPPING. False means nothing happened and the key continues on.
                return fullScreenInfoFragment.playPrevChannel(fragment.getCurrentPlayback(), PlaybackOrigin.ZAPPING);
            case KeyEvent.KEYCODE_DPAD_UP:
                return fullScreenInfoFragment.playNextChannel(fragment.getCurrentPlayback(), PlaybackOrigin.ZAPPING);
            default:
                return false;
        }
    }

    private boolean handleActionUpOnKeyUpAndDownDPad(int action, int keyCode) {
        return action == KeyEvent.ACTION_UP
                && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
    }

    private boolean hideScheduleInfo() {
        return fullScreenInfoFragment.hideScheduleInfoIfPresented();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The new intent replaces the current one, and the info fragment reloads the playable from
        // it.
        fullScreenInfoFragment.updatePlayable(true);
    }

    @Override
    public void onVisibleBehindCanceled() {
        // Pause the media.
        getMediaController().getTransportControls().pause();
        super.onVisibleBehindCanceled();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // R1 and L1 skip and consume the key, while L2 and R2 rewind or fast-forward and still
        // pass the key on.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            getMediaController().getTransportControls().skipToNext();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            getMediaController().getTransportControls().skipToPrevious();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            getMediaController().getTransportControls().rewind();
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            getMediaController().getTransportControls().fastForward();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Acts only on the press edge: once a trigger fires, neither can fire again until both are
        // released below the OFF threshold.
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON
                && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().rewind();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON
                && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().fastForward();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) < GAMEPAD_TRIGGER_INTENSITY_OFF
                && event.getAxisValue(MotionEvent.AXIS_RTRIGGER) < GAMEPAD_TRIGGER_INTENSITY_OFF) {
            gamepadTriggerPressed = false;
        }
        return super.onGenericMotionEvent(event);
    }

    public FullScreenPlaybackInfo getFullScreenInfoFragment() {
        return fullScreenInfoFragment;
    }

    @Override
    public void onBackPressed() {
        // An open guidance fragment is removed first, and only when none is open does the default
        // back run.
        if( GuidanceContainerFragment.removeInstance(this) ){
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onParentalCheck(CommonInfo info) {
        // Passes true to the info fragment for every scheduled recheck.
        getFullScreenInfoFragment().recheckParental(info, true);
    }

    @Override
    protected void onPause() {
        // Cancels the pending overlay-hide timer while the activity is paused.
        stopInactiveEventRunnable();
        super.onPause();
    }
}
