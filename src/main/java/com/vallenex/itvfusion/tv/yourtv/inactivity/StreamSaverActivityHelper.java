/*
 * Ties a StreamSaver's inactivity timer to SingleActivity's lifecycle and keys. Each settings load
 * builds a new saver, or none, and publishes it to AtvServiceLocator. The timer runs only between
 * onStart and onStop, and every key or EAS popup restarts it. The saver calls back here to begin
 * the display, show count-down toasts and stop the activity's playback.
 */
package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.view.KeyEvent;
import android.widget.Toast;

import com.vallenex.android.models.ThinkStuffSettings;
import com.vallenex.itvfusion.tv.yourtv.AtvServiceLocator;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

/**
 * Runs SingleActivity's stream saver: every key starts the inactivity time again; when it runs
 * out during playback a count-down is shown, and playback stops at its end unless a key is pressed.
 */
public class StreamSaverActivityHelper implements StreamSaver.Delegate {
    private final SingleActivity activity;
    private StreamSaver streamSaver;
    /**
     * True between onStart and onStop; restart does nothing outside that span, so a saver built
     * while stopped only starts its timer at onStart.
     */
    private boolean started;
    /**
     * The key whose press ended a count-down, so that its later release is consumed too;
     * KEYCODE_UNKNOWN when there is none.
     */
    private int endingKeyCode = KeyEvent.KEYCODE_UNKNOWN;

    public StreamSaverActivityHelper(SingleActivity activity) {
        this.activity = activity;
    }

    public void onCreate() {
        // Clears any saver left in the locator until settings arrive.
        AtvServiceLocator.getInstance().setStreamSaver(null);
    }

    public void onStart() {
        started = true;
        restart();
    }

    public void onStop() {
        started = false;
        stop();
    }

    public void onDestroy() {
        stop();
        streamSaver = null;
        AtvServiceLocator.getInstance().setStreamSaver(null);
    }

    public void onThinkStuffSettingsLoaded(ThinkStuffSettings settings) {
        stop();
        if (activity.getResources().getBoolean(R.bool.stream_saver_ignore_server_config)) {
            settings = new ThinkStuffSettings(activity, null, !settings.isStreamSaverEnabled());
        }
        // The previous saver was stopped above and is dropped here. When the stream saver is
        // disabled this is null, and restart and stop then do nothing.
        streamSaver = settings.isStreamSaverEnabled()
                ? new StreamSaver(settings.getStreamSaverInactivityTimeMs(), settings.getStreamSaverMessageDurationMs())
                : null;
        if (streamSaver != null) {
            streamSaver.setDelegate(this);
        }
        AtvServiceLocator.getInstance().setStreamSaver(streamSaver);
        restart();
    }

    /**
     * A key press while the count-down shows only ends the count-down (its release is taken too).
     */
    public boolean handleKey(KeyEvent event) {
        // Example: OK pressed during the count-down is consumed and stored here. Its up event then
        // matches, is consumed as well, and clears the stored code.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == endingKeyCode) {
            endingKeyCode = KeyEvent.KEYCODE_UNKNOWN;
            return true;
        }
        boolean wasShowing = streamSaver != null && streamSaver.isDisplaying();
        restart();
        if (wasShowing) {
            endingKeyCode = event.getKeyCode();
        }
        return wasShowing;
    }

    public void onFinishPlayback() {
        stop();
    }

    public void onShowEasPopup() {
        restart();
    }

    private void restart() {
        if (streamSaver != null && started) {
            streamSaver.startInactivityTimer();
        }
    }

    private void stop() {
        if (streamSaver != null) {
            streamSaver.stopInactivityTimer();
        }
    }

    @Override
    public void onReadyToDisplay() {
        streamSaver.startDisplayingProcess();
    }

    @Override
    public void onShowMessage(int countDownSeconds) {
        showCountDown(countDownSeconds);
    }

    @Override
    public void onMessageCountDown(int remainingSeconds) {
        // Repeats the toast only while whole minutes remain, for example at 120 and 60 seconds but
        // not at 90 or 0.
        if (remainingSeconds > 0 && remainingSeconds % 60 == 0) {
            showCountDown(remainingSeconds);
        }
    }

    private void showCountDown(int seconds) {
        // Rounds up to whole minutes with a minimum of one, so 61 s shows 2, and 59 s and 0 s both
        // show 1.
        int minutes = Math.max(1, (seconds + 59) / 60);
        Toast.makeText(activity, activity.getResources().getQuantityString(
                R.plurals.stream_saver_playback_will_stop_toast, minutes, minutes), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onHideMessage() {
    }

    @Override
    public boolean isPlaybackActive() {
        return activity.hasPlayback();
    }

    @Override
    public void onStopPlayback() {
        activity.stopPlayback();
    }
}
