package com.vallenex.itvfusion.tv.yourtv.player;

import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.playback.ConfigSeekForwardRewind;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.utils.ItvLog;

import java.util.concurrent.TimeUnit;

/**
 * Adapter between CustomPlayerAdapter and FastForwardRewindHelper.
 */
public class FastForwardRewindAdapterHelper {

    private static final String TAG = "FastForwardRewindAdapterHelper";

    private final CustomPlayerAdapter adapter;
    private final CustomPlayerAdapter.CustomPlayerAdapterCallback listener;
    private MinervaPlayer player;
    /**
     * Read once per instance. FastForwardRewindHelper reads the same setting to pick its tick
     * interval, so the two must agree.
     */
    private final boolean CONFIG_USE_THUMBS = ConfigSeekForwardRewind.useThumbnails();


    public FastForwardRewindAdapterHelper(CustomPlayerAdapter adapter, MinervaPlayer player, CustomPlayerAdapter.CustomPlayerAdapterCallback listener) {
        this.adapter = adapter;
        this.player = player;
        this.listener = listener;
    }

    public void setPlayer(MinervaPlayer player) {
        this.player = player;
    }

    /**
     * Speed-based fast forward needs no thumbnails, a player that supports speed, and a multiplier
     * below 10. Higher steps fall back to seeking.
     */
    private boolean supportsPlaybackSpecificSpeed() {
        if (CONFIG_USE_THUMBS) {
            return false; // in case using thumbs we use different approach than playback speed
        }
        final int speedMultiplier = fastForwardRewindHelper.getSpeedMultiplier();
        return player != null && player.supportsPlaybackSpeed() && speedMultiplier < 10;
    }

    /**
     * Built before the constructor body runs, so adapter, listener and player are still unset
     * here. They are only used once ticks fire.
     */
    private FastForwardRewindHelper fastForwardRewindHelper = new FastForwardRewindHelper(new FastForwardRewindHelper.Callbacks() {
        @Override
        public void onSeekForward(final long stepSize, final int speedMultiplier) {
            if (CONFIG_USE_THUMBS) {
                onSeekForwardWithThumb(stepSize, speedMultiplier);
            } else {
                onSeekForwardDefault(stepSize, speedMultiplier);
            }

            listener.onFastForwardRewindTick();
        }

        private void onSeekForwardWithThumb(long stepSize, int speedMultiplier) {
            // A duration of -1 means it is unknown, and stepping stops.
            if (adapter.getDuration() > -1 && adapter.isSeekEnabled(false)) {
                adapter.onForward();

                // Stops at the content end. In restart or NPLT mode it also stops once past the
                // player's own duration.
                if (adapter.getLastUserPosition() >= adapter.getDuration() ||
                        (adapter.isRestartOrNPLT(player.getMode()) && adapter.getLastUserPosition() >= player.getPlayerDuration())) {
                    stopFastForwardRewind();
                }

            } else {
                stopFastForwardRewind();
            }

            adapter.getCallback().onPlayStateChanged(adapter);
        }

        private void onSeekForwardDefault(final long stepSize, final int speedMultiplier) {
            if (supportsPlaybackSpecificSpeed()) {
                // the playback supports specific playback speed like example 2x for fast forward
                final long forwardThresholdToExpediteUpdate = 4000;
                long newPosition = adapter.getCurrentPosition() + forwardThresholdToExpediteUpdate;
                // In restart or NPLT mode, reaching the player duration seeks one minute beyond
                // the projected position and ends fast forward.
                if (adapter.isRestartOrNPLT(player.getMode()) && (newPosition >= player.getPlayerDuration())) {
                    // seek 1 minute past the end
                    adapter.seekTo(newPosition + TimeUnit.MINUTES.toMillis(1));
                    stopFastForwardRewind();
                } else {
                    // Audio stays muted while sped up. stopFastForwardRewind restores both speed
                    // and sound.
                    player.mute();
                    player.setPlaybackSpeed(speedMultiplier);
                }

            } else {
                if (adapter.getDuration() > -1 && adapter.isSeekEnabled(false)) {
                    // we have duration and seeking is enabled - let's seek forward
                    long newPosition = adapter.getCurrentPosition() + stepSize;
                    if (adapter.isRestartOrNPLT(player.getMode()) && (newPosition >= player.getPlayerDuration())) {
                        // seek 1 minute past the end
                        adapter.seekTo(newPosition + TimeUnit.MINUTES.toMillis(1));
                        stopFastForwardRewind();
                    } else {
                        // Clamped to the duration. Landing exactly on it ends fast forward and
                        // resumes normal play.
                        newPosition = newPosition > adapter.getDuration() ? adapter.getDuration() : newPosition;
                        adapter.seekTo(newPosition);
                        if (adapter.getCurrentPosition() == adapter.getDuration()) {
                            stopFastForwardRewind();
                            adapter.play();
                        }
                    }
                } else {
                    // Either duration is not set or seeking is disabled on this item
                    // Let's stop fast rewind / fast forward.
                    stopFastForwardRewind();
                }

                // Only the seek path reports a play-state change per tick. The speed path does
                // not.
                adapter.getCallback().onPlayStateChanged(adapter);
            }
        }

        @Override
        public void onSeekBackward(final long stepSize, final int speedMultiplier) {
            if (CONFIG_USE_THUMBS) {
                onSeekBackwardWithThumb(stepSize, speedMultiplier);
            } else {
                onSeekBackwardDefault(stepSize, speedMultiplier);
            }

            listener.onFastForwardRewindTick();
        }

        private void onSeekBackwardWithThumb(long stepSize, int speedMultiplier) {
            // When backward seeking is disabled, the tick does nothing and no play-state change is
            // reported.
            if (adapter.isSeekEnabled(true)) {
                if (adapter.getDuration() > -1) {
                    adapter.onBackward();
                    if (adapter.getLastUserPosition() <= 0) {
                        stopFastForwardRewind();
                    }
                } else {
                    stopFastForwardRewind();
                }

                adapter.getCallback().onPlayStateChanged(adapter);
            }
        }

        private void onSeekBackwardDefault(final long stepSize, final int speedMultiplier) {

            if (adapter.isSeekEnabled(true)) { // we should probably stop playback if rewind is disabled

                if (adapter.getDuration() > -1) {// we have duration - let's reverse with seeking
                    long newPosition = adapter.getCurrentPosition() - stepSize;
                    // Clamped at 0. Reaching 0 ends rewind and resumes normal play.
                    newPosition = newPosition < 0 ? 0 : newPosition;
                    adapter.seekTo(newPosition);
                    if (adapter.getCurrentPosition() == 0) {
                        stopFastForwardRewind();
                        adapter.play();
                    }
                } else {
                    // No duration: we can't rewind, stop rewind.
                    stopFastForwardRewind();
                }

                adapter.getCallback().onPlayStateChanged(adapter);
            }
        }

        @Override
        public void onFastForwardRewindStateChanged(String infoText, boolean forward) {
            listener.onFastForwardRewindStateChanged(infoText, forward);
        }
    });

    /**
     * Launches FFW state, will be continuous seeking forward, with increased step size each time this button is pressed.
     */
    public void fastForward() {
        if (adapter.shouldBlockSeeking(false, adapter.getCurrentPosition())) {
            return;
        }

        if (adapter.isSeekEnabled(false)) {
            // In LIVE mode a press only acts if fast forward or rewind is already running. A null
            // player is let through.
            if (player == null || player.getMode() != PlayMode.LIVE || isInFastForwardRewind()) {

                // This may run the first tick synchronously, before the play/pause below.
                fastForwardRewindHelper.onFastForwardButton();

                if (CONFIG_USE_THUMBS) {
                    return;
                }

                // playback specific playback speed like example 2x for fast forward
                if (supportsPlaybackSpecificSpeed()) {

                    // activate fast forward
                    if (!adapter.isPlaying()) {
                        // Speed mode needs playback running. The seek path pauses instead and
                        // moves the position itself.
                        adapter.play();
                    }

                } else {
                    // post forward fast playback - first step is to pause
                    if (adapter.isPlaying()) {
                        adapter.pause();
                    }
                }
            }
        }
    }

    /**
     * Launches continuous seeking backward (like fast forward, but in opposite direction).
     */
    public void rewind() {
        if (adapter.shouldBlockSeeking(true, adapter.getCurrentPosition())) {
            return;
        }

        if (!adapter.isSeekEnabled(true)) { // Rewind should probably stop playback too
            return;
        }

        // Without thumbnails, rewind always works by seeking, so speed is reset and playback
        // paused. This dereferences player, which must be set.
        if (!CONFIG_USE_THUMBS && adapter.isPlaying()) { // if playing, let's pause.
            player.setPlaybackSpeed(1f); // reset playback speed
            adapter.pause();
        }

        // The first rewind tick comes after a delay, unlike fast forward.
        fastForwardRewindHelper.onRewindButton();
    }

    /**
     * Returns true if fast forward or rewind is on
     */
    public boolean isInFastForwardRewind() {
        return fastForwardRewindHelper.isEnabled();
    }

    /**
     * Returns true if we're in fast forward mode and we're doing fast-forward effect by changing playback speed.
     */
    public boolean isDoingFFWPlaybackSpeed() {
        return fastForwardRewindHelper.isDirectionForward() && supportsPlaybackSpecificSpeed();
    }

    public void stopFastForwardRewind() {
        ItvLog.d(TAG, "stopFastForwardRewind()");
        fastForwardRewindHelper.stop();
        // Requires a non-null player. fastForward tolerates a null one.
        player.setPlaybackSpeed(1.0f); // reset playback speed
        player.unmute();
    }

    public void onSeekCompleted() {
        fastForwardRewindHelper.onSeekCompleted();
    }
}
