/*
 * Plays video through Android's MediaPlayer as a SharedPlayer backend and takes the player's
 * prepared, error, info, seek-complete and completion callbacks itself. doStart builds the URL,
 * adding a protocol prefix for encrypted HLS or multicast content, sets the data source and posts
 * prepareAsync. onPrepared then applies the start or live-edge seek, starts playback and schedules
 * a fallback in case the rendering-start event that onPlaybackStart handles never arrives. Errors
 * are retried with a growing delay up to the shared retry limit, and a 33 s timer turns a stuck
 * preparation into a final error. closePlayerStream cancels the posted runnables and clears the
 * seek, buffering and track state that the callbacks and the public queries share.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.tv.TvTrackInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.models.VideoSizingOption;
import com.vallenex.android.playback.SharedPlayer;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PlaybackUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MediaPlayerImpl extends SharedPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnCompletionListener {

    private static final String TAG = "MediaPlayerImpl";

    /**
     * Zero still defers prepareAsync to a later pass of the main loop, after doStart has returned.
     */
    private static final long DELAYED_INITIALIZATION_MILLIS = 0;
    /**
     * How long preparation may take before preparationFallbackRunnable gives up without further
     * retries.
     */
    private static final long PREPARATION_FALLBACK_MILLIS = 33_000;
    /**
     * On prepare, a live stream reporting a duration above this is sought to its end instead of
     * being played from its start.
     */
    private static final long LIVE_TV_MAX_BUFFER_MILLIS = 12_000;

    /**
     * Both flags come from resources. When both are false, loadTracks leaves every track list
     * empty.
     */
    protected final boolean mEnableAudioTracks;
    protected final boolean mEnableTextTracks;

    private final String mHlsUrlPrefix;
    private final String mMulticastUrlPrefix;

    protected MediaPlayer mPlayer;
    /**
     * Last non-empty result of getTrackInfo; selectTracks bounds-checks audioTrackIndex against
     * it.
     */
    protected MediaPlayer.TrackInfo[] mAllTracks;

    private boolean mIsInSeek;
    /** The MediaPlayer is prepared (onPrepared came), so it seeks: the start position is set before event 3. */
    private boolean mIsPlayerPrepared;
    private long mLastSeekCompletedTimestamp;
    /**
     * The position the caller asked for, before any seek offset is added; -1 means no seek has set
     * it since the stream was closed.
     */
    private long mTargetSeekPosition = -1;
    private boolean mIsBuffering;
    /**
     * 1000 ms when a new MediaPlayer was created and 0 when one was reused; onPrepared defers its
     * first run by this amount.
     */
    protected long startDelay;
    private Surface mSurface;
    /**
     * The URL actually handed to setDataSource, prefix included. Non-null tells closePlayerStream
     * that the player needs a reset.
     */
    private String mNativePlayerVideoUrl;
    /**
     * A MediaPlayer track index, not a position in audioTrackIds or audioLanguages; -1 when none
     * is known.
     */
    protected int audioTrackIndex = -1;

    /**
     * audioTrackIds and audioLanguages are filled in the same loop, so position i of one matches
     * position i of the other. The same holds for the subtitle pair.
     */
    protected List<Integer> audioTrackIds = Collections.emptyList();
    protected List<Integer> subtitleTrackIds = Collections.emptyList();
    protected List<Integer> timedTextTrackIds = Collections.emptyList();
    protected String[] audioLanguages = new String[0];
    protected String[] subtitleLanguages = new String[0];
    /**
     * Stays null until loadTracks first runs.
     */
    protected String[] timedTextLanguages;

    /**
     * Reads the URL prefixes and track-support flags from resources once; they don't change for
     * the life of the instance.
     */
    public MediaPlayerImpl(Context context) {
        super(context);
        Resources res = context.getResources();
        mHlsUrlPrefix = res.getString(R.string.setting_player_hls_url_prefix);
        mMulticastUrlPrefix = res.getString(R.string.setting_player_multicast_url_prefix);
        mEnableAudioTracks = res.getBoolean(R.bool.setting_player_native_support_audio_tracks);
        mEnableTextTracks = res.getBoolean(R.bool.setting_player_native_support_text_tracks);
    }

    @Override
    protected long getPlayerCurrentPosition() {
        // While a seek is running, the caller's target is reported instead of the player's
        // position. For 3000 ms after a seek completes, a reading of 0 or one past the duration is
        // replaced by mTargetSeekPosition. onSeekComplete keeps that target, so such a reading
        // comes back as the sought position. Before preparation the result is also mTargetSeekPosition, -1
        // unless a seek has set it.
        long currentPosition;
        if (isPrepared()) {
            if (mIsInSeek) {
                currentPosition = mTargetSeekPosition;
            } else if (System.currentTimeMillis() - mLastSeekCompletedTimestamp < 3000) {
                currentPosition = mPlayer.getCurrentPosition();
                if (currentPosition == 0 ||
                        currentPosition > mPlayer.getDuration()) {
                    currentPosition = mTargetSeekPosition;
                }
            } else {
                currentPosition = mPlayer.getCurrentPosition();
            }
        } else {
            currentPosition = mTargetSeekPosition;
        }
        ItvLog.d(TAG, "getPlayerCurrentPosition(): " + currentPosition);
        return currentPosition;
    }

    /**
     * Reports false before preparation even if the paused flag is set.
     */
    @Override
    public boolean isPaused() {
        return isPrepared() && paused;
    }

    @Override
    public long getPlayerDuration() {
        return isPrepared() ? mPlayer.getDuration() : -1;
    }

    /**
     * Unlike isPaused, this doesn't require preparation: a created but unprepared player with the
     * paused flag clear counts as playing.
     */
    @Override
    public boolean isPlaying() {
        return mPlayer != null && !paused;
    }

    @Override
    public boolean isActive() {
        // Active once a player exists and a URL is either requested or already in use.
        return mPlayer != null && (mPlayerVideoUrl != null || mRequestedVideoUrl != null);
    }

    @Override
    public boolean isBuffering() {
        return mIsBuffering;
    }

    @Override
    public void pause() {
        // Before onPrepared, pause and resume are ignored, so neither the flag nor the listeners
        // change.
        if (isPrepared()) {
            setPaused(true);
            mPlayer.pause();
            notifyListener(5);
        }
    }

    @Override
    protected void doStart() {
        // An empty request is dropped before anything is touched, so a stream that is already
        // playing keeps running.
        if (TextUtils.isEmpty(mRequestedVideoUrl)) {
            ItvLog.i(TAG, "doStart() ignored empty request video url!");
            return;
        }
        // The request is cleared before initializePlayer. The setVideoSurface call inside it then
        // sees no pending URL and doesn't call start() a second time.
        mPlayerVideoUrl = mRequestedVideoUrl;
        mRequestedVideoUrl = null;

        initializePlayer();
        mNativePlayerVideoUrl = getPlaybackUrl();

        try {
            attachListeners();
            // Any IOException from setDataSource goes through the MediaPlayer error callback path,
            // so it counts toward the retry limit like any other playback error.
            mPlayer.setDataSource(mNativePlayerVideoUrl);
            mainHandler.postDelayed(delayedInitializationRunnable, DELAYED_INITIALIZATION_MILLIS);
        } catch (IOException e) {
            ItvLog.d(TAG, "Unable to start playback of " + mNativePlayerVideoUrl, e);
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Only encrypted resources get a prefix: HLS takes the HLS prefix, IGMP and IGMPv3 take the
     * multicast prefix, and other protocols stay unchanged. A URL that already starts with its
     * prefix is returned as is, so a second pass never doubles the prefix.
     */
    private String getPlaybackUrl() {
        String videoUrl = mPlayerVideoUrl;
        if (!TextUtils.isEmpty(videoUrl)
                && mPlayableResource != null
                && mPlayableResource.isEncrypted()) {
            String urlPrefix;
            switch (mPlayableResource.getPlayableProtocol()) {
                case HLS:
                    urlPrefix = mHlsUrlPrefix;
                    break;
                case IGMP:
                case IGMPV3:
                    urlPrefix = mMulticastUrlPrefix;
                    break;
                default:
                    urlPrefix = "";
                    break;
            }
            if (!TextUtils.isEmpty(urlPrefix)
                    && !videoUrl.startsWith(urlPrefix)) {
                // Adjust the playback url with the protocol prefix for encrypted content.
                videoUrl = urlPrefix + videoUrl;
            }
        }
        return videoUrl;
    }

    @Override
    protected void doResume() {
        if (isPrepared()) {
            setPaused(false);
            mPlayer.start();
            notifyListener(6);
        }
    }

    @Override
    protected void stopVideo() {
        super.stopVideo();
        mainHandler.removeCallbacks(onPlaybackStartRunnable);
    }

    @Override
    public void closePlayerStream() {
        // The three runnables are cancelled first so that a pending prepareAsync, timeout or
        // deferred onPrepared can't act on a player that is being reset.
        mainHandler.removeCallbacks(delayedInitializationRunnable);
        mainHandler.removeCallbacks(preparationFallbackRunnable);
        mainHandler.removeCallbacks(deferredPreparedRunnable);
        if (mPlayer != null) {
            // Listeners are removed before stop and reset, so callbacks caused by tearing the
            // stream down don't reach this object.
            detachListeners();
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }

            // A reset is needed only when doStart got as far as building a URL for the player.
            if (mNativePlayerVideoUrl != null) {
                mPlayer.reset();
            }
        }

        mIsBuffering = false;
        mIsPlayerPrepared = false;
        mNativePlayerVideoUrl = null;
        mTargetSeekPosition = -1;
        audioTrackIndex = -1;

        super.closePlayerStream();
    }

    @Override
    public void mute() {
        setVolume(0);
    }

    @Override
    public void unmute() {
        setVolume(1);
    }

    @Override
    public void setPlaybackSpeed(float speedDesired) {
        // No support
    }

    @Override
    public boolean supportsPlaybackSpeed() {
        return false;
    }

    @Override
    public void zoomIn() {
        // No support for zoom in
    }

    @Override
    public void zoomOut() {
        // No support for zoom out
    }

    @Override
    public void setVideoSizing(int sizingArrayId) {
        // Without a player the sizing is computed for a 0x0 video.
        int videoWidth = mPlayer == null ? 0 : mPlayer.getVideoWidth();
        int videoHeight = mPlayer == null ? 0 : mPlayer.getVideoHeight();

        setVideoSizingForSurfaceView(sizingArrayId, videoWidth, videoHeight);
    }

    @Override
    public void setVolume(float volume) {
        if (mPlayer != null) {
            mPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Ignored until onPrepared has run. The target is recorded before the offset is added, so
     * position reports show the requested value. A positive position gets the VOD or live offset,
     * chosen by the type of mVideo, and position 0 gets none. Example: 10000 plus an offset of 500
     * is 10500; against a duration of 10200 that becomes 10199.
     */
    @Override
    protected void doSeekTo(long position) {
        if (mIsPlayerPrepared) {
            mIsInSeek = true;
            mTargetSeekPosition = position;
            if (position > 0) {
                long seekOffset = mVideo instanceof ItvVodAssetObject || mVideo instanceof ItvTrailerObject
                        ? mSeekPlayerOffsetVod
                        : mSeekPlayerOffsetLiveTv;

                ItvLog.d(TAG, "seekTo offset with milliseconds: " + seekOffset);
                position += seekOffset;
            }
            int duration = mPlayer.getDuration();
            if (position >= duration) {
                // With no usable duration the seek is abandoned. The seek flag is cleared here
                // because no onSeekComplete will come to clear it.
                if (duration <= 0) {
                    ItvLog.w(TAG, "doSeekTo ignored. Player duration is 0.");
                    mIsInSeek = false;
                    return;
                }

                ItvLog.d(TAG, "doSeekTo update seek (position: %d) to match the player (duration: %d)",
                        position, duration);
                position = Math.max(0, duration - 1);
            }
            ItvLog.d(TAG, "doSeekTo: " + position);
            mPlayer.seekTo((int) position);
        }
    }

    @Override
    public boolean hasSubtitleTracks() {
        return subtitleLanguages.length > 0;
    }

    @Override
    public String[] getSubtitleTracks() {
        return subtitleLanguages;
    }

    /**
     * Turns a position in the subtitle list into a MediaPlayer track index. Any position outside
     * the list, including -1, gives -1.
     */
    protected int getSubtitleTrackId(int selectedSubtitleIndex) {
        if (0 <= selectedSubtitleIndex
                && subtitleTrackIds.size() > selectedSubtitleIndex) {
            return subtitleTrackIds.get(selectedSubtitleIndex);
        }

        return -1;
    }

    @Override
    protected void onSelectedSubtitleTrack(int index) {
        // Index 0 is "Off": the shown subtitle track is deselected. Text track i is index i + 1.
        if (isPrepared()) {
            int trackId = getSubtitleTrackId(index - 1);
            if (trackId >= 0) {
                mPlayer.selectTrack(trackId);
            } else {
                int selected = getSelectedTrackByType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
                if (selected >= 0) {
                    mPlayer.deselectTrack(selected);
                }
            }
        }
    }

    @Override
    public boolean hasAudioTracks() {
        // A single audio track offers no choice, so at least two are needed.
        return audioTrackIds != null && audioTrackIds.size() > 1;
    }

    @Override
    public String[] getAudioTracks() {
        return audioLanguages;
    }

    /**
     * Maps the stored MediaPlayer index back to a list position. Example: with audioTrackIds [1,
     * 3] and audioTrackIndex 3 the result is 1. An index not in the list gives 0.
     */
    @Override
    public int getSelectedAudioTrack() {
        if (audioTrackIndex < 0 || audioTrackIds.size() == 0) {
            return -1;
        }

        for (int i = 0; i < audioTrackIds.size(); i++) {
            if (audioTrackIds.get(i) == audioTrackIndex) {
                return i;
            }
        }

        return 0;
    }

    @Override
    protected void onSelectedAudioTrack(int index) {
        ItvLog.d(TAG, "onSelectedAudioTrack (index: %d) (tracks length: %d)", index, getAudioTracks().length);
        // The bound is checked against audioLanguages, which has the same length as audioTrackIds.
        // selectTrack is called only when the chosen track differs from the current one.
        if (isPrepared() && index >= 0 && getAudioTracks().length > index) {
            int lastIndex = audioTrackIndex;
            audioTrackIndex = audioTrackIds.get(index);
            if (lastIndex != audioTrackIndex) {
                mPlayer.selectTrack(audioTrackIndex);
            }
        }
    }

    /**
     * Adds the description "AC3" only when the track text contains the lowercase "ac3"; the match
     * is case-sensitive.
     */
    protected static String getTrackLabel(String trackInfo, String language) {
        String desc = trackInfo.contains("ac3") ? "AC3" : "";
        return PlaybackUtils.getAudioTrackMeta(language, desc);
    }

    protected static String getTrackLabel(MediaPlayer.TrackInfo trackInfo) {
        return getTrackLabel(trackInfo.toString(), trackInfo.getLanguage());
    }

    protected static String getTrackLabel(TvTrackInfo trackInfo) {
        return getTrackLabel(trackInfo.toString(), trackInfo.getLanguage());
    }

    @Override
    protected boolean setVideoUrlInternal(CommonInfo video, PlayableResource playableResource, PlayMode playMode, long startOffset, boolean autoStart, boolean forceReset) {
        boolean result = super.setVideoUrlInternal(video, playableResource, playMode, startOffset, autoStart, forceReset);

        // the initialization is done in start() and we may not have the surface yet
        setVideoSurface(mSurface);

        return result;
    }

    /**
     * A new player gets a 1000 ms start delay. A reused one is closed and reset first and gets
     * none. Any failure here is reported through the error callback and so goes through retry
     * handling.
     */
    protected void initializePlayer() {
        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                startDelay = 1000;
            } else {
                startDelay = 0;
                closePlayerStream();
            }
            setSurface();
        } catch (Exception ex) {
            Log.e(TAG, "initializePlayer: failed", ex);
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    protected void attachListeners() {
        if (mPlayer != null) {
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        }
    }

    private void detachListeners() {
        if (mPlayer != null) {
            mPlayer.setOnPreparedListener(null);
            mPlayer.setOnErrorListener(null);
            mPlayer.setOnInfoListener(null);
            mPlayer.setOnSeekCompleteListener(null);
            mPlayer.setOnCompletionListener(null);
            mPlayer.setOnVideoSizeChangedListener(null);
        }
    }


    @Override
    public void uninitPlayer() {
        if (mPlayer != null) {
            ItvLog.d(TAG, "releasePlayer: mPlayer=" + mPlayer);
            closePlayerStream();
            ItvLog.d(TAG, "releasePlayer: release()");
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void destroyPlayer() {
        uninitPlayer();
    }

    @Override
    public void setVideoSurface(Surface surface) {
        mSurface = surface;

        if (surface == null
                || (TextUtils.isEmpty(mRequestedVideoUrl) && TextUtils.isEmpty(mPlayerVideoUrl))) {
            if (surface == null) {
                mIsSurfaceSet = false;
                mSurfaceView = null;

                if (mPlayer != null) {
                    mPlayer.setSurface(surface);
                }
            }
            return;
        }

        mSurfaceView = getSurfaceView();
        setVideoAspectRatio(mVideoAspectRatio);

        mIsSurfaceSet = true;

        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        }

        if (!TextUtils.isEmpty(mRequestedVideoUrl)) {
            notifyListener(0);
            start();
        }
    }

    @Override
    public void suspend(int reason) {
        if (mPlayer == null) {
            return;
        }

        // trigger the last playback position save
        updateBookmark();
        savePlaybackData();

        if (mPlayer != null) {
            stopVideo();
        }

        restoreSavedPlaybackData();
    }

    protected void setSurface() {
        if (mSurface != null) {
            setVideoSurface(mSurface);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");
        // A callback arriving after uninitPlayer finds no player and is ignored.
        if (mPlayer == null) {
            return;
        }

        mainHandler.removeCallbacks(preparationFallbackRunnable);

        // The first prepare of a newly created player is replayed after startDelay through
        // deferredPreparedRunnable. Because startDelay is set to 0 first, the replay goes on to
        // the full preparation steps.
        if (startDelay > 0) {
            mainHandler.postDelayed(deferredPreparedRunnable, startDelay);
            startDelay = 0;
            return;
        }

        mIsPlayerPrepared = true;
        notifyListener(8);

        //onPlaybackStart will be called from onInfo when the rendering start event happens
        //But on some devices, we don't receive this event so we use this fallback just in case.
        mainHandler.postDelayed(
                onPlaybackStartRunnable,
                1000
        );

        // On HLS or DASH live streams with more than 12000 ms available, seeking to the full
        // duration moves playback to the end of the window. Other protocols keep their default
        // live position.
        if (isLiveTv() && mPlayer.getDuration() > LIVE_TV_MAX_BUFFER_MILLIS) {
            if (mPlayableResource != null) {
                switch (mPlayableResource.getPlayableProtocol()) {
                    case HLS:
                    case DASH:
                        seekTo(mPlayer.getDuration());
                        break;
                    default:
                        // we keep default live behavior
                }
            }
        } else if (isResumingRestartTV()) {
            // in restart TV use the saved position or the current content's position when nothing is set
            long restartOffset = mPosition > 0 ? mPosition : ((Playable) getCurrentContent()).getPosition() * 1000;
            if (restartOffset > mRestartTvLatencyMillis) {
                ItvLog.d(TAG, "seekTo adjust restart TV position with -" + mRestartTvLatencyMillis);
                restartOffset -= mRestartTvLatencyMillis;
            }
            seekTo(restartOffset);
        } else if (mPosition >= 0) {
            seekTo(mPosition);
        }

        if (!mPlayer.isPlaying()) {
            mPlayer.start();
            ItvLog.d(TAG, "### mPlayer.start()");
        }

        // Records the MediaPlayer index of the audio track actually chosen, which
        // getSelectedAudioTrack maps back to a list position.
        audioTrackIndex = getSelectedTrackByType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
    }

    private Runnable onPlaybackStartRunnable = this::onPlaybackStart;

    private final Runnable deferredPreparedRunnable = () -> onPrepared(mPlayer);

    /**
     * getSelectedTrack can throw when the player is in the wrong state; that case, and the case
     * without a player, give -1.
     */
    private int getSelectedTrackByType(int trackType) {
        if (mPlayer != null) {
            try {
                return mPlayer.getSelectedTrack(trackType);
            } catch (Exception e) {
                ItvLog.d(TAG, "Error getting the selected track for type " + trackType + ", msg: " + e.getMessage());
            }
        }

        return -1;
    }

    /**
     * Re-selects the stored audio track if it lies within the last loaded track list. mAllTracks
     * must have been set by loadTracks before this runs.
     */
    private void selectTracks() {
        int numTracks = mAllTracks.length;

        if (audioTrackIndex > -1 && audioTrackIndex < numTracks) {
            mPlayer.selectTrack(audioTrackIndex);
            ItvLog.d(TAG, "### audio: mPlayer.selectTrack(" + audioTrackIndex + ")");
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An error reported while the player is still playing is absorbed. Returning true also
        // keeps MediaPlayer from calling onCompletion after an error.
        if (mp.isPlaying()) {
            return true;
        }

        ItvLog.e(TAG, String.format(Locale.ROOT, "onError() (what: %s) (extra: %s) (url: %s)", getErrorString(what), getErrorString(extra), mNativePlayerVideoUrl));
        onError(what, extra);
        return true;
    }

    @Override
    protected void onError(int what, int extra) {
        // Pending initialization, timeout and playback-start callbacks are cancelled so that none
        // of them fire during a retry.
        mainHandler.removeCallbacks(delayedInitializationRunnable);
        mainHandler.removeCallbacks(preparationFallbackRunnable);
        mainHandler.removeCallbacks(onPlaybackStartRunnable);

        // The delay grows by one second per attempt (1000, 2000, 3000 ms and so on) up to
        // mRetryDelayMaxMillis. Once the limit is reached, the counter is reset and the base class
        // handles the error.
        if (retryPlaybackCounter < RETRY_PLAYBACK_COUNTER_MAX) {
            retryPlaybackCounter++;
            ItvLog.d(TAG, "retryPlayback - " + retryPlaybackCounter + ".");
            retryPlayback(Math.min(retryPlaybackCounter * 1000, mRetryDelayMaxMillis));
        } else {
            retryPlaybackCounter = 0;
            super.onError(what, extra);
        }
    }

    private final Runnable delayedInitializationRunnable = () -> {
        ItvLog.d(TAG, "initializePlayer: delayed prepareAsync(), mPlayer=" + mPlayer);
        // setup a preparation fallback check
        mainHandler.postDelayed(this.preparationFallbackRunnable, PREPARATION_FALLBACK_MILLIS);
        // prepare async, to allow a retry if necessary when unable to do so
        mPlayer.prepareAsync();
    };

    private final Runnable preparationFallbackRunnable = () -> {
        ItvLog.e(TAG, "Player preparation timed out");
        // Setting the counter to the maximum makes onError skip any retry and go straight to the
        // base class's error handling.
        retryPlaybackCounter = RETRY_PLAYBACK_COUNTER_MAX;
        closePlayerStream();
        onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    };

    /**
     * Runs either on the rendering-start event or from the 1000 ms fallback posted in onPrepared.
     * Removing the runnable stops the fallback once the event has come. Tracks are reloaded before
     * listeners are notified with events 3, 2, 1 and 9, in that order.
     */
    private void onPlaybackStart() {
        // cancel the pending fallback call
        mainHandler.removeCallbacks(onPlaybackStartRunnable);

        mIsBuffering = false;
        //there might be already loaded tracks
        loadTracks();
        notifyListener(3);
        notifyListener(2);
        notifyListener(1);
        notifyListener(9);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Every info code is reported as handled. Codes not listed here only return true.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                onPlaybackStart();
                ItvLog.d(TAG, "### start audio: getSelectedTrack Index=" + getSelectedTrackByType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                loadTracks();
                // Preferred languages are applied only after preparation, because track selection
                // before then has no effect.
                if (isPrepared()) {
                    // attempt to select the desired tracks based on stored preferences,
                    // as they may be available only now
                    checkPreferredLanguages();
                }
                ItvLog.d(TAG, "MEDIA_INFO_METADATA_UPDATE: A new set of metadata is available");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                mIsBuffering = true;
                notifyListener(0);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                mIsBuffering = false;
                notifyListener(1);
                break;
        }
        return true;
    }

    /**
     * Turns an info code into a verbose log label. Unmatched codes log "UNKNOWN" followed by the
     * extra value, not the code.
     */
    private void logInfo(int what, int extra) {
        String info = "";
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                info = "RENDERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                info = "METADATA_UPDATE";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                info = "BUFFERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                info = "BUFFERING_END";
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                info = "BAD_INTERLEAVING";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                info = "NOT_SEEKABLE";
                break;
            case 703:
                info = "BANDWIDTH " + extra + " kbps";
                break;
            case 700:
                info = "UNKNOWN";
                break;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                info = "SUBTITLE_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                info = "UNSUPPORTED_SUBTITLE";
                break;
            default:
                info = "UNKNOWN " + extra;
        }
        ItvLog.v(TAG, "onInfo: " + info);
    }

    public static String getVersion() {
        return "MediaPlayer Android " + Build.VERSION.RELEASE;
    }

    @Override
    public String getPlayerVersion() {
        return getVersion();
    }

    @Override
    public String getDrmVersion() {
        return "";
    }

    /**
     * Known MediaPlayer error codes map to their constant names; any other value is shown in
     * parentheses, e.g. 42 gives "(42)".
     */
    private static String getErrorString(int errorCode) {
        String msg = "";
        switch (errorCode) {
            case MediaPlayer.MEDIA_ERROR_IO:
                msg = "MEDIA_ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                msg = "MEDIA_ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                msg = "MEDIA_ERROR_SYSTEM";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                msg = "MEDIA_ERROR_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                msg = "MEDIA_ERROR_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                msg = "MEDIA_ERROR_UNSUPPORTED";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                msg = "MEDIA_ERROR_SERVER_DIED";
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                msg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                break;
            default:
                msg = "(" + errorCode + ")";
        }

        return msg;
    }

    /**
     * Each call starts from fresh empty lists, so tracks from an earlier stream never survive. Ids
     * are positions in getTrackInfo, the indexes selectTrack expects. Example: [video, audio,
     * audio, subtitle] gives audio ids [1, 2] and subtitle ids [3]. Null entries are skipped but
     * still take up an index.
     */
    protected void loadTracks() {
        audioTrackIds = new ArrayList<>();
        subtitleTrackIds = new ArrayList<>();
        timedTextTrackIds = new ArrayList<>();

        audioLanguages = new String[0];
        subtitleLanguages = new String[0];
        timedTextLanguages = new String[0];

        if (!mEnableAudioTracks && !mEnableTextTracks) {
            return;
        }

        MediaPlayer.TrackInfo[] trackInfo;
        // When the player has no track info, mAllTracks keeps its previous value while the lists
        // stay empty.
        if (mPlayer != null && (trackInfo = mPlayer.getTrackInfo()) != null && trackInfo.length > 0) {
            mAllTracks = trackInfo;
            List<String> audioMetaList = new ArrayList<>();
            List<String> subtitlesMetaList = new ArrayList<>();
            List<String> timedTextMetaList = new ArrayList<>();

            for (int i = 0; i < trackInfo.length; i++) {
                MediaPlayer.TrackInfo info = trackInfo[i];

                if (info == null) {
                    continue;
                }

                switch (info.getTrackType()) {
                    case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                        if (mEnableAudioTracks) {
                            audioTrackIds.add(i);
                            audioMetaList.add(getTrackLabel(info));
                        }
                        break;

                    case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                        if (mEnableTextTracks) {
                            subtitleTrackIds.add(i);
                            subtitlesMetaList.add(getTrackLabel(info));
                        }
                        break;
                }
            }

            audioLanguages = audioMetaList.toArray(new String[0]);
            subtitleLanguages = subtitlesMetaList.toArray(new String[0]);
            timedTextLanguages = timedTextMetaList.toArray(new String[0]);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Clearing the seek flag hands position reporting back to the player. The timestamp starts
        // the 3000 ms window in getPlayerCurrentPosition.
        mIsInSeek = false;
        mLastSeekCompletedTimestamp = System.currentTimeMillis();
        notifyListener(10);
        //Resume playback if the player stopped after seeking
        if(isPrepared() && !isPaused() && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    /** The end of the stream: SharedPlayer sets the bookmark, tells the listeners (an ad's end) and stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlayComplete();
    }

    /**
     * The sizes passed to the callback are not used; setVideoSizing reads the current size from
     * the player and applies the saved sizing option again.
     */
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            setVideoSizing(VideoSizingOption.getSavedVideoSizingId(mContext));
        }
    };
}
