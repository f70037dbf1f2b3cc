/*
 * Connects Leanback's PlayerAdapter to a MinervaPlayer. Play, pause, seek and trick-play calls go
 * to the player, and the player's numbered info events come back as PlayerAdapter.Callback
 * notifications and as calls on a CustomPlayerAdapterCallback listener. Positions and durations
 * pass through PlayerAdapterFakeProgress, which adjusts them for pad-in and pad-out, while a
 * switching flag freezes the last known values during a switch between live, restart, NPLT and
 * catch-up streams started through SingleActivity.startPlayback. A weakly referenced Handler
 * drives a one-second progress tick, end-credits checks and binge prefetch. The class also manages
 * audio focus, asks the EPG for the next program when catch-up or restart playback ends or crosses
 * into pad-out, and posts start, stop and trick-play analytics messages.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;
import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.analytics.AnalyticsBundle;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.playback.ConfigSeekForwardRewind;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.MinervaPlayerCallback;
import com.vallenex.android.playback.Track;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;
import com.vallenex.itvfusion.tv.yourtv.utils.PlayerAdapterFakeProgress;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class CustomPlayerAdapter extends PlayerAdapter implements
        SurfaceHolder.Callback, MinervaPlayerCallback {

    private static final String TAG = "CustomPlayerAdapter";

    /**
     * Tick interval: ensureProgressUpdating pushes positions to Leanback and reposts
     * MSG_UPDATE_PLAYER_POSITION with this delay, so the progress bar refreshes once a second
     * while ticking is allowed.
     */
    private static final int UPDATE_PERIOD_MILLIS = 1000;
    /**
     * Message codes dispatched by PlayerAdapterHandler.handleMessage; ensureProgressUpdating
     * removes pending ticks before reposting, and stopEndCreditsTracking removes the other two
     * codes, so at most one message of each kind is pending.
     */
    private static final int MSG_UPDATE_PLAYER_POSITION = 0;
    private static final int MSG_CHECK_END_CREDITS_REACHED = 1;
    private static final int MSG_PREFETCH_BINGE_CONTENT = 2;
    /**
     * Lead time for binge prefetch: with end credits reached in 300000 ms, the prefetch message
     * fires after 240000 ms. If less than 60 s remain the delay is negative, and Handler treats a
     * negative delay as zero, so the prefetch is delivered at once.
     */
    private static final long BINGE_PREFETCH_TIME_MILLIS = TimeUnit.SECONDS.toMillis(60);

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that builds the adapter; it holds the adapter only through a weak reference.
     */
    private final Handler mHandler = new PlayerAdapterHandler(this);

    private final Context mContext;
    /**
     * Replaced through setPlayer; most methods dereference it without a null check, only a few
     * (getCurrentMaxSeekPosition, restartStream, the analytics helpers, the stop-event branch)
     * test it.
     */
    private MinervaPlayer player;
    private final CustomPlayerAdapterCallback listener;
    private SurfaceHolderGlueHost surfaceHolderGlueHost;
    /**
     * Set only in start(), together with currentVideo, so isCUTV, playNextProgram,
     * processNextProgramError and onPlayComplete act on the last requested start rather than on
     * what the player reports.
     */
    private PlayMode currentPlayMode;
    private CommonInfo currentVideo;

    private AudioAttributesCompat mAudioAttributes;
    private AudioFocusRequestCompat mAudioFocusRequest;

    private AudioManager mAudioManager;

    /**
     * Keeps requestAudioFocus and abandonAudioFocus idempotent; play() refuses to resume while
     * this is false.
     */
    private boolean mHasAudioFocus;

    /**
     * Set by onWillStartNewPlayback and cleared by resetWaitingForNewPlayback when the player
     * reports the start event (topic 3); while set, getDuration and getCurrentPosition report -1.
     */
    private boolean isWaitingForNewPlaybackToStart = false;
    /**
     * True from the start event (topic 3) to the stop event (topic 7); only while true does
     * getCurrentPositionInternal refresh mLastKnownPosition from the player, otherwise it returns
     * the cached value.
     */
    private boolean isPlaybackStarted = false;

    private PlayerAdapterFakeProgress fakeProgressHelper; // used to learn padin, padout and durations

    /**
     * Snapshots in fake-progress units, taken by setStreamSwitchPosition and returned while
     * mIsSwitchingStreams is set; mLastKnownPosition also caches the latest corrected position.
     */
    private long mLastKnownDuration;
    private long mLastKnownPosition;
    private long mLastKnownBufferedPosition;
    /**
     * Raw player position captured when pausing live TV that offers restart TV or NPLT; play()
     * starts the new stream from here and then zeroes it.
     */
    private long mPausedLiveTvPosition;
    /**
     * Corrected position at the last pause that was not part of a seek; shouldBlockSeeking
     * compares forward seek targets with it, and playNextProgram resets it to 0.
     */
    private long mLastPausedPosition;

    private long previousPositionBeforePadout; // last position before padout, used to detect entering padout during playback
    /**
     * Pending EPG lookup for the program after the current one; stopNextProgramPromise
     * unsubscribes and cancels it before a new lookup, on detach and on stopPlayback.
     */
    private Promise<TvAsset> nextProgramPromise;
    private Promise.AbstractCallback<TvAsset> nextProgramPromiseCallback;

    /**
     * Set by start() when no surface exists yet; the next isPrepared() call with a surface clears
     * it and starts the player, so the deferred start runs once.
     */
    private boolean startWhenPrepared;

    /**
     * The only readiness criterion: isPrepared returns this, and it follows surface creation and
     * destruction through setVideoSurface.
     */
    private boolean hasSurface;
    /**
     * Mirrors Leanback's setProgressUpdatingEnabled; one of the conditions that keeps the progress
     * tick alive while playing.
     */
    private boolean isProgressUpdatingEnabled;

    private boolean mShouldPlayRestartTvFromLiveTv; // should we play restart TV after pause from live TV
    private boolean mShouldPlayNPLTFromLiveTv; // should we play NPLT after pause from live TV
    /**
     * Set by setStreamSwitchPosition and by start() for ongoing recordings, cleared by info topic
     * 12 or by onError; while set, positions come from snapshots and every seek is blocked.
     */
    private boolean mIsSwitchingStreams; // true when we are currently switching between streams (Live to RestartTV)

    /**
     * Created first in the constructor because setPlayer forwards the player to it; it also
     * receives the listener for its own trick-play notifications.
     */
    private FastForwardRewindAdapterHelper ffwRewindAdapterHelper;
    boolean mRestrictForwardSeeking;
    /**
     * Analytics watch-time clock: analyticsStartPlayback sets it, analyticsTrickPause adds the
     * elapsed time to watchedDuration and zeroes it, analyticsStopPlayback reports the total and
     * resets all three fields.
     */
    private long startTime;
    private int watchedDuration;
    /**
     * Records that a trick pause stopped the clock; the resume event (topic 6) restarts startTime
     * only when this is set, and analyticsStopPlayback still reports when startTime is 0 but this
     * is true.
     */
    private boolean isAnalyticsPaused;
    /**
     * Created once and reused so repeated refusals do not stack toasts; the visible flag is
     * maintained only through Toast.Callback on API 30 and newer.
     */
    private Toast toastInteractionDisabled;
    private boolean isToastInteractionDisabledVisible;


    /**
     * Listens to changes of audio focus.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    ItvLog.i(TAG, "onAudioFocusChange(), focusChange=" + focusChange);
                    // Focus loss is handled by muting rather than pausing, so playback keeps
                    // running silently. A transient loss mutes only while playing, a duckable loss
                    // always mutes, every gain unmutes, and a permanent loss only clears the focus
                    // flag, so the next play() has to request focus again.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            ItvLog.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                            if (CustomPlayerAdapter.this.isPlaying()) {
                                mute();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            ItvLog.d(TAG, "AUDIOFOCUS_GAIN");
                            unmute();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            ItvLog.d(TAG, "AUDIOFOCUS_LOSS");
                            abandonAudioFocus();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            ItvLog.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                            mute();
                            break;
                    }
                }
            };

    CustomPlayerAdapter(Context context, MinervaPlayer player, AudioManager audioManager, CustomPlayerAdapterCallback listener) {
        // Must come before setPlayer, which calls ffwRewindAdapterHelper.setPlayer and would
        // otherwise hit a null field.
        ffwRewindAdapterHelper = new FastForwardRewindAdapterHelper(this, player, listener);
        mContext = context;
        setPlayer(player);
        mAudioManager = audioManager;
        this.listener = listener;
        this.fakeProgressHelper = new PlayerAdapterFakeProgress();
        // Read once from resources at construction.
        mRestrictForwardSeeking = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.restrict_fastforward);
        mLastPausedPosition = 0L;
        mAudioAttributes = new AudioAttributesCompat.Builder()
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                .build();
        // Built once for full AUDIOFOCUS_GAIN with movie media attributes and the shared change
        // listener; requestAudioFocus reuses this request on every call.
        mAudioFocusRequest = new AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                .setAudioAttributes(mAudioAttributes)
                .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                .build();
    }

    /**
     * Detaches this adapter from the old player's listeners, swaps the player, and re-runs
     * onAttachedToHost when a host is already stored, so the new player gets the listener. At
     * construction no host is stored yet, so the listener is added later by Leanback's own
     * onAttachedToHost call.
     */
    void setPlayer(MinervaPlayer player) {
        if (this.player != null) {
            this.player.removePlayerListener(this);
        }
        this.player = player;
        // The stored host is typed as SurfaceHolderGlueHost, so it is reattached only when that
        // object is also a PlaybackGlueHost.
        if (surfaceHolderGlueHost instanceof PlaybackGlueHost) {
            onAttachedToHost((PlaybackGlueHost) surfaceHolderGlueHost);
        }
        ffwRewindAdapterHelper.setPlayer(this.player);
    }

    /**
     * Makes Leanback read getCurrentPosition and getBufferedPosition again; since
     * getCurrentPosition also checks for a pad-out crossing, every tick can trigger the
     * next-program switch.
     */
    private void updatePlayerCurrentAndBufferPositions() {
        PlayerAdapter.Callback callback = getCallback();
        callback.onCurrentPositionChanged(this);
        callback.onBufferedPositionChanged(this);
    }

    /**
     * Registers this adapter as the surface callback so that surface creation and destruction
     * drive hasSurface, subscribes to player events, and publishes the current state at once.
     */
    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        if (host instanceof SurfaceHolderGlueHost) {
            surfaceHolderGlueHost = (SurfaceHolderGlueHost) host;
            ((SurfaceHolderGlueHost) host).setSurfaceHolderCallback(this);
        }
        player.addPlayerListener(this);
        notifyListeners();
    }

    /**
     * The first isPrepared() call can start the player when a start was deferred. Buffering is
     * reported while there is no surface or while the player buffers, unless the
     * hide_buffer_spinner resource suppresses it, and an inactive player is reported as completed.
     */
    private void notifyListeners() {
        boolean wasPrepared = isPrepared();
        PlayerAdapter.Callback callback = getCallback();
        if (wasPrepared != isPrepared()) {
            callback.onPreparedStateChanged(this);
        }
        callback.onPlayStateChanged(this);
        if (!AndroidTvApp.getInstance().getResources().getBoolean(R.bool.hide_buffer_spinner)) {
            callback.onBufferingStateChanged(this, !isPrepared() || player.isBuffering());
        }
        if (!player.isActive()) {
            callback.onPlayCompleted(this);
        }
    }

    boolean isSeekEnabled() {
        return player.isSeekEnabled();
    }

    /**
     * Translates the direction into the player's trick-play action code and asks the player
     * whether that action is allowed; always false while a stream switch is in progress.
     */
    boolean isSeekEnabled(boolean isFastForward) {
        final int trickplayAction = isFastForward ? 89 : 90;
        return !mIsSwitchingStreams && player.isTrickPlayActionAllowed(trickplayAction);
    }

    private boolean isRewindEnabled() {
        return AndroidTvApp.getInstance().getResources().getBoolean(R.bool.enable_rewind);
    }

    /**
     * Undoes onAttachedToHost. Because hasSurface is cleared first, the prepared-state callback
     * then sees an unprepared adapter; buffering is switched off and any pending next-program
     * lookup is cancelled.
     */
    @Override
    public void onDetachedFromHost() {
        player.removePlayerListener(this);
        if (surfaceHolderGlueHost != null) {
            surfaceHolderGlueHost.setSurfaceHolderCallback(null);
            surfaceHolderGlueHost = null;
        }
        hasSurface = false;

        final PlayerAdapter.Callback callback = getCallback();
        callback.onBufferingStateChanged(this, false);
        callback.onPlayStateChanged(this);
        callback.onPreparedStateChanged(this);
        stopNextProgramPromise();
    }

    /**
     * Does nothing unless both the promise and its callback exist; the callback is unsubscribed
     * before the lookup is cancelled, and only the promise reference is cleared.
     */
    private void stopNextProgramPromise() {
        if (nextProgramPromise != null && nextProgramPromiseCallback != null) {
            nextProgramPromise.unsubscribe(nextProgramPromiseCallback);
            nextProgramPromise.cancel();
            nextProgramPromise = null;
        }
    }

    /**
     * A null surface means the surface was destroyed. The listener attaches the surface to the
     * video output, and the prepared-state callback makes Leanback query isPrepared, which may run
     * a deferred start.
     */
    private void setVideoSurface(Surface surface) {
        ItvLog.d(TAG, "setVideoSurface");
        hasSurface = surface != null;
        listener.onSetVideoSurface(surface);
        getCallback().onPreparedStateChanged(this);
    }

    /**
     * Focus comes first: if it is refused, requestAudioFocus has already called pause() and
     * nothing resumes. After a pause on live TV that offers restart TV or NPLT, resuming means
     * switching stream at the paused position shifted by pad-in; for example, paused at 600000 ms
     * with 120000 ms pad-in asks for the new stream at 720 s. Both flags are cleared afterwards,
     * so a later play() simply resumes the player.
     */
    @Override
    public void play() {
        ItvLog.d(TAG, "play (mShouldPlayRestartTvFromLiveTv: " + mShouldPlayRestartTvFromLiveTv + ")");
        requestAudioFocus();
        if (!mHasAudioFocus) {
            return;
        }
        if (mShouldPlayRestartTvFromLiveTv) {
            playRestartTvFromLiveTv(mPausedLiveTvPosition, getLiveToRestartPositionCorrection(mPausedLiveTvPosition));
            mPausedLiveTvPosition = 0;
        } else if (mShouldPlayNPLTFromLiveTv) {
            playNetworkPauseLT(mPausedLiveTvPosition, getLiveToRestartPositionCorrection(mPausedLiveTvPosition));
            mPausedLiveTvPosition = 0;
        } else {
            player.resume();
        }

        mShouldPlayRestartTvFromLiveTv = false;
        mShouldPlayNPLTFromLiveTv = false;
    }

    @Override
    public void pause() {
        ItvLog.d(TAG, "pause");
        // While trick play runs through playback speed, pause only leaves trick play and keeps
        // audio focus and playback running.
        if (isInFastForwardRewind() && ffwRewindAdapterHelper.isDoingFFWPlaybackSpeed()) {
            ffwRewindAdapterHelper.stopFastForwardRewind();
            return;
        }
        abandonAudioFocus();

        player.pause();

        // we pause the player when initiating seek, but we don't want to take the playback
        // as paused when it is pausing just for a seek session
        mShouldPlayRestartTvFromLiveTv = !listener.isInSeek() && (player.getMode() == PlayMode.LIVE && PlaybackUtils.hasRestartTv(player.getCurrentContent()));
        mShouldPlayNPLTFromLiveTv = !listener.isInSeek() && (player.getMode() == PlayMode.LIVE && PlaybackUtils.hasNetworkPauseLiveTv(player.getCurrentContent()));

        // Only the raw position is kept here; play() adds pad-in when it starts the restart or
        // NPLT stream.
        if (mShouldPlayRestartTvFromLiveTv || mShouldPlayNPLTFromLiveTv) {
            mPausedLiveTvPosition = player.getCurrentPosition();
        }
        if (!listener.isInSeek()) {
            // Uses the corrected getCurrentPosition, so this read can also trigger the pad-out
            // next-program check.
            mLastPausedPosition = getCurrentPosition();
            ItvLog.d(TAG, "PAUSE: lastPaused=" + mLastPausedPosition);
        }
    }


    @Override
    public void fastForward() {
        ffwRewindAdapterHelper.fastForward();
    }

    @Override
    public void rewind() {
        ffwRewindAdapterHelper.rewind();
    }

    public boolean isInFastForwardRewind() {
        return ffwRewindAdapterHelper.isInFastForwardRewind();
    }

    /**
     * play() re-requests focus and, if a live pause flag is still set, switches to restart TV or
     * NPLT instead of resuming.
     */
    public void exitFastForwardRewind() {
        ffwRewindAdapterHelper.stopFastForwardRewind();
        play();
    }

    @Override
    public long getDuration() {
        return getDurationInternal(true);
    }

    /**
     * Picks one of three sources: the snapshot while switching streams, the fake-progress duration
     * for Leanback (or -1 while waiting for a new playback, which Leanback shows as unknown), or
     * the raw player duration, which is used for remaining time and analytics.
     */
    private long getDurationInternal(boolean withFakeProgress) {
        if (mIsSwitchingStreams) {
            // We are currently switching between Live TV and Restart TV
            return mLastKnownDuration;
        }

        if (withFakeProgress) {
            return isWaitingForNewPlaybackToStart ? -1L : fakeProgressHelper.getFakeProgressDuration(player.getDuration());
        }

        return player.getDuration();
    }

    /**
     * Raw duration minus raw position, e.g. 3600000 - 3000000 = 600000 ms. An unknown duration (0
     * or below) yields Integer.MAX_VALUE, so callers treat the end as far away.
     */
    public long getRemainingTime() {
        long duration = getDurationInternal(false);
        if (duration > 0) {
            return duration - player.getCurrentPosition();
        } else {
            return Integer.MAX_VALUE;
        }
    }

    public boolean isRestartOrNPLT(PlayMode mode) {
        return mode == PlayMode.RESTART_TV || mode == PlayMode.NPLT;
    }

    /**
     * Live mode limits seeking to the live edge position reported by the player; other modes use
     * the full player duration. Returns 0 when no player is set.
     */
    public long getCurrentMaxSeekPosition() {

        if (player == null) {
            return 0L;
        }

        long playbackDuration;
        if (player.getMode() == PlayMode.LIVE) {
            playbackDuration = player.getLiveTVPosition();
        } else {
            playbackDuration = player.getPlayerDuration();
        }
        return playbackDuration;
    }

    void showInteractionDisabledToast() {
        if (toastInteractionDisabled == null) {
            toastInteractionDisabled = Toast.makeText(mContext,
                    R.string.playback_msg_interaction_disabled,
                    Toast.LENGTH_LONG);
            // On API 30 and newer getView() returns null for text toasts, so visibility is tracked
            // through Toast callbacks there. Older versions check whether the toast's view is
            // shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                toastInteractionDisabled.addCallback(new Toast.Callback() {
                    @Override
                    public void onToastShown() {
                        super.onToastShown();
                        isToastInteractionDisabledVisible = true;
                    }

                    @Override
                    public void onToastHidden() {
                        super.onToastHidden();
                        isToastInteractionDisabledVisible = false;
                    }
                });
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!isToastInteractionDisabledVisible) {
                toastInteractionDisabled.show();
            }
        } else if (toastInteractionDisabled.getView() != null && !toastInteractionDisabled.getView().isShown()) {
            toastInteractionDisabled.show();
        }
    }

    /**
     * Starts blocked and unblocks only when allowed. While switching streams every seek stays
     * blocked. When the requested direction is refused, the toast appears only if the other
     * direction is refused too. Rewinding is allowed whenever its direction is allowed. Forward
     * seeking into NPLT-only content must go past the last pause point: with a pause at 500000, a
     * target of 400000 stays blocked and 600000 passes.
     */
    public boolean shouldBlockSeeking(boolean isFastForward, long seekPosition) {
        boolean blocked = true;
        if (!mIsSwitchingStreams) {
            boolean seekEnabled = isSeekEnabled(isFastForward);
            if (!seekEnabled) {
                if (!isSeekEnabled(!isFastForward)) {
                    showInteractionDisabledToast();
                }
            } else if (!isFastForward || seekPosition > mLastPausedPosition || !PlaybackUtils.hasOnlyNPLTEnabled(player.getCurrentContent())) {
                blocked = false;
            }
        }
        return blocked;
    }

    @Override
    public void seekTo(long uncorrectedPositionValue) {

        // Leanback works in fake-progress positions, so the target is converted to a real stream
        // position first.
        long position = fakeProgressHelper.getRealSeekPosition(uncorrectedPositionValue);

        // Clears the pad-out arm so that a seek landing inside pad-out never triggers the
        // next-program switch.
        previousPositionBeforePadout = 0L;

        if (!mIsSwitchingStreams) {
            PlayMode currentMode = player.getMode();

            // The smaller of the two reported durations is the end limit for restart and NPLT
            // seeks.
            long mPlaybackDuration = Math.min(player.getPlayerDuration(), player.getDuration());

            if (currentMode == PlayMode.RESTART_TV || currentMode == PlayMode.NPLT) {
                //In case of Padin/Padout triggered an auto-seek towards the middle of a program this
                //should switch stream to play the actual live program.

                //It asserts that we shouldn't seek forward in time after the starting point
                //for a NPLT playback.
                if (position >= mPlaybackDuration) {
                    ItvLog.d(TAG, "Can't seek in the future.");
                    // With an unknown duration the out-of-range seek is dropped and no seek stop
                    // is scheduled.
                    if (mPlaybackDuration > 0) { // if we already know the duration
                        // switch to live TV if this is current program
                        if (player.getCurrentContent() instanceof TvProgram && ((TvProgram) player.getCurrentContent()).isCurrentlyRunning()) {
                            playLiveTv(position);
                        } else {
                            // otherwise start restart TV of the next program
                            playNextRestartTv();
                        }
                        // The seek session ends here because the target is reached by switching
                        // stream, not by seeking inside this one.
                        listener.scheduleSeekStop();
                    }
                    return;
                }
            } else if (currentMode == PlayMode.LIVE) {
                // Seeking behind the live edge switches to restart TV at target plus pad-in; e.g.
                // live edge 1800000, target 1200000 and pad-in 60000 start restart TV at 1260 s.
                // At or beyond the edge playback stays live. Both cases end the seek session.
                boolean seekBeforeLiveTVPosition = position < player.getLiveTVPosition();
                if (seekBeforeLiveTVPosition) {
                    long corrected = getLiveToRestartPositionCorrection(position);
                    playRestartTvFromLiveTv(position, corrected);
                }

                listener.scheduleSeekStop();
                if (!seekBeforeLiveTVPosition) {
                    return; // if we seeked forward then already playing on live, so no need to seek again
                }
            }
            // Restart and NPLT targets within range, and all other modes, seek inside the current
            // stream; live seeks that reach this point have already switched stream.
            if (currentMode != PlayMode.LIVE) {
                analyticsTrickPlay(position);
                player.seekTo(position);
            }
        } else {
            // During a stream switch the seek is ignored, and the seek stop is posted to the
            // handler rather than run inside this call.
            mHandler.post(() -> listener.scheduleSeekStop());
        }
    }

    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        isProgressUpdatingEnabled = enabled;
        // The tick decides for itself whether to keep running under the new setting.
        ensureProgressUpdating();
    }

    /**
     * Forces progress ticking on when the playback info overlay appears.
     */
    public void onPlaybackInfoDisplayed() {
        ItvLog.d(TAG, "onPlaybackInfoDisplayed");
        setProgressUpdatingEnabled(true);
    }

    /**
     * Removes any pending tick first so repeated calls never stack ticks. Ticking continues while
     * the player is active and either is playing with updates enabled, is playing catch-up, or is
     * paused on live, restart or NPLT. Once none of these holds the chain stops until
     * setProgressUpdatingEnabled calls it again.
     */
    private void ensureProgressUpdating() {
        mHandler.removeMessages(MSG_UPDATE_PLAYER_POSITION);

        if (player.isActive()
                && (player.isPlaying() && isProgressUpdatingEnabled
                || player.isPlaying() && isCUTV()
                || (player.isPaused() && (player.isLiveTv() || isRestartOrNPLT(player.getMode()))))) {
            ItvLog.v(TAG, "ensureProgressUpdating() STARTED");
            updatePlayerCurrentAndBufferPositions();
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PLAYER_POSITION, UPDATE_PERIOD_MILLIS);
        } else {
            ItvLog.v(TAG, "ensureProgressUpdating() STOPPED");
        }
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Every read, including each tick, feeds the position to the pad-out check, so reading the
     * position can start the next program.
     */
    @Override
    public long getCurrentPosition() {
        long currentPosition = getCurrentPositionInternal(true);
        switchToNextProgramIfInPadout(currentPosition);
        return currentPosition;
    }

    /**
     * Corrected reads return the snapshot while switching streams, -1 while waiting for a new
     * playback, otherwise the fake-progress position (refreshed only after the start event, else
     * the last cached value). Uncorrected reads return the raw player position.
     */
    private long getCurrentPositionInternal(boolean corrected) {

        if (mIsSwitchingStreams) {
            // We are currently switching between Live TV and Restart TV
            return mLastKnownPosition;

        } else if (corrected) {
            // wait until a new playback starts
            if (isWaitingForNewPlaybackToStart) {
                return -1L;
            } else if (isPlaybackStarted) {
                mLastKnownPosition = fakeProgressHelper.getFakeProgressPosition(player.getCurrentPosition());
            }

            return mLastKnownPosition;
        } else {
            return player.getCurrentPosition();
        }
    }

    @Override
    public long getBufferedPosition() {
        long bufferedPosition;
        if (mIsSwitchingStreams) {
            // We are currently switching between Live TV and Restart TV so buffered position might be 0.
            bufferedPosition = mLastKnownBufferedPosition;

        } else {
            // Converted with the same fake-progress mapping as the position, so Leanback's
            // buffered bar lines up with the progress bar.
            long bufferedPos = player.getBufferedPosition();
            bufferedPosition = fakeProgressHelper.getFakeProgressPosition(bufferedPos);
        }
        ItvLog.v(TAG, "getBufferedPosition() returned: " + bufferedPosition);
        return bufferedPosition;
    }

    /**
     * Readiness means only that a surface exists. The first call that finds a surface and a
     * pending start consumes the flag and starts the player, so a deferred start runs whenever
     * Leanback next checks readiness.
     */
    @Override
    public boolean isPrepared() {
        if (hasSurface && startWhenPrepared) {
            startWhenPrepared = false;
            player.start();
        }
        return hasSurface;
    }

    /**
     * Track queries and selections delegate to the player; the returned indexes are the player's
     * own.
     */
    Track[] getSubtitleOptions() {
        return player.getSubtitleOptions();
    }

    Track[] getAudioOptions() {
        return player.getAudioOptions();
    }

    int getCurrentSelectedSubtitleIndex() {
        return player.getSelectedSubtitleTrack();
    }

    void setSelectedSubTrack(Track selectedSubtitleTrack) {
        player.setSelectedSubtitleTrack(selectedSubtitleTrack);
    }

    int getCurrentSelectedAudioIndex() {
        return player.getSelectedAudioTrack();
    }

    void setSelectedAudioTrack(Track selectedAudioTrack) {
        player.setSelectedAudioTrack(selectedAudioTrack);
    }

    // SurfaceHolder Callbacks

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setVideoSurface(holder.getSurface());
    }

    /**
     * Size changes are not handled here; video size reaches Leanback through info topic 4.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        setVideoSurface(null);
    }

    //MinervaPlayerCallback
    @Override
    public void onError(int errorCode, int errorStatus) {
        // Closes analytics for the previous content with zero duration, forwards the error code
        // without a message, and clears the switching flag so positions come from the player
        // again.
        analyticsStopPlayback(player.getPreviousContent(), player.getPreviousMode(), false, 0);
        getCallback().onError(this, errorCode, null);
        mIsSwitchingStreams = false;
    }

    @Override
    public void onInfo(int topic, int payload, int payload2) {
        // topic is the player event code
        switch (topic) {
            // Buffering begins: end-credits timers are cancelled and the spinner is shown, unless
            // trick play runs or the spinner is hidden by configuration.
            case 0:
                stopEndCreditsTracking();
                if (!ffwRewindAdapterHelper.isInFastForwardRewind() && !AndroidTvApp.getInstance().getResources().getBoolean(R.bool.hide_buffer_spinner)) {
                    getCallback().onBufferingStateChanged(this, true);
                }
                break;
            // Buffering ends: end-credits timers are rescheduled from the current position and the
            // spinner is hidden.
            case 1:
                startEndCreditsTracking();
                getCallback().onBufferingStateChanged(this, false);
                break;
            case 3:
                // The start event ends the -1 reporting, enables live position refresh, and opens
                // analytics unless the start comes from a seek or from a resumed timed-out
                // session.
                resetWaitingForNewPlayback();
                isPlaybackStarted = true;
                if (!listener.isInSeek() && !player.isPlayerSessionTimeoutResume()) {
                    analyticsStartPlayback();
                }
                startEndCreditsTracking();
                getCallback().onDurationChanged(this);
                getCallback().onPlayStateChanged(this);
                listener.onPlaybackStart();
                listener.onPlayerPlay();
                break;
            case 4:
                getCallback().onVideoSizeChanged(this, payload, payload2);
                break;
            case 5:
                // Pause event: a trick-pause analytics event is sent only when the pause is not
                // part of a seek, and end-credits timers stop because the position no longer
                // advances.
                listener.onPlayerPause();
                if (!listener.isInSeek()) {
                    analyticsTrickPause();
                }
                stopEndCreditsTracking();
                getCallback().onPlayStateChanged(this);
                break;
            case 6:
                listener.onPlayerPlay();
                // Resume event: restarts the analytics clock only if a trick pause stopped it, and
                // leaves trick play unless it is running through playback speed.
                if (isAnalyticsPaused) {
                    isAnalyticsPaused = false;
                    startTime = System.currentTimeMillis();
                }
                if (!ffwRewindAdapterHelper.isDoingFFWPlaybackSpeed()) {
                    ffwRewindAdapterHelper.stopFastForwardRewind();
                }
                getCallback().onPlayStateChanged(this);
                break;
            case 7: {
                // Stop event: trick play is kept only while a switch toward live is in progress;
                // analytics closes with the raw duration in milliseconds.
                isPlaybackStarted = false;
                stopEndCreditsTracking();
                MinervaPlayer player = this.player;
                if (player == null || player.getMode() != PlayMode.LIVE || !mIsSwitchingStreams) {
                    ffwRewindAdapterHelper.stopFastForwardRewind();
                }
                if (this.player != null) {
                    analyticsStopPlayback(this.player.getCurrentContent(), this.player.getMode(), false, (int) getDurationInternal(false));
                }
                break;
            }
            case 8:
                // Duration and metadata are refreshed once the open has finished.
                listener.onOpenFinished();
                getCallback().onDurationChanged(this);
                getCallback().onMetadataChanged(this);
                break;
            case 9:
                getCallback().onPlayStateChanged(this);
                break;
            case 10:
                // Disarms the pad-out switch and tells the trick-play helper the seek is done. In
                // step-based trick play a player that is playing again is paused, and since
                // pause() returns early only in speed mode this is a real pause.
                previousPositionBeforePadout = 0L;
                ffwRewindAdapterHelper.onSeekCompleted();
                if (isInFastForwardRewind() && isPlaying() && !ffwRewindAdapterHelper.isDoingFFWPlaybackSpeed()) {
                    pause();
                }
                break;
            case 11:
                listener.onAudioStart();
                break;
            case 12:
                // Ends the frozen-snapshot period started by setStreamSwitchPosition, so Leanback
                // reads live values again.
                setIsSwitchingStreams(false);
                getCallback().onDurationChanged(this);
                getCallback().onPlayStateChanged(this);
                break;
            case 14:
                listener.onPlaybackRetryStart();
                break;
            case 15:
                // Topic 15 enables the playback controls through the listener and topic 16
                // disables them.
                listener.enablePlaybackControls(true);
                break;
            case 16:
                listener.enablePlaybackControls(false);
                break;
        }
    }

    /**
     * Also used by the audio-focus listener so focus loss silences playback without pausing it.
     */
    public void mute() {
        player.mute();
    }

    public void unmute() {
        player.unmute();
    }

    public boolean isMuted() {
        return player.isMuted();
    }

    public long getLastPausedPosition() {
        return mLastPausedPosition;
    }

    @Override
    public void onPlayComplete() {
        ItvLog.d(TAG, "onPlayComplete()");
        // Analytics closes first and is marked as ended, using the raw duration.
        analyticsStopPlayback(player.getCurrentContent(), player.getMode(), true, (int) getDurationInternal(false));

        // Catch-up programs other than smart highlights, and restart or NPLT playback, continue
        // with the next EPG program. Everything else cancels every pending tick and timer, stops
        // the player and reports completion.
        if ((isCUTV() && !(currentVideo instanceof ItvSmartHighlightObject)) || isRestartOrNPLT(player.getMode())) {
            playNextProgram(true);
        } else {
            // stop all future ticks
            mHandler.removeCallbacksAndMessages(null);
            player.stopPlayback( true);
            listener.onPlaybackComplete();
            getCallback().onPlayCompleted(this);
        }
    }

    // AudioFocus handling:
    private void requestAudioFocus() {
        ItvLog.i(TAG, "requestAudioFocus(), mHasAudioFocus=" + mHasAudioFocus);
        // Requests only once; a later call while focus is held does nothing.
        if (mHasAudioFocus) {
            return;
        }

        // A refusal calls pause(); its abandonAudioFocus is a no-op because the flag is still
        // false, and the player is paused.
        if (AudioManagerCompat.requestAudioFocus(mAudioManager, mAudioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mHasAudioFocus = true;
        } else {
            // We didn't get audio focus.
            pause();
        }
    }

    private void abandonAudioFocus() {
        ItvLog.i(TAG, "abandonAudioFocus(), mHasAudioFocus=" + mHasAudioFocus);
        // The flag is cleared before the system call, so a repeated call does nothing.
        if (!mHasAudioFocus) {
            // Not added already, nothing to do.
            return;
        }
        mHasAudioFocus = false;
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
    }

    /**
     * Adds pad-in to a live position to get the restart stream position; e.g. 600000 + 120000 =
     * 720000 ms.
     */
    private long getLiveToRestartPositionCorrection(long uncorrectedPositionValue) {
        return (uncorrectedPositionValue + fakeProgressHelper.getPadin());
    }

    public void onUpdateDetails(CommonInfo detailsObject) {
        // Details updates are ignored during trick play, so the pads stay fixed while it runs.
        if (ffwRewindAdapterHelper.isInFastForwardRewind()) {
            return;
        }
        fakeProgressHelper.setCommonInfo(detailsObject);
        if (listener != null) {
            // notify the activity - it will handle pads change in listener
            listener.onPadinPadoutValuesChanged();
        }
        getCallback().onCurrentPositionChanged(this);
        getCallback().onDurationChanged(this);

        // Resumes playback; this re-requests focus and can switch stream if a live pause flag is
        // set.
        play();

        // set detailsObject to player - THIS MUST BE LAST ACTION - all action dependent on
        // padin, padout etc values must be done above
        if (player != null) {
            player.setDetailsObject(detailsObject);
        }
    }

    public void onResetDetails() {
        // Clears the pads before stopping, so later progress reads no longer apply the old pad
        // values.
        fakeProgressHelper.reset();
        ffwRewindAdapterHelper.stopFastForwardRewind();

        // force stop playback
        if (player != null) {
            player.stopPlayback(false);
        }
    }

    public PlayerAdapterFakeProgress getFakeProgressHelper() {
        return fakeProgressHelper;
    }

    /**
     * Records the request as the current video and mode, reloads pad values, hands the stream to
     * the player with the start position in milliseconds, and starts at once or defers the start
     * until a surface exists. When chaining to the next program, analytics for the old content
     * closes while the player still holds it, before setVideo replaces it.
     */
    public void start(final CommonInfo videoObject,
                      PlayableResource streamObject,
                      final PlayMode mode, int startPosition,
                      boolean startOnNextProgram, boolean forcePlaybackRestart, Promise<PlayableResource> drmPromise) {

        ItvLog.d(TAG, "start (mode: %s) (position: %d) (continuePlay: %s) (forcePlaybackRestart: %s)", mode, startPosition, startOnNextProgram, forcePlaybackRestart);

        // Positions and duration stay on the cached values until topic 12 or an error clears the
        // flag.
        if (PlaybackUtils.isOngoingRecording(videoObject)) {
            setIsSwitchingStreams(true);
        }

        if (currentPlayMode == PlayMode.LIVE
                && mode == PlayMode.LIVE) {
            // in case we switch to other channel unset the LiveTV switch flags betwen restartTV, NPLT and LiveTv
            if (this.currentVideo instanceof TvProgram && videoObject instanceof TvProgram
                    && !java.util.Objects.equals(((TvProgram) this.currentVideo).getChannelId(), ((TvProgram) videoObject).getChannelId())) {
                mShouldPlayRestartTvFromLiveTv = false;
                mShouldPlayNPLTFromLiveTv = false;
            }
        }

        this.currentVideo = videoObject;
        this.currentPlayMode = mode;

        if (startOnNextProgram) {
            analyticsStopPlayback(player.getCurrentContent(), player.getMode(), false, (int) getDurationInternal(false));
        }

        previousPositionBeforePadout = 0;
        // The old pads are read before init overwrites them. For a live chained start whose new
        // content has no scheduled pads they are carried over: old 300000/600000 with new 0/0
        // keeps 300000/600000.
        long oldPadin = fakeProgressHelper.getPadin();
        long oldPadout = fakeProgressHelper.getPadout();

        this.fakeProgressHelper.init(videoObject, streamObject, mode);
        if (startOnNextProgram && mode == PlayMode.LIVE
                && fakeProgressHelper.getSchedulePadinMs() == 0
                && fakeProgressHelper.getSchedulePadoutMs() == 0) {
            fakeProgressHelper.setScheduledPadinPadout(oldPadin, oldPadout);
        }
        this.listener.onPadinPadoutValuesChanged();

        requestAudioFocus();
        // The start position is given in seconds and passed to the player in milliseconds; e.g. 90
        // becomes 90000.
        player.setVideo(videoObject, streamObject, mode, TimeUnit.SECONDS.toMillis(startPosition), true, forcePlaybackRestart, drmPromise);

        // isPrepared() is checked before startWhenPrepared is set, so a start is either run at
        // once or deferred, never both.
        if (isPrepared()) {
            player.start();
        } else {
            startWhenPrepared = true;
        }
        listener.onPlayerPlay();
    }

    /**
     * Cancels the pending EPG lookup, releases focus, removes every pending tick, end-credits and
     * prefetch message, then tells the listener playback paused before stopping the player.
     */
    void stopPlayback() {
        ItvLog.d(TAG, "stopPlayback");
        stopNextProgramPromise();
        abandonAudioFocus();
        // stop all future ticks
        mHandler.removeCallbacksAndMessages(null);
        listener.onPlayerPause();
        player.stopPlayback(false);
    }

    public void onHideControlsOverlay() {
        startEndCreditsTracking();
    }

    /**
     * Smart highlights take end-credits data from their channel. Tracking runs only when a
     * positive end-credits duration is known; otherwise no timers are scheduled.
     */
    private void startEndCreditsTracking() {
        final CommonInfo info = player.getCurrentContent();
        Playable playable = null;
        if (info instanceof ItvSmartHighlightObject) {
            playable = ((TvProgram) info).getChannel();
        } else if (info instanceof Playable) {
            playable = (Playable)info;
        }

        // track end credits only if we have information about end credits duration for the current video
        if (playable != null && playable.getEndCreditsDuration() > 0) {
            ItvLog.d(TAG, "startEndCreditsTracking()");
            checkIfShouldSetWatchedStatus(playable);
        }
    }

    /**
     * Clears earlier timers so only one schedule exists, then uses the raw position. Example: an
     * end-credits limit of 3300000 at position 3000000 leaves 300000 ms; the binge prefetch fires
     * after 240000 ms, and the recheck after 300000 ms re-enters this method with the same
     * playable. Reaching the limit shows binge and marks the content watched.
     */
    private void checkIfShouldSetWatchedStatus(Playable playable) {
        stopEndCreditsTracking();
        // calculate when end credits are reached
        long currentPosition = getCurrentPositionInternal(false);
        long duration = player.getPlayerDuration();

        // The listener receives the watched position in whole seconds; 3000999 ms becomes 3000.
        int watchedPositionInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(currentPosition);
        if (duration > 0) { // don't bother unless we know duration
            long endCreditsReachedLimit = UIUtils.getEndCreditsLimit(playable, duration);
            long timeUntilEndCreditsReached = endCreditsReachedLimit - currentPosition;
            if (timeUntilEndCreditsReached <= 0) {
                listener.showBinge();
                setIsWatched(playable, watchedPositionInSeconds);
            } else {
                listener.cancelBinge();
                ItvLog.v(TAG, "checkIfShouldSetWatchedStatus() send MSG_PREFETCH_BINGE_CONTENT");
                mHandler.sendEmptyMessageDelayed(MSG_PREFETCH_BINGE_CONTENT, timeUntilEndCreditsReached - BINGE_PREFETCH_TIME_MILLIS);
                final Message endCreditsMessage = mHandler.obtainMessage(MSG_CHECK_END_CREDITS_REACHED, playable);
                mHandler.sendMessageDelayed(endCreditsMessage, timeUntilEndCreditsReached);
            }
        }
    }

    private void setIsWatched(Playable playable, int watchedPosition) {
        if (!playable.isWatched()) {
            // keep local state so the watched status is reported only once
            playable.setIsWatched(true);
            ItvLog.d(TAG, "Setting watched to " + playable.getPlayableId());
            listener.setWatchedStatus(playable, watchedPosition, playable.isWatched());
        } else {
            ItvLog.d(TAG, "Skip setting already watched to " + playable.getPlayableId());
        }
    }

    public void setShowText(TrackUtils.ShowText showText) {
        player.setShowText(showText);
    }

    public TrackUtils.ShowText getShowText() {
        return player.getShowText();
    }

    private void setIsSwitchingStreams(boolean value) {
        mIsSwitchingStreams = value;
    }

    /**
     * The snapshot is converted to fake-progress units so the progress bar keeps its place until
     * the new stream reports topic 12.
     */
    private void setStreamSwitchPosition(long position, long duration, long buffered) {
        setIsSwitchingStreams(true);
        mLastKnownPosition = fakeProgressHelper.getFakeProgressPosition(position);
        mLastKnownDuration = fakeProgressHelper.getFakeProgressDuration(duration);
        mLastKnownBufferedPosition = fakeProgressHelper.getFakeProgressPosition(buffered);
    }

    /**
     * The switchStream overloads fill in defaults step by step: the current content, the target
     * used as the snapshot position, then the player's duration and buffered position. The final
     * overload snapshots and then asks SingleActivity to start the playback.
     */
    private void switchStream(long uncorrectedPositionValue,
                              PlayMode mode,
                              ExtraStartPlaybackParams extraStartPlaybackParams, PlaybackOrigin origin) {
        switchStream(uncorrectedPositionValue, mode, player.getCurrentContent(), extraStartPlaybackParams, origin);
    }

    private void switchStream(long uncorrectedPositionValue,
                              PlayMode mode,
                              CommonInfo videoObject,
                              ExtraStartPlaybackParams extraStartPlaybackParams, PlaybackOrigin origin) {
        switchStream(uncorrectedPositionValue, uncorrectedPositionValue, mode, videoObject, extraStartPlaybackParams, origin);
    }

    private void switchStream(long lastPosition, long uncorrectedPositionValue,
            PlayMode mode,
            CommonInfo videoObject,
            ExtraStartPlaybackParams extraStartPlaybackParams, PlaybackOrigin origin) {
        switchStream(lastPosition, uncorrectedPositionValue, mode, videoObject, player.getDuration(), player.getBufferedPosition(), extraStartPlaybackParams, origin);
    }

    private void switchStream(long lastPosition, long uncorrectedPositionValue,
                              PlayMode mode,
                              CommonInfo videoObject,
                              long duration, long bufferedPosition,
                              ExtraStartPlaybackParams extraStartPlaybackParams, PlaybackOrigin origin) {

        ItvLog.d(TAG, "switchStream (mode: %s) (newPosition: %d) (lastPosition: %d)", mode,
                uncorrectedPositionValue, lastPosition);

        setStreamSwitchPosition(lastPosition, duration, bufferedPosition);
        // The target is truncated to whole seconds; e.g. 1259999 ms becomes 1259 s, and -1 becomes
        // 0 after integer division.
        SingleActivity.startPlayback(mContext, videoObject, (int) (uncorrectedPositionValue / 1000), mode, false, -1, false, extraStartPlaybackParams, origin);
    }

    /**
     * VOD, recordings and catch-up restart in their current mode, other content switches to
     * restart TV. Both positions are -1, so startPlayback receives 0 seconds, and the raw current
     * position is passed in the buffered slot of the snapshot.
     */
    void playRestartTv() {
        ItvLog.d(TAG, "playRestartTv");
        long correctedPosition = -1;
        long nonCorrectedPosition = -1;
        PlayMode newPlayMode;
        if (PlaybackUtils.isVodOrRecording(player.getCurrentContent()) || isCUTV()) {
            // keep the current mode for VOD, recordings and catch-up
            newPlayMode = player.getMode();
        } else {
            newPlayMode = PlayMode.RESTART_TV;
        }
        switchStream(nonCorrectedPosition, correctedPosition, newPlayMode, player.getCurrentContent(), player.getDuration(), getCurrentPositionInternal(false), null, PlaybackOrigin.SWITCH_STREAM);
    }

    private void playRestartTvFromLiveTv(long nonCorrectedPosition, long correctedPosition) {
        ItvLog.d(TAG, "playRestartTvFromLiveTv");
        switchStream(nonCorrectedPosition, correctedPosition, PlayMode.RESTART_TV, player.getCurrentContent(), player.getDuration(), player.getBufferedPosition(), null, PlaybackOrigin.SWITCH_STREAM);
    }

    void playLiveTv() {
        playLiveTv(player.getCurrentPosition());
    }

    /**
     * The raw position is used both as the snapshot and as the start target for the live stream.
     */
    private void playLiveTv(long nonCorrectedPosition) {
        ItvLog.d(TAG, "playLiveTv");
        switchStream(nonCorrectedPosition, PlayMode.LIVE, null, PlaybackOrigin.SWITCH_STREAM);
    }

    /**
     * The uncorrected position is also used as the buffered snapshot, so the buffered bar starts
     * at the pause point.
     */
    void playNetworkPauseLT(long nonCorrectedPosition, long correctedPosition) {
        ItvLog.d(TAG, "playNPLT");
        switchStream(nonCorrectedPosition, correctedPosition,
                PlayMode.NPLT,
                player.getCurrentContent(),
                player.getDuration(),
                nonCorrectedPosition,
                null,
                PlaybackOrigin.SWITCH_STREAM);
    }

    /**
     * Uses the player's previous content; a program resolves to its channel, and anything that is
     * not a channel starts nothing.
     */
    private void playNextRestartTv() {
        ItvLog.d(TAG, "playNextRestartTv");
        CommonInfo channel = player.getPreviousContent();
        if (channel instanceof TvProgram) {
            channel = ((TvProgram) channel).getChannel();
        }
        if (channel instanceof TvChannel) {
            switchStream(0, PlayMode.RESTART_TV, channel, null, PlaybackOrigin.FROM_BINGE);
        }
    }

    /**
     * True only when the last start() was in catch-up mode for a TV program.
     */
    private boolean isCUTV() {
        return (currentPlayMode == PlayMode.CUTV) && (currentVideo instanceof TvProgram);
    }

    /**
     * Pushes the -1 position and duration to Leanback at once, so the bar clears before the new
     * stream starts.
     */
    public void onWillStartNewPlayback() {
        ItvLog.d(TAG, "onWillStartNewPlayback() - set flag to wait for START event and don't report current playback progress");
        isWaitingForNewPlaybackToStart = true;
        updatePlayerCurrentAndBufferPositions();
        getCallback().onDurationChanged(this);
    }

    public void resetWaitingForNewPlayback() {
        ItvLog.d(TAG, "resetWaitingForNewPlayback()");
        // Refreshes Leanback only when the flag was actually set; it is called on every start
        // event.
        if (isWaitingForNewPlaybackToStart) {
            isWaitingForNewPlaybackToStart = false;
            updatePlayerCurrentAndBufferPositions();
            getCallback().onDurationChanged(this);
        }
    }

    /**
     * When playback finished, failures go to processNextProgramError; when the switch was
     * triggered by crossing into pad-out, failures are silent and the current stream keeps
     * playing. The lookup asks the EPG for the channel's program at the current program's end
     * time, and the spinner stays on until the callback answers.
     */
    private void playNextProgram(boolean currentPlaybackFinished) {
        ItvLog.d(TAG, "playNextProgram currentPlaybackFinished=" + currentPlaybackFinished);
        EpgDataManager epgDataManager = ItvSession.getInstance().getEpg();
        if (epgDataManager == null) {
            if (currentPlaybackFinished) {
                ItvLog.d(TAG, "playNextProgram epg IS null");
                processNextProgramError();
            }
            return;
        }
        final CommonInfo currentContent = currentVideo;
        if (!(currentContent instanceof TvProgram)) {
            if (currentPlaybackFinished) {
                ItvLog.d(TAG, "playNextProgram content IS NOT TvProgram");
                processNextProgramError();
            }
            return;
        }
        final TvProgram currentProgram = (TvProgram) currentContent;
        getCallback().onBufferingStateChanged(this, true);

        stopNextProgramPromise();

        // Reset the last paused position for the next program.
        mLastPausedPosition = 0;

        nextProgramPromise = epgDataManager.promiseTvAsset(currentProgram.getChannel(), currentProgram.getEndDateTime());
        nextProgramPromiseCallback = new NextProgramCallback(currentPlaybackFinished);
        nextProgramPromise.subscribe(nextProgramPromiseCallback);
    }

    private ExtraStartPlaybackParams createNextProgramStartPlaybackParams() {
        // Tags the chained start with a fixed playback request source value.
        ExtraStartPlaybackParams params = new ExtraStartPlaybackParams().setPlaybackRequestSource(2);
        return params;
    }

    private void processNextProgramError() {
        // A TV program with live autotune disabled stops and shows info. Otherwise playback stops
        // and a TV program is switched to live at position 0 without an origin; other content
        // shows a generic error with an empty message.
        if (currentVideo instanceof TvProgram && !LiveAutotuneHelper.Companion.enabled()) {
            listener.stopAndShowInfo();
        } else {
            stopPlayback();
            if (currentVideo instanceof TvProgram) {
                ItvLog.v(TAG, "processNextProgramError - switch to LiveTV");
                switchStream(0, PlayMode.LIVE, currentVideo, null, null);
            } else if (listener != null) {
                ItvLog.v(TAG, "processNextProgramError - show Error");
                listener.onGenericError("");
            }
        }
    }

    /**
     * Example: fake duration 3600000 and pad-out 300000 give a pad-out start of 3300000. A
     * previous tick at 3299000 followed by 3301000 triggers the switch. Inside pad-out and during
     * trick play the arm is reset to 0, so the switch fires once per crossing. Seeks also disarm
     * it, and a -1 duration never counts as pad-out.
     */
    private void switchToNextProgramIfInPadout(long position) {
        if (isRestartOrNPLT(player.getMode()) || isCUTV()) {
            final long figuredPadout = fakeProgressHelper.getPadout();
            long padoutStart = getDuration() - figuredPadout;
            boolean inPadout = padoutStart > 0 && position > padoutStart;

            if (inPadout
                    && previousPositionBeforePadout > 0
                    && previousPositionBeforePadout < padoutStart
                    && !ffwRewindAdapterHelper.isInFastForwardRewind()
                    && (isCUTV() || isRestartOrNPLT(player.getMode()))) {
                // switch to next program only if user previously was on regular content and passed padout during playback
                playNextProgram(false);
            }

            if (!ffwRewindAdapterHelper.isInFastForwardRewind() && !inPadout) {
                this.previousPositionBeforePadout = position;
            } else {
                // 0 means that entering padout will not switch to the next program
                this.previousPositionBeforePadout = 0;
            }
        }
    }

    /**
     * Outside live mode this seeks to the pad-in value, which seekTo converts to a real position.
     * Live content with restart TV switches to restart TV. Returns false when neither applies or
     * no player is set.
     */
    public boolean restartStream() {
        if (player != null) {
            CommonInfo currentContent = player.getCurrentContent();
            if (player.getMode() != PlayMode.LIVE) {
                seekTo(fakeProgressHelper.getPadin());
                return true;
            } else if (PlaybackUtils.hasRestartTv(currentContent)) {
                playRestartTv();
                return true;
            }
        }
        return false;
    }

    /**
     * Picks a mode for the next program: NPLT when it offers NPLT without restart trick play,
     * restart TV when it offers either of these otherwise, else catch-up, else nothing. When the
     * current playback finished with pad-out, the start point keeps the same offset; e.g. next
     * pad-in 120000 plus current pad-out 300000 gives 420000 ms, started at 420 s.
     */
    private class NextProgramCallback extends Promise.AbstractCallback<TvAsset> {

        private boolean currentPlaybackFinished;

        public NextProgramCallback(boolean currentPlaybackFinished) {
            this.currentPlaybackFinished = currentPlaybackFinished;
        }

        @Override
        protected void onArrival(final TvAsset nextScheduledProgram) {
            ItvLog.d(TAG, "NextProgramCallback onArrival currentPlaybackFinished=" + currentPlaybackFinished + ", nextScheduledProgram=" + nextScheduledProgram);
            getCallback().onBufferingStateChanged(CustomPlayerAdapter.this, false);
            if (nextScheduledProgram != null) {
                ItvLog.d(TAG, "NextProgramCallback nextScheduledProgram.isCatchupEnabled(System.currentTimeMillis())=" + nextScheduledProgram.isCatchupEnabled(System.currentTimeMillis()));
                ItvLog.d(TAG, "NextProgramCallback nextScheduledProgram.isRestartEnabled())=" + nextScheduledProgram.isRestartEnabled());
                ItvLog.d(TAG, "NextProgramCallback nextScheduledProgram.isTechnicallyPlayable())=" + nextScheduledProgram.isTechnicallyPlayable());
            }
            if (nextScheduledProgram != null && nextScheduledProgram.isTechnicallyPlayable()) {
                PlayMode playMode = null;
                if (PlaybackUtils.hasRestartTv(nextScheduledProgram) || PlaybackUtils.hasNetworkPauseLiveTv(nextScheduledProgram)) {
                    if (PlaybackUtils.hasNetworkPauseLiveTv(nextScheduledProgram) && !PlaybackUtils.hasRestartTrickplay(nextScheduledProgram)) {
                        playMode = PlayMode.NPLT;
                    } else {
                        playMode = PlayMode.RESTART_TV;
                    }
                } else if (PlaybackUtils.hasCatchupTv(nextScheduledProgram)) {
                    playMode = PlayMode.CUTV;
                }

                if (playMode != null) {
                    long newPosition = 0;

                    //When the current playback finished with a padout, the new playback position
                    //moves to the corresponding position on the next program.
                    if (currentPlaybackFinished && fakeProgressHelper.getPadout() > 0)
                        newPosition = PadinPadoutHelper.getPadinMs(nextScheduledProgram) + fakeProgressHelper.getPadout();

                    switchStream(newPosition, playMode, nextScheduledProgram, createNextProgramStartPlaybackParams(), PlaybackOrigin.FROM_BINGE);
                    // Set after the snapshot so the buffered bar of the next program starts empty.
                    mLastKnownBufferedPosition = 0;
                    return;
                }
            }

            // next program IS NOT available
            ItvLog.d(TAG, "NextProgramCallback onArrival was not able to start next program");
            // Failure is only reported when the current playback had finished; a pad-out-triggered
            // attempt just keeps the current stream.
            if (currentPlaybackFinished) {
                processNextProgramError();
            }
        }

        @Override
        protected void onError(Exception cause) {
            ItvLog.d(TAG, "NextProgramCallback onError cause=" + cause);
            // The spinner shown by playNextProgram is hidden on error as well as on success.
            getCallback().onBufferingStateChanged(CustomPlayerAdapter.this, false);
            if (currentPlaybackFinished) {
                processNextProgramError();
            }
        }

    }

    /**
     * Cancels both end-credits timers; called on buffering, pause, stop and before every
     * reschedule.
     */
    private void stopEndCreditsTracking() {
        mHandler.removeMessages(MSG_CHECK_END_CREDITS_REACHED);
        mHandler.removeMessages(MSG_PREFETCH_BINGE_CONTENT);
        ItvLog.d(TAG, "stopEndCreditsTracking()");
    }

    /**
     * Run by the handler when MSG_PREFETCH_BINGE_CONTENT fires, ahead of the end-credits point.
     */
    public void prefetchBingeContent() {
        listener.prefetchBinge();
    }

    public void onForward() {
        listener.onForward();
    }

    public void onBackward() {
        listener.onBackward();
    }

    public long getLastUserPosition() {
        return listener.getLastUserPosition();
    }

    /**
     * The target is clamped to [0, player duration]; the old position is the playable's stored
     * seconds times 1000, and the jump is sent in seconds. Example: stored 100 s and target 160000
     * ms give a 60 s forward jump. A copy of the playable carrying the new position goes into the
     * bundle.
     */
    private void analyticsTrickPlay(long newPositionMillis) {
        if (player != null && player.getMode() != null) {
            Playable playable;
            CommonInfo commonInfo = player.getCurrentContent();

            if (commonInfo instanceof ItvSmartHighlightObject) {
                playable = ((TvProgram) commonInfo).getChannel();
            } else {
                playable = (Playable) player.getCurrentContent();
            }

            if (playable == null)
                return;

            long newPosition = Math.max(0, Math.min(newPositionMillis, player.getPlayerDuration()));
            long oldPosition = playable.getPosition() * 1000;
            long diff = Math.abs(oldPosition - newPosition) / 1000;
            // 1 - forward, 2 - backward
            int arg1 = oldPosition < newPosition ? 1 : 2;

            PlayableCopy playableCopy = new ItvPlayableObject(getPlayable(playable, player.getMode()));
            playableCopy.setPosition((int) newPosition / 1000);
            AnalyticsBundle bundle = new AnalyticsBundle(playableCopy, playable, player.getMode().ordinal());
            AnalyticsEventListenerImpl.ANALYTICS_HANDLER.sendMessage(AnalyticsEventListenerImpl.ANALYTICS_HANDLER.obtainMessage(AnalyticsEventListenerImpl.PLAYBACK_EVENT_TRICK_PLAY, arg1, (int) diff, bundle));
        }
    }

    /**
     * Stops the analytics clock: started at T and paused at T+30000 adds 30000 ms to
     * watchedDuration, zeroes startTime and marks the pause so the resume event restarts the
     * clock.
     */
    private void analyticsTrickPause() {
        if (player != null && player.getMode() != null) {
            Playable playable;
            if (player.getCurrentContent() instanceof ItvSmartHighlightObject) {
                playable = ((TvProgram) player.getCurrentContent()).getChannel();
            } else if (player.getCurrentContent() instanceof Playable) {
                playable = (Playable) player.getCurrentContent();
            } else {
                return;
            }

            if (startTime > 0) {
                watchedDuration += (int) (System.currentTimeMillis() - startTime);
                startTime = 0;
                isAnalyticsPaused = true;
            }
            ItvPlayableObject object = new ItvPlayableObject(getPlayable(playable, player.getMode()));
            AnalyticsBundle bundle = new AnalyticsBundle(object, playable, player.getMode().ordinal());
            AnalyticsEventListenerImpl.ANALYTICS_HANDLER.sendMessage(AnalyticsEventListenerImpl.ANALYTICS_HANDLER.obtainMessage(AnalyticsEventListenerImpl.PLAYBACK_EVENT_TRICK_PLAY, 4, playable.getPosition(), bundle));
        }
    }

    /**
     * Starts the watch-time clock and sends the start event; nothing happens without current
     * content or a mode.
     */
    private void analyticsStartPlayback() {
        if (player != null && player.getMode() != null) {
            CommonInfo commonInfo = player.getCurrentContent();

            if (commonInfo == null)
                return;


            startTime = System.currentTimeMillis();
            isAnalyticsPaused = false;
            ItvPlayableObject object = new ItvPlayableObject(getPlayable(commonInfo, player.getMode()));
            AnalyticsBundle bundle = new AnalyticsBundle(object, commonInfo, player.getMode().ordinal());
            AnalyticsEventListenerImpl.ANALYTICS_HANDLER.sendMessage(AnalyticsEventListenerImpl.ANALYTICS_HANDLER.obtainMessage(AnalyticsEventListenerImpl.PLAYBACK_EVENT_START, bundle));
        }
    }

    /**
     * Skipped when no clock ran and no trick pause is pending. Otherwise the running interval is
     * added, the watched milliseconds and the player position in seconds are reported, and all
     * clock state is reset so a second stop for the same playback is skipped. The first argument
     * is 0 for an ended playback and 1 otherwise, and the duration goes from milliseconds to
     * seconds, e.g. 3600000 becomes 3600.
     */
    private void analyticsStopPlayback(CommonInfo info, PlayMode mode, boolean isPlayEnded, int duration) {
        if (info != null && mode != null) {
            if (startTime == 0 && !isAnalyticsPaused) {
                return;
            }
            if (startTime > 0) {
                watchedDuration += (int) (System.currentTimeMillis() - startTime);
            }
            if (getPlayable(info, mode) == null) {
                return;
            }
            ItvPlayableObject object = new ItvPlayableObject(getPlayable(info, mode));
            object.setWatchedDuration(watchedDuration);
            if (player != null) {
                object.setPosition((int) (player.getCurrentPosition() / 1000));
            }
            AnalyticsBundle bundle = new AnalyticsBundle(object, info, mode.ordinal());
            startTime = 0;
            watchedDuration = 0;
            isAnalyticsPaused = false;

            int arg1 = isPlayEnded ? 0 : 1;

            AnalyticsEventListenerImpl.ANALYTICS_HANDLER.sendMessage(AnalyticsEventListenerImpl.ANALYTICS_HANDLER.obtainMessage(AnalyticsEventListenerImpl.PLAYBACK_EVENT_STOP, arg1, duration / 1000, bundle));
        }
    }

    /**
     * Live programs and catch-up smart highlights are reported through their channel; any other
     * content is treated as the playable itself.
     */
    private Playable getPlayable(CommonInfo commonInfo, PlayMode playMode) {
        if ((PlayMode.LIVE.equals(playMode) && commonInfo instanceof TvProgram)
                || (PlayMode.CUTV.equals(playMode) && commonInfo instanceof ItvSmartHighlightObject)) {
            return ((TvProgram) commonInfo).getChannel();
        }

        return (Playable) commonInfo;
    }

    public void setIgnoreBookmark(boolean ignore) {
        player.setIgnoreBookmark(ignore);
    }

    public void updateTargetLatency() {
        player.updateTargetLatency();
    }

    /**
     * Thumbnails need both the global seek configuration and the player's support.
     */
    public boolean showThumbnails() {
        if (ConfigSeekForwardRewind.useThumbnails()) {
            return player.showThumbnails();
        }
        return false;
    }

    /**
     * Static, holding the adapter only weakly, so delayed messages do not keep the adapter
     * reachable; once the adapter is collected, the next message clears the whole queue.
     */
    private static class PlayerAdapterHandler extends Handler {

        WeakReference<CustomPlayerAdapter> customPlayerAdapterWeakReference;

        PlayerAdapterHandler(CustomPlayerAdapter customPlayerAdapter) {
            customPlayerAdapterWeakReference = new WeakReference<>(customPlayerAdapter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CustomPlayerAdapter customPlayerAdapter = customPlayerAdapterWeakReference.get();
            if (customPlayerAdapter == null) {
                removeCallbacksAndMessages(null);
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_PLAYER_POSITION:
                    customPlayerAdapter.ensureProgressUpdating();
                    break;
                case MSG_CHECK_END_CREDITS_REACHED:
                    customPlayerAdapter.checkIfShouldSetWatchedStatus((Playable) msg.obj);
                    break;
                case MSG_PREFETCH_BINGE_CONTENT:
                    customPlayerAdapter.prefetchBingeContent();
                    break;
            }
        }
    }

    /**
     * Implemented by the hosting screen; the adapter reports playback, seek, binge, watched-status
     * and error events through it.
     */
    interface CustomPlayerAdapterCallback {

        /**
         * Consulted on pause and on the start and pause events, so that pauses caused by a seek
         * are not treated as user pauses or analytics pauses.
         */
        boolean isInSeek();

        void onPlaybackRetryStart();

        void onPlaybackComplete();

        void showBinge();

        void cancelBinge();

        void setWatchedStatus(Playable playable, int watchedPosition, boolean isWatched);

        void onOpenFinished();

        /**
         * Called after seeks that end in a stream switch or are ignored during one, to end the
         * seek session.
         */
        void scheduleSeekStop();

        void onFastForwardRewindTick();

        void onFastForwardRewindStateChanged(String reason, boolean isInFastForward);

        void onSetVideoSurface(Surface surface);

        void onPlayerPlay();

        void onPlaybackStart();

        void onPlayerPause();

        void onGenericError(CharSequence message);

        void onPadinPadoutValuesChanged();

        void onAudioStart();

        void prefetchBinge();

        void enablePlaybackControls(boolean enable);

        void onForward();

        void onBackward();

        long getLastUserPosition();

        void stopAndShowInfo();
    }
}
