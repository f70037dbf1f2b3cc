/*
 * Defines the shared base of the app's media players: it tracks the requested video, its playable
 * resource and play mode, and leaves rendering, seeking, resuming and track switching to
 * subclasses through abstract hooks. A request flows from setVideo into setVideoUrlInternal, which
 * records the URL; start() then runs doStart at once, or after a delay when requests come in quick
 * succession. Subclasses report player events through notifyListener, which on the main thread
 * updates prepared state, tune-in timing, bookmark ticks and language selection before passing
 * events to registered callbacks. Errors go through onError, which may wait for an error-reason
 * promise before stopping the video, while retryPlayback saves state, closes the stream, restores
 * it and replays after a delay. Positions are pushed as bookmarks to the edge manager and the
 * tracking data manager, and a shared TrackingHandler counts play time and position every five
 * seconds.
 */
package com.vallenex.android.playback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PRMManager;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.R;
import com.vallenex.android.STBOverrides;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.backoffice.CustomerResult;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.KTUtils;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.debug.Stopwatch;

import io.ktor.util.CaseInsensitiveMap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses implement doStart, doSeekTo, doResume, getPlayerCurrentPosition and the two
 * track-selection hooks. Most other behaviour here reads and writes protected fields that those
 * subclasses also update, so a field's meaning must stay the same in both places.
 */
public abstract class SharedPlayer implements MinervaPlayer {

    private static final String TAG = "SharedPlayer";

    /**
     * mPlayableBitrate is set back to this value whenever event 0 reaches
     * notifyListenerOnMainThread, so a stale bitrate never survives into a new tune or retry.
     */
    private static final int DEFAULT_PLAYABLE_BITRATE = -1;
    protected static final long DEFAULT_POSITION = -1;
    public static final String[] EMPTY_TRACKS = new String[0];
    /**
     * A compile-time constant; because it is true, every track-selection log statement it guards
     * is kept.
     */
    protected static final boolean DEBUG_TRACK_SELECTION = true;
    /**
     * A HashSet, so registering the same callback twice still delivers each event to it once, and
     * the order in which callbacks are called is not defined.
     */
    protected final Set<MinervaPlayerCallback> mListeners = new HashSet<>();
    /**
     * Held weakly so the player does not keep a finished activity in memory; getActivity() returns
     * null once the activity has been collected, and the view lookups then return null too.
     */
    protected WeakReference<Activity> mActivity;
    protected Context mContext;

    /**
     * All delayed work (deferred start, replay after retry, re-checks of subtitle tracks) and all
     * hops from background threads to the UI thread go through this one handler, so
     * removeCallbacks on it can cancel them.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    protected boolean isDelayedStartScheduled; // is start() called and waiting to be delivered to render player after delay
    protected String mRequestedVideoUrl; // is requested immediately by start(). But can be delayed if requested when zapping.
    /**
     * Cached position in milliseconds. getCurrentPosition returns it before the player is prepared
     * and while live TV is paused; setPosition also copies it, in seconds, into the current
     * Playable.
     */
    protected long mPosition;
    protected PlayableResource mPlayableResource;
    /**
     * URL the render player is actually playing. start() compares the requested URL with it to
     * skip duplicates, and stopVideo and restoreSavedPlaybackData clear it so the next start() is
     * not seen as a repeat.
     */
    protected String mPlayerVideoUrl;
    /**
     * Last requested URL for which analytics were reset; setVideoUrlInternal calls resetAnalytics
     * only when the requested URL differs from this value.
     */
    protected String mLastPlabackUrl;
    protected CommonInfo mVideo;
    /**
     * The previous content and mode are filled by stopVideo just before the current ones are
     * cleared, and are returned by getPreviousContent and getPreviousMode.
     */
    protected CommonInfo mOldVideo;
    protected PlayMode mMode;
    protected PlayMode mOldMode;
    private long mLastPlaybackRequestTimestamp; // Time stamp when last playback request was made.
    private boolean isSameChannel; // indicates whether requested and last watched channels are the same

    protected float currentPlaybackSpeed = 1;

    protected boolean allowPlaybackSpeed;
    protected boolean configUseThumbs;
    protected boolean playerAnalyticsSupported;
    /**
     * True when playback is resumed after the player session has timed out.
     */
    private boolean isPlayerSessionTimeoutResume = false;

    /**
     * Milliseconds derived from a seconds preference; a value of zero or less disables the session
     * expiry check in isPlayerSessionExpired.
     */
    private final long mPlayerSessionTimeout;
    /**
     * Caps the delay of counted retries and is also the minimum delay of a delayed retry while the
     * device is offline.
     */
    protected final long mRetryDelayMaxMillis;
    /**
     * Extra delay applied by start() only when two start requests come within the zapping
     * threshold of each other.
     */
    private final long mTuneInDelayMillis;
    protected final boolean mEnableRewind;
    protected final long mSeekPlayerOffsetLiveTv;
    protected final long mSeekPlayerOffsetVod;
    protected final long mRestartTvLatencyMillis;

    private boolean ac3Preferred;
    protected final boolean mRestrictFastForward;
    protected PlayableResource.Protocol mProtocol;
    protected ItvEdgeManager mEdgeManager;
    protected ParentalControlManager mParentalManager;
    protected PlayerFeaturesBase mPlayerFeatures;

    /**
     * Snapshot taken by savePlaybackData and read back by restoreSavedPlaybackData around
     * closePlayerStream during a retry.
     */
    protected MinervaPlayer.PlaybackRequest mSavedPlaybackRequest;

    // retry playback
    protected boolean mIsRetryingPlayback;
    /**
     * Counts automatic retries for the current request. onTuneFinished sets it back to 0, as does
     * setVideoUrlInternal for a new or forced URL when no retry is in progress; retryPlayback()
     * gives up once it reaches RETRY_PLAYBACK_COUNTER_MAX.
     */
    protected int retryPlaybackCounter = 0;
    /**
     * Replays the saved video, resource, mode and position without stopping playback or forcing a
     * restart, then calls start(). Because restoreSavedPlaybackData cleared mPlayerVideoUrl,
     * start() does not treat the URL as already playing.
     */
    protected final Runnable mReplayRunnable = () -> {
        setVideo(mVideo, mPlayableResource, mMode, mPosition, false, false, this.mSecondaryResourcePromise);
        start();
    };

    /**
     * Subtitle display setting. It is loaded from saved preferences in the constructor, saved
     * again by setSelectedSubtitleTrack and changed by setShowText, and applyShowText switches on
     * it.
     */
    private TrackUtils.ShowText mShowText;
    /**
     * Holds the promise of the secondary playable resource.
     */
    protected Promise<PlayableResource> mSecondaryResourcePromise;

    /**
     * Holds true if text track selection is made, otherwise false. If false text track selection process must be
     * repeated for every video, otherwise make decision depending on the state of mustApplyLanguageSelection flag.
     */
    protected boolean isPrefLanguageSelectionPassed;
    /**
     * The saved counterpart of isPrefLanguageSelectionPassed, kept through a retry so a replay
     * does not redo the whole language selection.
     */
    protected boolean savedIsPrefLanguageSelectionPassed;
    /**
     * Holds true if selected (or retained) text track index should be applied, otherwise default text track will be
     * used for current video.
     */
    protected boolean mustApplyLanguageSelection;
    /**
     * Number of text tracks for current video. If current text track count is different of static number it means that
     * all tracks are not load yet.
     */
    private int textTracksCount;
    /**
     * The last seen subtitle list; checkPreferredLanguages compares it with the current list to
     * notice that the player's tracks have changed.
     */
    private String[] textTracksList;
    private int savedTextTracksCount;
    private String[] savedTextTracksList;
    /**
     * Number of 500 ms re-checks already made while the subtitle list appeared shorter than
     * before; after three the shorter list is accepted and the counter goes back to 0.
     */
    private int restoreLanguageSelectionTryCount;
    /**
     * Last applied subtitle index, where 0 means off and n means the nth text track (1-based).
     * selectPreferredLanguage sets both indexes to -1 first so the next selection always reaches
     * the subclass.
     */
    private int currentTextTrackIndex = 0;
    /**
     * Last applied audio index, 0-based into getAudioTracks().
     */
    private int currentAudioTrackIndex = 0;

    /**
     * Object whose program times, trick-play flags and ad identity drive durations, live positions
     * and isAdDisplayed; setDetailsObject replaces it.
     */
    protected CommonInfo videoDetails;
    protected ManagerHolder mManagers;
    protected SessionDataManager sessionDataManager;

    /**
     * mIsPrepared is set only when event 3 arrives after event 8 has set mIsOpenFinished;
     * closePlayerStream clears both, so isPrepared() stays false until a fresh open completes.
     */
    protected boolean mIsSurfaceSet;
    private boolean mIsPrepared;
    private boolean mIsOpenFinished;

    /**
     * Cached seek grid built by getSeekData. It is reused while the player duration is unchanged
     * and is cleared by stopVideo and when new details arrive.
     */
    protected SeekData mSeekData;

    protected MinervaPlayer.GoogleAnalyticsEventListener googleAnalyticsEventListener;
    protected MinervaPlayer.AnalyticsListener analyticsListener;
    protected MinervaPlayer.ThumbnailListener mThumbnailListener;

    /**
     * The service and trick-play flags below are set by setTrickPlayFlag from the current details
     * object and are combined in isTrickPlayServiceAllowed and isTrickPlayActionAllowed.
     */
    protected long lastUserActivityTime;
    protected long mPauseTimestamp;
    protected boolean npltServiceEpgFlag;
    protected boolean npltTrickPlay;
    protected boolean restartServiceEpgFlag;
    protected boolean restartTrickPlay;
    protected boolean catchupServiceEpgFlag;
    protected boolean catchupTrickPlay;

    /**
     * When true, isSetBookmarkAllowed returns false, so no bookmark or tracking position is sent
     * for the current video.
     */
    private boolean ignoreBookmark = false;
    protected boolean mCcEnabled;
    protected boolean mIsMuted;
    protected boolean isPlayerStopped = true;
    protected int consecutiveContentCount;
    protected float mVideoAspectRatio;

    /**
     * Copy of the current playable built in setDetailsObject; for a live program it is a copy of
     * the channel. pullPlayable and getCurrentPlaybackTimeMillis read it.
     */
    private Playable playbackCopy;

    protected CaptioningManager captioningManager;

    // re-request stream
    private static long CHANNEL_ZAPPING_THRESHOLD = 2000L;

    /**
     * tuneInWatch is started in setVideoUrlInternal for a new request and stopped on the first
     * event 3 after it, giving the tune-in duration passed to onTuneFinished.
     */
    private Stopwatch mPlayWatch;
    private Stopwatch tuneInWatch;
    private String mPlayWatchPrefix;

    /**
     * Request headers built once per player instance; getPlaybackRequestHeaders fills it lazily.
     */
    private CaseInsensitiveMap<String> playbackRequestHeaders;

    private AdsPlayerControllerBase adsController;

    /**
     * Runs when the session's managers become available: it caches them and, only while this
     * instance has no tracking provider, creates the provider and a new shared TrackingHandler,
     * replacing any handler an earlier instance left in the static field.
     */
    private final Promise.Callback<ManagerHolder> mSessionCallback = new Promise.AbstractCallback<ManagerHolder>() {
        @Override
        protected void onArrival(ManagerHolder result) {
            mManagers = result;
            sessionDataManager = mManagers.sessionData;
            mEdgeManager = sessionDataManager.getEdgeManager();
            mParentalManager = mManagers.parental;
            if (mProvider == null) {
                mProvider = new TrackingDataManager.TrackingInfoProvider(sessionDataManager.getDeviceId());
                mTrackingHandler = new TrackingHandler(SharedPlayer.this, mProvider);
            }
        }

        // A failed session lookup leaves the managers unset; getPlaybackRequestHeaders checks for
        // that and returns an empty map.
        @Override
        protected void onError(Exception error) {
        }
    };

    /**
     * Pending request for an error reason and its subscriber. setVideoUrlInternal unsubscribes and
     * cancels it, so the reason for an old error cannot stop a newly requested video.
     */
    private Promise<Void> errDetail;
    private Promise.Callback<Void> errCallback;

    /**
     * Forwards player callbacks to every registered listener. Each method reposts itself to the
     * main thread when called from another thread, so listeners are always called on the UI
     * thread.
     */
    protected final MinervaPlayerCallback mListener = new MinervaPlayerCallback() {

        // While an ad is displayed, only AdCallback listeners receive errors and play completion;
        // onInfo is forwarded to every listener without this filter.
        private boolean allowCallback(MinervaPlayerCallback c) {
            return !isAdDisplayed() || c instanceof MinervaPlayerCallback.AdCallback;
        }

        @Override
        public void onError(final int what, final int extra) {
            if (isInBackground()) {
                mainHandler.post(() -> onError(what, extra));
                return;
            }

            for (MinervaPlayerCallback c : mListeners) {
                if (allowCallback(c)) {
                    c.onError(what, extra);
                }
            }
            // The error code is cleared only after all listeners have handled the error, so they
            // can still read it during the callback.
            resetPlaybackErrorCode();
        }

        @Override
        public void onInfo(final int what, final int arg1, final int arg2) {
            if (isInBackground()) {
                mainHandler.post(() -> onInfo(what, arg1, arg2));
                return;
            }

            for (MinervaPlayerCallback c : mListeners) {
                c.onInfo(what, arg1, arg2);
            }
        }

        @Override
        public void onPlayComplete() {
            if (isInBackground()) {
                mainHandler.post(this::onPlayComplete);
                return;
            }

            for (MinervaPlayerCallback c : mListeners) {
                if (allowCallback(c)) {
                    c.onPlayComplete();
                }
            }
        }

    };

    /**
     * Bitrate reported for the current stream; set back to -1 on event 0 and otherwise left to
     * subclasses.
     */
    protected int mPlayableBitrate = DEFAULT_PLAYABLE_BITRATE;

    /**
     * Enable or disable {@link MinervaPlayerCallback} object to receive player listener events.
     */
    protected boolean mEnablePlayerListener;

    public final static int TARGET_LATENCY_DEFAULT_VALUE = 3;

    public final static String TARGET_LATENCY_KEY = "pref_target_latency";

    /**
     * Kept as a field so cancelPlaybackRequest can remove exactly this instance from the handler
     * queue.
     */
    protected final Runnable startDelayedRunnable = this::startImmediate;

    /**
     * Maximum number of playback retries, read from resources.
     */
    public static int RETRY_PLAYBACK_COUNTER_MAX;

    /**
     * Reads the fixed configuration once; the final fields set here cannot change for the life of
     * the player.
     */
    protected SharedPlayer(Context context) {
        // The application context is kept instead of an activity so the player does not keep an
        // activity alive; the activity itself is held only through onAttach's weak reference.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        mContext = context;
        mShowText = TrackUtils.getSavedShowText(context);

        Resources res = context.getResources();

        this.allowPlaybackSpeed = res.getBoolean(R.bool.setting_player_allow_playback_speed);
        this.configUseThumbs = ConfigSeekForwardRewind.useThumbnails();
        this.playerAnalyticsSupported = PlayerAnalyticsSettingsStore.arePlayerAnalyticsSupported(context);
        // The preference is in seconds; for example 300 becomes 300000 ms.
        this.mPlayerSessionTimeout = TimeUnit.SECONDS.toMillis(PreferenceSetting.PLAYER_SESSION_TIMEOUT.getValueAsInt(context));
        this.mRetryDelayMaxMillis = res.getInteger(R.integer.player_retry_delay_max_millis);
        this.mTuneInDelayMillis = PreferenceSetting.PLAYER_CHANNEL_ZAPPING_DELAY_MILLIS.getValueAsInt(context);
        this.mSeekPlayerOffsetLiveTv = PreferenceSetting.PLAYER_SEEK_OFFSET_MILLIS_LIVE_TV.getValueAsInt(context);
        this.mSeekPlayerOffsetVod = PreferenceSetting.PLAYER_SEEK_OFFSET_MILLIS_VOD.getValueAsInt(context);
        this.mRestartTvLatencyMillis = PreferenceSetting.PLAYER_SEEK_LATENCY_MILLIS_RESTART_TV.getValueAsInt(context);
        this.mRestrictFastForward = res.getBoolean(R.bool.restrict_fastforward);
        this.mEnableRewind = res.getBoolean(R.bool.enable_rewind);
        this.ac3Preferred = PreferenceSetting.PREFER_AC3.getValueAsBoolean(context);
        // Overwrites the shared static maximum read by retryPlayback().
        RETRY_PLAYBACK_COUNTER_MAX = res.getInteger(R.integer.playback_retry_counter);
    }

    /**
     * True only on API levels above 23 (Android M).
     */
    @Override
    public boolean canStopVideoOnActivityStop() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    /**
     * Returns an empty map until the session managers exist and a customer id is known, so no
     * incomplete header set is cached. After that the cached map is returned, with the customer's
     * custom headers merged in again on every call.
     */
    public Map<String, String> getPlaybackRequestHeaders() {
        if (mManagers == null) {
            return Collections.emptyMap();
        }

        if (playbackRequestHeaders == null) {
            String customerId = mManagers.sessionData.getCustomerId();
            if (TextUtils.isEmpty(customerId)) { // data not ready yet
                return Collections.emptyMap();
            }

            // Tokens and their values passed to KTUtils.setHTTPHeader together with each header
            // template.
            Map<String, String> values = new HashMap<>();
            values.put("$customerId$", customerId);
            values.put("$deviceId$", mManagers.sessionData.getDeviceId());
            values.put("$regionId$", mManagers.sessionData.getRegionId());
            values.put("$system$", System.getProperty("http.agent", ""));

            // Case-insensitive keys let a configured "user-agent" entry replace the default
            // "User-Agent" instead of adding a second header.
            CaseInsensitiveMap<String> result = new CaseInsensitiveMap<>();

            // default value
            KTUtils.setHTTPHeader(result, values, "User-Agent", STBOverrides.getString(R.string.player_custom_user_agent_string));

            // custom values, might override default values
            String headers[] = mContext.getResources().getStringArray(R.array.playback_request_headers);
            // Each configured entry is "name|value", split at the first pipe only: "X-Tag|a|b"
            // gives name "X-Tag" and value "a|b"; an entry with no pipe is skipped.
            for (String header : headers) {
                String kv[] = header.split("\\|", 2);
                if (kv.length == 2) {
                    KTUtils.setHTTPHeader(result, values, kv[0], kv[1]);
                }
            }
            playbackRequestHeaders = result; // cache
        }

        // Customer headers are written into the cached map itself, so they stay in it and override
        // any configured header with the same name.
        CustomerResult customerData = mManagers.sessionData.getCustomerResult();
        if (customerData != null) {
           playbackRequestHeaders.putAll(customerData.getCustomHeaders());
        }
        return playbackRequestHeaders;
    }

    /**
     * Tears playback down in a fixed order: cancel a pending delayed start, stop listener
     * delivery, drop a scheduled replay, close the stream only while active, release the
     * concurrency stream, stop bookmark ticks, then remember the previous content and clear all
     * per-video state.
     */
    protected void stopVideo() {
        ItvLog.d(TAG, "stopVideo() " + mPlayerVideoUrl);
        cancelPlaybackRequest();
        setPlayerListenerEnabled(false);
        mainHandler.removeCallbacks(mReplayRunnable);
        if (isActive()) {
            notifyListener(7);
            closePlayerStream();
        }
        // A concurrency stream is released only for PRM sources whose concurrency was checked; a
        // failure to get the tracking manager is logged and ignored.
        if (mPlayableResource instanceof PRMManager.PRMContentSource) {
            PRMManager.PRMContentSource prmContentSource = (PRMManager.PRMContentSource) mPlayableResource;
            if (prmContentSource.isConcurrencyChecked) {
                try {
                    TrackingDataManager.getInstance().releaseStream();
                } catch (InstantiationException ie) {
                    ItvLog.d(TAG, "TrackingDataManager releaseStream() failed", ie);
                }
            }
        }

        if (mTrackingHandler != null) {
            stopBookmarkTracking();
            // Setting 0 only resets the handler's stored position; setBookmarkPosition pushes
            // positive values only, so the player position is not touched here.
            mTrackingHandler.setBookmarkPosition(0);
        }
        mOldVideo = mVideo;
        mOldMode = mMode;
        mVideo = null;
        mRequestedVideoUrl = null;
        mPlayerVideoUrl = null;
        mPlayableResource = null;
        isPrefLanguageSelectionPassed = false;
        textTracksCount = 0;
        textTracksList = null;
        mErrorOccurred = false;
        mSeekData = null;
        mPauseTimestamp = 0;
        mIsRetryingPlayback = false;

        // Drops the cached surface and marks it unset so the next playback sets a surface again;
        // the view ends up visible.
        if (mSurfaceView != null) {
            mSurface = null;
            mIsSurfaceSet = false;
            mSurfaceView.setVisibility(View.INVISIBLE);
            mSurfaceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public MinervaPlayer.PlaybackRequest getCurrentPlayback() {
        // Before the render player reports its URL, the requested URL is returned instead, so a
        // snapshot taken during a pending start still has a URL.
        return new MinervaPlayer.PlaybackRequest(
                mPlayableResource,
                mPlayerVideoUrl == null ? mRequestedVideoUrl : mPlayerVideoUrl,
                mVideo,
                mMode);
    }

    /**
     * Called before player is about to be recycled (like retry playback).
     */
    protected void savePlaybackData() {
        // Remembers whether the player is paused in isInPausedState, so that the replay pauses
        // again on event 3.
        mSavedPlaybackRequest = getCurrentPlayback();
        savedIsPrefLanguageSelectionPassed = isPrefLanguageSelectionPassed;
        savedTextTracksCount = textTracksCount;
        savedTextTracksList = textTracksList;
        setInPausedState(isPaused());
    }

    /**
     * Sets the current video's stored position to 0 seconds; mVideo must be a Playable here.
     */
    public void setPlayablePositionForSmartHighlights() {
        ((Playable) mVideo).setPosition(0);
    }

    /**
     * Restores the playback data saved before the player was recycled.
     * @see #savePlaybackData()
     */
    protected void restoreSavedPlaybackData() {
        // Restores the snapshot, but leaves mPlayerVideoUrl null so start() treats the restored
        // URL as a new request.
        mVideo = mSavedPlaybackRequest.getSavedVideo();
        mRequestedVideoUrl = mSavedPlaybackRequest.getSavedPlayerVideoUrl();
        mPlayerVideoUrl = null;
        mPlayableResource = mSavedPlaybackRequest.getSavedPlayableResource();
        mMode = mSavedPlaybackRequest.getSavedMode();
        isPrefLanguageSelectionPassed = savedIsPrefLanguageSelectionPassed;
        textTracksCount = savedTextTracksCount;
        textTracksList = savedTextTracksList;
    }

    /**
     * Closes player stream (where appropriate). Piece of code shared between {@link #retryPlayback(long)} and
     * {@link #stopVideo()}.
     */
    @Override
    public void closePlayerStream() {
        // Marks the stream as neither open nor prepared, and forces the next
        // checkPreferredLanguages to reapply the last known audio and subtitle indexes.
        mIsPrepared = false;
        mIsOpenFinished = false;
        mustApplyLanguageSelection = true;
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public Activity getActivity() {
        return mActivity != null ? mActivity.get() : null;
    }

    /**
     * Subscribes on every call; the callback only builds the tracking provider and handler while
     * this instance has no provider.
     */
    protected void ensureSession() {
        ItvSession.getInstance().home().subscribe(mSessionCallback);
    }

    /**
     * Static, so all player instances share one handler and its tick messages; the most recently
     * created provider replaces it.
     */
    protected static TrackingHandler mTrackingHandler;

    /**
     * Existing messages are removed before sending so only one chain of each tick runs. Position
     * ticks start only while active and not paused, but the play-time tick restarts on every call.
     */
    protected void startBookmarkTracking() {
        if (mTrackingHandler != null) {
            mTrackingHandler.removeMessages(TrackingHandler.MSG_TRACK_POSITION);
            if (isActive() && !isPaused()) {
                mTrackingHandler.setBookmarkPosition(getCurrentPosition());
                mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_TRACK_POSITION, TrackingHandler.TICK_PERIOD);
            }
            mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
            mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_PLAY_TIME, TrackingHandler.TICK_PERIOD);
        }
    }

    protected void stopBookmarkTracking() {
        if (mTrackingHandler != null) {
            mTrackingHandler.removeMessages(TrackingHandler.MSG_TRACK_POSITION);
            mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
        }
    }

    /**
     * Runs two self-rescheduling message loops, each ticking every TICK_PERIOD: play time adds
     * TICK_SECONDS to the provider, and position tracking updates the bookmark. The player is held
     * weakly so the shared handler does not keep a stopped player in memory.
     */
    protected static class TrackingHandler extends Handler {

        public static final int MSG_PLAY_TIME = 0;
        public static final int MSG_TRACK_POSITION = 1;
        /**
         * TICK_PERIOD in milliseconds and TICK_SECONDS must describe the same interval, because
         * play time is credited in seconds for each millisecond-timed tick.
         */
        public static final int TICK_PERIOD = 5000;
        public static final int TICK_SECONDS = 5;
        protected final TrackingDataManager.TrackingInfoProvider mProvider;

        private WeakReference<SharedPlayer> mPlayerRef;

        private long bookmarkPosition = 0;

        /**
         * Private, so only SharedPlayer's session callback creates these handlers.
         */
        private TrackingHandler(SharedPlayer player, TrackingDataManager.TrackingInfoProvider provider) {
            mProvider = provider;
            mPlayerRef = new WeakReference<>(player);
        }

        /**
         * Each case sends its own next message, so a loop runs until stopBookmarkTracking or
         * startBookmarkTracking removes it.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_TIME:
                    mProvider.addPlayTime(TICK_SECONDS);
                    sendEmptyMessageDelayed(MSG_PLAY_TIME, TICK_PERIOD);
                    break;
                case MSG_TRACK_POSITION:
                    setBookmarkPosition(getNextBookmarkPosition());
                    sendEmptyMessageDelayed(MSG_TRACK_POSITION, TICK_PERIOD);
                    break;
            }
        }

        /**
         * Player current position (when available) or tracking handler.
         * @return Returns next bookmark position.
         */
        private long getNextBookmarkPosition() {
            // When the player is gone or reports position 0, the last bookmark is advanced by one
            // tick instead: a stored 60000 becomes 65000.
            MinervaPlayer player = mPlayerRef.get();
            long position = player != null ? player.getCurrentPosition() : 0;
            return position == 0 ? bookmarkPosition + TICK_PERIOD : position;
        }

        public long getBookmarkPosition() {
            return bookmarkPosition;
        }

        /**
         * A positive value is also pushed to the player through setPosition, which updates
         * mPosition and the Playable's seconds; 0 only resets the stored value.
         */
        public void setBookmarkPosition(long bookmarkPosition) {
            this.bookmarkPosition = bookmarkPosition;
            SharedPlayer player = mPlayerRef.get();
            if (bookmarkPosition > 0 && player != null) {
                player.setPosition(bookmarkPosition);
            }
        }
    }

    protected TrackingDataManager.TrackingInfoProvider mProvider;

    /**
     * How far the player's stream extends past the live program position, or 0 when it does not.
     * Duration 3600000 and live position 3000000 give 600000.
     */
    protected long getPlayerDurationAndLiveTvPositionDiff() {
        long playerDuration = getPlayerDuration();
        long liveTvPosition = getLiveTVPosition();
        return playerDuration > liveTvPosition ? playerDuration - liveTvPosition : 0;
    }

    /**
     * Player position at the moment the tune finished.
     */
    private long tuneInPosition;

    /**
     * Set on each event 3 from getCurrentPosition().
     */
    @Override
    public long getTuneInPosition() {
        return tuneInPosition;
    }

    /**
     * Correct the target seek position (player difference).
     * @param newPosition Target seek position.
     * @return Returns the new target seek position corrected with player difference when seeking in Restart TV.
     */
    protected long getSeekToRestartTvCorrection(long newPosition) {
        // The difference is also stored in restartStreamOffset, which getCurrentPosition
        // subtracts. Target 1200000 with a difference of 600000 seeks the player to 1800000 and
        // later reports position as player position minus 600000.
        long result = newPosition;
        if (isRestartTvStream()) {
            long playerDifference = getPlayerDurationAndLiveTvPositionDiff();
            result = newPosition + playerDifference;
            restartStreamOffset = playerDifference;
        }
        return result;
    }

    /**
     * True when playback is to be kept in paused state.
     */
    protected boolean isInPausedState;

    /**
     * Offset between player position and program position in restart TV, written by
     * getSeekToRestartTvCorrection.
     */
    protected long restartStreamOffset;

    /**
     * For live and restart streams the buffered position is the live program position, since the
     * stream keeps growing in real time.
     */
    @Override
    public long getBufferedPosition() {
        return (!isRestartTvStream() && !isLiveTv()) ? getPlayerBufferedPosition() : getLiveTVPosition();
    }

    /**
     * @return Returns current player position in milliseconds. The value is fetched from the player or cached value
     * based on playback state.
     */
    @Override
    public long getCurrentPosition() {
        // Before preparation the cached mPosition is returned; in live TV the cached value is
        // returned while paused and the live program position otherwise; in restart TV the stored
        // offset is subtracted; in other modes the player position is returned as is.
        return !isPrepared() ? mPosition : isLiveTv() ? isPaused() ? mPosition : getLiveTVPosition() :
                isRestartTvStream() ? getPlayerCurrentPosition() - restartStreamOffset :
                getPlayerCurrentPosition();
    }

    /**
     * Milliseconds are truncated: 125900 becomes 125.
     */
    public int getPositionSeconds() {
        return (int)TimeUnit.MILLISECONDS.toSeconds(getCurrentPosition());
    }

    /**
     * @return Returns movie duration in milliseconds depending on the {@link PlayMode} (currently an movie, restart tv,
     * live tv etc.).
     */
    @Override
    public long getDuration() {
        // Live TV uses the program's own duration. Other modes use the player duration, replaced
        // by the program duration plus pads when the program is airing inside its padded window or
        // the stream is unterminated and not a recording: 1800 s with 60 s padin and 120 s padout
        // gives 1980000 ms.
        long result;
        if (isLiveTv()) {
            result = getVideoDetailsDuration();
        } else {
            result = getPlayerDuration();
            if (PlaybackUtils.isRealTvProgram(videoDetails)) {
                TvProgram programObject = getTvProgram((TvProgram) videoDetails);
                long padin = 0;
                long padout = 0;
                if (mPlayableResource != null) {
                    // Pads are stored in seconds and converted to milliseconds here.
                    padin = 1000 * mPlayableResource.getPadin();
                }
                if (mPlayableResource != null) {
                    padout = 1000 * mPlayableResource.getPadout();
                }
                long currentTime = System.currentTimeMillis();
                long start = programObject.getStartDateTime();
                long stop = programObject.getEndDateTime();

                if ((currentTime >= start - padin && currentTime < stop + padout) ||
                        (isUnterminatedStream() && !isRecording())) {
                    int dur = programObject.getDuration();
                    // use the program's duration plus padin/padout
                    result = TimeUnit.SECONDS.toMillis(dur) + padin + padout;
                }
            }
        }
        return result;
    }

    protected boolean isUnterminatedStream() {
        return isRestartTvStream() || isLiveTv();
    }

    /**
     * @return Returns real movie duration (ignoring player position) if currently available, otherwise 0.
     */
    protected long getVideoDetailsDuration() {
        // Returns 0 for anything that is not a real TV program; for a SingleRecording the
        // schedule's duration is used through getTvProgram.
        long duration = 0;
        if (PlaybackUtils.isRealTvProgram(videoDetails)) {
            TvProgram programObject = getTvProgram((TvProgram) videoDetails);
            duration = TimeUnit.SECONDS.toMillis(programObject.getDuration());
        }
        return duration;
    }

    /**
     * Difference of duration and position in whole seconds, truncated.
     */
    public int getRemainingTimeSeconds() {
        return (int)TimeUnit.MILLISECONDS.toSeconds(getDuration() - getCurrentPosition());
    }

    /**
     * Resumes only while active. If the pause outlasted the session timeout, the stream is
     * reopened at the current position instead of resuming; setPaused(false) there clears the
     * pause timestamp, so the retry does not pause again.
     */
    @Override
    public final void resume() {
        if (isActive()) {
            setInPausedState(false);

            if (isPlayerSessionExpired()) {
                setIsPlayerSessionTimeoutResume(true);
                setPaused(false);
                setPosition(getCurrentPosition());
                retryPlayback(0);
            } else{
                doResume();
            }
        }
    }

    protected abstract void doResume();

    /**
     * Seek to specific position, but take restart tv correction (player difference) into account.
     * @param newPosition New position.
     */
    @Override
    public final void seekTo(long newPosition) {
        // Applies the restart-TV correction before storing the target in the Playable in seconds.
        // If the paused session has expired, the stream is reopened at the target; the pause
        // timestamp stays set, so retryPlayback keeps it paused after reopening.
        if (isActive()) {
            playWatch("SEEK_TO_" + newPosition);
            long pos = getSeekToRestartTvCorrection(newPosition);
            if (mVideo instanceof Playable) {
                Playable playable = (Playable) mVideo;
                playable.setPosition((int) pos / 1000);
            }

            if (isPlayerSessionExpired()) {
                setIsPlayerSessionTimeoutResume(true);
                setPosition(pos);
                retryPlayback(0);
            } else {
                doSeekTo(pos);
            }
        }
    }

    protected abstract void doSeekTo(long posMillies);

    /**
     * Stops current playback.
     * @param skipBookmarkUpdate When true it signals that bookmark will not be synced with server.
     */
    @Override
    public void stopPlayback(boolean skipBookmarkUpdate) {
        // The bookmark is read before stopVideo clears the video and mode. It is stored only when
        // the position is non-zero and the caller allows it.
        if (isActive()) {
            long pos = getBookmarkPosition();
            setPosition(pos);
            if (mPosition != 0 && !skipBookmarkUpdate) {
                setBookmark(mPosition);
            }
        }
        stopVideo();
    }

    /**
     * The Playable gets whole seconds: 125900 ms is stored as 125.
     */
    protected void setPosition(long posMillies) {
        mPosition = posMillies;
        if (mVideo instanceof Playable) {
            Playable playable = (Playable) mVideo;
            playable.setPosition((int) (mPosition / 1000));
        }
    }

    /**
     * Delayed retries while offline wait at least mRetryDelayMaxMillis (2000 with a maximum of
     * 10000 becomes 10000); a delay of 0 stays 0. Setting mIsRetryingPlayback makes
     * isResumedStream false, so onInfo forwarding stops until event 3 or 10.
     */
    protected void retryPlayback(long delay) {
        ItvLog.d(TAG, "retryPlayback after " + delay + " ms");

        if (!SharedUtils.isConnectedOrConnectingToInternet(mContext) && delay > 0) {
            delay = Math.max(delay, mRetryDelayMaxMillis);
        }

        notifyListener(14);
        notifyListener(0);
        mIsRetryingPlayback = true;
        updateBookmark();

        // A paused player stays paused through the retry, and its session timeout counts again
        // from the retry.
        if (mPauseTimestamp > 0) {
            mPauseTimestamp = System.currentTimeMillis();
            setInPausedState(true);
        }

        // The order matters: the snapshot is taken before closePlayerStream resets the prepared
        // flags, and it is restored right after so the replay finds the same video, URL, resource
        // and mode.
        savePlaybackData();
        closePlayerStream();
        restoreSavedPlaybackData();

        mainHandler.postDelayed(mReplayRunnable, delay);
    }

    /**
     * Only retries while under the maximum and connected; the delay grows by one second per
     * attempt up to the cap, so the third retry waits 3000 ms when the cap is larger. Returns
     * false when no retry was scheduled.
     */
    protected boolean retryPlayback() {
        if (retryPlaybackCounter < RETRY_PLAYBACK_COUNTER_MAX && SharedUtils.isConnectedToInternet(mContext)) {
            retryPlaybackCounter++;
            ItvLog.d(TAG, "Retry playback - " + retryPlaybackCounter + ".");

            long delay = Math.min(retryPlaybackCounter * 1000L, mRetryDelayMaxMillis);
            retryPlayback(delay);

            return true;
        }
        return false;
    }

    /**
     * Sends a bookmark only when the position is non-zero and differs from the cached one, which
     * avoids repeating the same value.
     */
    @Override
    public void updateBookmark() {
        if (isActive()) {
            long pos = getBookmarkPosition();
            if (pos != 0 && pos != mPosition) {
                setPosition(pos);
                setBookmark(mPosition);
            }
        }
    }

    /**
     * Expired means paused for longer than the timeout: paused at T with 300000 ms timeout expires
     * after T + 300000. It is never expired when unpaused or when the timeout is disabled.
     */
    private boolean isPlayerSessionExpired() {
        if (mPauseTimestamp <= 0) {// Player is not paused.
            ItvLog.d(TAG, "isPlayerSessionExpired(): false. Player is not paused.");
            return false;
        }
        return mPlayerSessionTimeout > 0 && System.currentTimeMillis() > (mPauseTimestamp + mPlayerSessionTimeout);
    }

    /**
     * Calculates live TV position in current time relative to the start of the show and in milliseconds relative to the
     * time TV has been tuned in.
     *
     * @return Returns live TV position in current time relative to the start of the show and in milliseconds relative
     * to the time TV has been tuned in, -1 if currently displayed content is not show.
     */
    @Override
    public int getLiveTVPosition() {
        // Milliseconds since the program's start plus padin, floored at 0: a program that started
        // ten minutes ago with 60 s padin gives 660000. Returns -1 when the details are not a real
        // TV program.
        if (PlaybackUtils.isRealTvProgram(videoDetails)) {
            long padinMs = 0;
            if (mPlayableResource != null) {
                padinMs = mPlayableResource.getPadin() * 1000;
            }

            TvProgram programObject = getTvProgram((TvProgram) videoDetails);
            long start = programObject.getStartDateTime();
            long position = System.currentTimeMillis() - start + padinMs;
            return (int) Math.max(0, position);
        }
        return -1;
    }

    /**
     * @return Returns the current playback time in milliseconds: program start plus position for TV programs, the
     * current system time for channels, otherwise the playback position.
     */
    public long getCurrentPlaybackTimeMillis() {
        // Works from the playback copy, so it still answers after stopVideo until the details
        // change. Channels report wall-clock time, TV programs report start time plus position,
        // and other content reports the player position.
        long result = 0;
        CommonInfo playback = getPlaybackCopy();
        if (PlaybackUtils.isRealTvProgram(playback)) {
            result = ((TvProgram) playback).getStartDateTime() + getCurrentPosition();
        } else if (playback instanceof TvChannel) {
            result = System.currentTimeMillis();
        } else if (playback != null && playback.getType() == ItvObjectType.TV_CHANNEL) {
            result = System.currentTimeMillis();
        } else {
            result = getCurrentPosition();
        }
        return result;
    }

    /**
     * Use this method to set the selected subtitle track so that the TrackSelectionHelper retains the proper value of the
     * programme to display with the correct setting.
     *
     * @param track is the desired track to be selected.
     */
    @Override
    public void setSelectedSubtitleTrack(Track track) {
        // The track's array index is passed on unchanged; getSubtitleOptions numbers tracks so
        // that 0 is off and n is the nth text track, matching onSubtitlesSelected.
        TrackSelectionHelper.addRetainedSubtitleLanguage(mVideo, mMode, track);
        onSubtitlesSelected(track.getArrIndex());
        mShowText = TrackUtils.saveShowText(track, mContext);
    }

    /**
     * Use this method to set the selected audio track so that the TrackSelectionHelper retains the proper value of the
     * programme to display with the correct setting.
     *
     * @param track is the desired track to be selected.
     */
    @Override
    public void setSelectedAudioTrack(Track track) {
        // The language is retained for this video and mode, so selectPreferredLanguage picks it
        // again the next time.
        TrackSelectionHelper.addRetainedAudioLanguage(mVideo, mMode, track);
        onAudioSelected(track.getArrIndex());
    }

    /**
     * A changed subtitle list forces a full reselection; while selection has already passed, the
     * last indexes are reapplied once per stream open, after closePlayerStream has set
     * mustApplyLanguageSelection.
     */
    @Override
    public void checkPreferredLanguages() {
        ItvLog.i(TAG, "checkPreferredLanguages()");
        String[] textTracks = getSubtitleTracks();
        int textTracksLength = textTracks != null ? textTracks.length : 0;

        if (textTracksLength != textTracksCount || !Arrays.equals(textTracks, textTracksList)) { // different track list
            // A shorter list may still be loading: with 4 known tracks and 2 reported, the check
            // is repeated up to three times at 500 ms before the shorter list is accepted.
            if (textTracksLength < textTracksCount && restoreLanguageSelectionTryCount < 3) { // maybe new list is not loaded yet
                restoreLanguageSelectionTryCount++;

                // Wait a bit before resetting the selected text track. Maybe it will load shortly...
                ItvLog.d(TAG, "checkPreferredLanguages wait a bit %d before resetting the selected text track. Maybe it will load shortly...",
                        restoreLanguageSelectionTryCount);
                mainHandler.postDelayed(this::checkPreferredLanguages, 500);
                return;
            } else {
                restoreLanguageSelectionTryCount = 0;
            }
            ItvLog.d(TAG, "checkPreferredLanguages reset isPrefLanguageSelectionPassed to set subtitles again. (currentTextTracksCount: %d)"
                    + " (previous text tracks count: %d)", textTracksLength, textTracksCount);
            isPrefLanguageSelectionPassed = false;
            textTracksCount = textTracksLength;
            textTracksList = textTracks;
        }

        if (isPrefLanguageSelectionPassed) {
            if (mustApplyLanguageSelection) {// on each video last known language selection should be applied
                ItvLog.d(TAG, "checkPreferredLanguages apply last known language selection. (audio track: %d) (text track: %d)",
                        currentAudioTrackIndex, currentTextTrackIndex);
                onSelectedSubtitleTrack(currentTextTrackIndex);
                onSelectedAudioTrack(currentAudioTrackIndex);
                mustApplyLanguageSelection = false;
            }
        } else {
            selectPreferredLanguage(textTracks);
        }
    }

    /**
     * Clears the passed flag so the next check runs the full selection instead of reapplying saved
     * indexes.
     */
    @Override
    public void updateLanguages() {
        ItvLog.d(TAG, "updateLanguages()");
        isPrefLanguageSelectionPassed = false;
        checkPreferredLanguages();
    }

    /**
     * Resets both indexes to -1 first so the chosen tracks always reach the subclass hooks. Audio
     * is chosen by retained language, then primary preference, then secondary preference, then
     * index 0; subtitles use the retained choice or, without one, the show-text setting.
     */
    private void selectPreferredLanguage(String[] textTracks) {
        currentTextTrackIndex = -1;
        currentAudioTrackIndex = -1;

        String[] audioTracks = getAudioTracks();
        // With no tracks of either kind, the passed flag stays false, so the next check tries
        // again.
        boolean noAudioNoText = audioTracks.length == 0 && textTracks.length == 0;
        if (noAudioNoText) {
            if (DEBUG_TRACK_SELECTION) ItvLog.d(TAG, "Skip selectPreferredLanguage(). No tracks are yet available");
            return;
        }

        // get preferences and selections
        String[] prefAudio = mManagers.sessionData.getPreferredAudio();
        // Preferred audio and subtitle arrays are read at indexes 0 and 1 below, as the primary
        // and secondary language.
        String[] prefText = mManagers.sessionData.getPreferredSubtitles();
        Track retainedAudio = TrackSelectionHelper.getRetainedAudioTrack(mVideo, mMode);
        Track retainedText = TrackSelectionHelper.getRetainedSubtitlesTrack(mVideo, mMode);

        // find preferred tracks
        String codecString = getPreferredCodec();
        // The preferred codec is passed to the track matcher, so the AC3 setting can affect which
        // audio track matches a language.
        int prefA1 = TrackUtils.getPreferredTrackIndex(audioTracks, prefAudio != null ? prefAudio[0] : null, codecString);
        int prefA2 = TrackUtils.getPreferredTrackIndex(audioTracks, prefAudio != null ? prefAudio[1] : null, codecString);
        int currAudio = getSelectedAudioTrack();
        if (DEBUG_TRACK_SELECTION)
            ItvLog.d(TAG, String.format("selectPreferredLanguage() currentAudioTrack=%s, prefPrimaryAudioTrack=%s, prefSecondaryAudioTrack=%s",
                    currAudio, prefA1, prefA2));
        // Computed before prefA1 may be replaced below, so the subclass is not asked to select the
        // audio track already playing.
        final boolean audioSelectedInFirstLanguage = (currAudio == prefA1);
        final boolean audioSelectedInSecondLanguage = (currAudio == prefA2);

        // apply audio track if not the default sound track
        if (prefA1 == -1) {
            // default sound track listed as the only or first of multiple
            if (currAudio >= 0 && audioTracks.length > currAudio) {
                // With no primary match, the current track's name, passed through
                // TrackUtils.safeSplitDash, becomes the primary match.
                prefA1 = TrackUtils.getPreferredTrackIndex(audioTracks, TrackUtils.safeSplitDash(audioTracks[currAudio]),
                        codecString);
            }
        }
        // -1 until one of the rules below picks a track; the retained language wins over the
        // preferences.
        int selectedAudio = -1;
        if (retainedAudio != null) {
            int retainedAudioIndex = TrackUtils.getPreferredTrackIndex(audioTracks, retainedAudio.getLangCode(), codecString);
            if (retainedAudioIndex != -1) {
                if (DEBUG_TRACK_SELECTION)
                    ItvLog.d(TAG, "selectPreferredLanguage(), retainedAudio: %d", retainedAudioIndex);
                selectedAudio = retainedAudioIndex;
                onAudioSelected(selectedAudio);
            }
        }
        // Preferences are consulted only when no retained audio language matched a track.
        if (selectedAudio == -1) {
            if (prefA1 != -1) {
                if (DEBUG_TRACK_SELECTION) ItvLog.d(TAG, "selectPreferredLanguage(), prefPrimaryAudioTrack: %d", prefA1);
                selectedAudio = prefA1;
                if (!audioSelectedInFirstLanguage) {
                    onAudioSelected(selectedAudio);
                }
            } else if (prefA2 != -1) {
                if (DEBUG_TRACK_SELECTION)
                    ItvLog.d(TAG, "selectPreferredLanguage(), prefSecondaryAudioTrack: %d", prefA2);
                selectedAudio = prefA2;
                if (!audioSelectedInSecondLanguage) {
                    onAudioSelected(selectedAudio);
                }
            } else {
                // Index 0 is used only to pick subtitles below; no audio selection is sent to the
                // player.
                selectedAudio = 0;
                if (DEBUG_TRACK_SELECTION) ItvLog.d(TAG, "selectPreferredLanguage(), selectedAudioTrack = 0");
            }
        }

        // Marked as passed before subtitles are chosen, so later checks reapply these indexes
        // instead of reselecting.
        isPrefLanguageSelectionPassed = true;
        mustApplyLanguageSelection = false;

        // A retained choice decides subtitles on its own: the "off" label turns them off, a found
        // language is selected with the 1-based offset, and when the language is not found nothing
        // changes. The show-text setting is not consulted.
        if (retainedText != null) {
            if (retainedText.getLangCode().equals(mContext.getString(R.string.generic_opt_off))) {
                onSubtitlesSelected(0);
            } else {
                int textTrackToSelect = TrackUtils.getPreferredTrackIndex(textTracks, retainedText.getLangCode(), codecString);
                if (textTrackToSelect != -1) {
                    onSubtitlesSelected(textTrackToSelect + 1);
                }
            }
            return;
        }

        applyShowText(textTracks, prefText, audioTracks, selectedAudio);
    }

    /**
     * The selected audio track name is passed on, or an empty string when the index is out of
     * range, as with an empty audio list and index 0.
     */
    public void applyShowText(String[] textTracks, String[] prefText, String[] audioTracks, int selectedAudio){

        String audioTrack = selectedAudio < audioTracks.length ? audioTracks[selectedAudio] : "";
        switch (getShowText()) {
            case ccON:
                loadFirstCC(textTracks, audioTrack, prefText);
                break;
            case ON:
                selectSubtitles(audioTrack, textTracks, prefText);
                break;
            case OFF:
                turnOffSubtitles();
                break;
        }
    }

    /**
     * Selects the first closed-caption track, using the 1-based subtitle numbering; without one,
     * it falls back to the preferred subtitle languages when any text tracks exist.
     */
    private void loadFirstCC(String[] textTracks, String audioTrack, String[] prefText) {
        // go to first CC available
        for (int a = 0; a < textTracks.length; a++) {
            if (TrackUtils.isCc(textTracks[a])) {
                onSubtitlesSelected(a + 1);
                return;
            }
        }
        // When called from loadCC a CC track always exists, so the loop above returns before the
        // null arguments would be used here.
        if (textTracks.length != 0) {
            selectSubtitles(audioTrack, textTracks, prefText);
        }
    }

    /**
     * Matches text tracks with an empty codec string. The primary language wins; otherwise the
     * secondary language and the remaining fallbacks decide.
     */
    private void selectSubtitles(String audioTrack, String[] textTracks, String[] prefText) {
        // (1) find a track in the primary preferred subtitle language
        int prefT1OneSide = TrackUtils.getPreferredTrackIndex(textTracks, prefText != null ? prefText[0] : null, "");
        // (2) find a track in the secondary preferred subtitle language
        int prefT2OneSide = TrackUtils.getPreferredTrackIndex(textTracks, prefText != null ? prefText[1] : null, "");
        // Text track indexes are shifted by one because subtitle index 0 means off.
        if (prefT1OneSide != -1) {
            onSubtitlesSelected(prefT1OneSide + 1);
        } else {
            selectSecondarySubtitles(prefT2OneSide, textTracks);
        }
    }

    /**
     * Order: secondary preference, then the first text track when captions are wanted, then the
     * first CC track, and otherwise off.
     */
    private void selectSecondarySubtitles(int prefT2OneSide, String[] textTracks) {
        if (prefT2OneSide != -1) {
            onSubtitlesSelected(prefT2OneSide + 1);
        } else if (getShowText() == TrackUtils.ShowText.ccON && textTracks.length != 0) {
            // CC wanted: fall back to the first text track
            onSubtitlesSelected(1);
        } else {
            // no preferred track found
            loadCC(textTracks);
        }
    }

    /**
     * Scans for any CC track and hands over to loadFirstCC, which selects the first one; with
     * none, subtitles are turned off.
     */
    private void loadCC(String[] textTracks) {
        // load the first CC track if there is one
        for (String s : textTracks) {
            if (TrackUtils.isCc(s)) {
                loadFirstCC(textTracks, null, null);
                return;
            }
        }

        // otherwise turn off the subtitles
        turnOffSubtitles();
    }

    /**
     * Index 0 is the "off" entry in the subtitle numbering.
     */
    protected void turnOffSubtitles() {
        onSubtitlesSelected(0);
    }

    /**
     * The app's default shared preferences for the given context.
     */
    protected static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Called when a video tune has finished, on the prepared event.
     */
    protected void onTuneFinished(long tuneInDuration) {
        // Reports the tuned asset and the measured tune-in duration to player features, then
        // informs analytics and listeners through event 12.
        if (mPlayerFeatures != null && mVideo != null) {
            mPlayerFeatures.setStreamingAssetTuned(getPlayingAsset(), tuneInDuration);
        }

        retryPlaybackCounter = 0;
        // A successful tune clears the retry counter. mProvider is set by the session callback,
        // which may not have come yet on the first tune.
        if (mProvider != null) {
            mProvider.addPlayCount(1);
        }
        if (googleAnalyticsEventListener != null) {
            googleAnalyticsEventListener.onTuneIn();
        }
        notifyListener(12, 0, 0);
    }

    /**
     * A SingleRecording is replaced by its schedule, so times and durations come from the
     * scheduled program.
     */
    protected static TvProgram getTvProgram(TvProgram item) {
        TvProgram result = item;
        if (item instanceof SingleRecording) {
            result = ((SingleRecording) item).getSchedule();
        }
        return result;
    }

    /**
     * Returns an empty array when no named subtitle tracks exist, with no "off" entry either;
     * otherwise "off" comes first with array index 0 and each track follows with index i + 1.
     */
    @Override
    public Track[] getSubtitleOptions() {
        String[] tracks = filterNullTracks(getSubtitleTracks());

        if (tracks.length == 0) {
            return new Track[0];
        }
        Track[] result = new Track[1 + tracks.length];

        String offStr = mContext.getString(R.string.generic_opt_off);
        result[0] = new Track(getActivity(), offStr, offStr, R.string.generic_opt_off, (byte) 0, 0);

        System.arraycopy(createTracks(tracks, false), 0, result, 1, result.length - 1);
        return result;
    }

    /**
     * Audio tracks get 0-based array indexes and text tracks 1-based ones, matching
     * onAudioSelected and onSubtitlesSelected.
     */
    private Track[] createTracks(String[] strings, boolean audio) {
        strings = shortenTrackNames(strings);
        Track[] result = new Track[strings.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Track(getActivity(), strings[i], strings[i], -1, (byte) -1, audio ? i : i + 1);
        }
        //set unique flag to each Track
        Track.setUniqueFlagToTracks(result, getActivity());
        return result;
    }

    /**
     * Joins the first part with the one at visibleParts: parts ["eng","aac","stereo"] with 2 give
     * "eng-stereo"; when visibleParts is out of range only the first part is kept.
     */
    private String getTrackName(String[] parts, int visibleParts) {
        String result = "";
        if (parts.length > 0) {
            if (visibleParts < parts.length) {
                // first part joined with the part at index visibleParts
                result = parts[0] + "-" + parts[visibleParts];
            } else {
                result = parts[0];
            }
        }
        return result;
    }

    /**
     * Drops null and empty names, so an empty option is never offered.
     */
    private String[] filterNullTracks(String[] tracks) {

        List<String> filteredTracks = new ArrayList<>();
        for (String track : tracks) {
            if (!TextUtils.isEmpty(track)) {
                filteredTracks.add(track);
            }
        }
        tracks = filteredTracks.toArray(new String[filteredTracks.size()]);
        return tracks;
    }

    /**
     * Shortens the track names. Each name is split on "-"; the parts after the first one are compared with the other
     * tracks, and when the name has more parts than it shares with them, it is shortened to its first part joined with
     * the first part that differs.
     *
     * @param strings is the string array of tracks.
     * @return the Array of tracks but with shortened names.
     */
    private String[] shortenTrackNames(String[] strings) {
        // maxP ends as one plus the longest run of equal parts, from index 1, shared with any
        // other track. For "eng-aac-stereo" and "eng-aac-5.1" it is 2, giving "eng-stereo" and
        // "eng-5.1"; "eng-aac" and "fra-aac" reach 2 = length and stay unchanged.
        String[] result = null;
        int maxP;
        for (int i = 0; i < strings.length; i++) {
            maxP = 1;
            String[] s1 = strings[i].split("-");
            if (DEBUG_TRACK_SELECTION)
                ItvLog.d(TAG, "TrackSelection shortenTrackNames start %d: '%s'", i, strings[i]);
            for (int j = 0; j < strings.length; j++) {
                if (j == i) {
                    continue;
                }
                int p;
                String[] s2 = strings[j].split("-");
                if (DEBUG_TRACK_SELECTION)
                    ItvLog.d(TAG, "TrackSelection shortenTrackName compare (maxP: %d) (%d: %s) and (%d: %s) ", maxP, i, strings[i], j, strings[j]);
                // The first part is never compared, so tracks in different languages can still
                // share later parts.
                for (p = 1; p < s1.length && p < s2.length && s1[p].equals(s2[p]); p++) {
                    maxP = Math.max(maxP, p + 1);
                }
            }
            if (maxP < s1.length) {
                if (result == null) {
                    // The input array is copied only on the first change; when nothing is
                    // shortened, the input is returned itself.
                    result = Arrays.copyOf(strings, strings.length);
                }
                result[i] = getTrackName(s1, maxP);
                if (DEBUG_TRACK_SELECTION)
                    ItvLog.d(TAG, "TrackSelection shortenTrackName done %d: '%s' => '%s'", i, strings[i], result[i]);
            } else if (DEBUG_TRACK_SELECTION)
                ItvLog.d(TAG, "TrackSelection shortenTrackNames NOT shortened %d: '%s'", i, strings[i]);
        }
        if (result == null) {
            return strings;
        } else {
            return result;
        }
    }

    @Override
    public Track[] getAudioOptions() {
        String[] tracks = getAudioTracks();
        Track[] audioTracks = createTracks(filterNullTracks(tracks), true);

        // Higher priority comes first; object sorting in Arrays.sort is stable, so equal
        // priorities keep their track order.
        Arrays.sort(audioTracks, (lhs, rhs) -> rhs.getPriority() - lhs.getPriority());

        return audioTracks;
    }

    /**
     * Sets video to play.
     *
     * @param video                Common info content.
     * @param playableResource     Play able resource.
     * @param mode                 Play mode which indicated VOD content for example.
     * @param position             Start position in milliseconds.
     * @param stopPlayback         If true signal stopPlayback() method to stop current playback.
     * @param forcePlaybackRestart When true player will try to force restart playback even if it is about the same video.
     * @param secondaryPromise     Promise of the secondary playable resource.
     */
    @Override
    public void setVideo(CommonInfo video, PlayableResource playableResource, PlayMode mode, long position, boolean stopPlayback,
                         boolean forcePlaybackRestart, Promise<PlayableResource> secondaryPromise) {
        ItvLog.d(TAG, String.format(Locale.ROOT, "setVideo() video=%s, playableResource=%s, mode=%s, position=%s"
                        + ", stopPlayback=%s, forcePlaybackRestart=%s",
                video, playableResource, mode, position, stopPlayback, forcePlaybackRestart));

        // A pending replay from an earlier retry is dropped so it cannot override this request.
        mainHandler.removeCallbacks(mReplayRunnable);
        mSecondaryResourcePromise = secondaryPromise;
        setProtocolData(video, playableResource);
        // With no resource for this video and mode, the request ends in onError and the current
        // state is left as it is.
        PlayableResource resource = PlaybackUtils.getPlaybackResource(video, mode, playableResource);
        if (resource != null) {
            // During a retry the same video is set again, so the channel comparison is done only
            // for new requests.
            if (!mIsRetryingPlayback) { // Detect only on input video update
                isSameChannel = isSameChannel(video, mVideo);
            }
            if (setVideoUrlInternal(video, resource, mode, position, stopPlayback, forcePlaybackRestart)) {
                ItvFusionApp.getInstance().setSelectedMovie(video);
            }
            // mVideo is replaced only after setVideoUrlInternal, so a stopPlayback inside it still
            // bookmarks the previous video before stopVideo clears it.
            mVideo = video;
            reportStreamingAsset(); // report on each setVideo call
            setDetailsObject(mVideo);
            trackingManagerRequestStreamAndSendPosition();
        } else {
            onError(0, 0);
        }
    }

    /**
     * @return Returns either mirror object of currently requested video (if playback is stopped but not cleared), or
     * video that is being prepared or being already played.
     */
    public final Playable getPlaybackCopy() {
        // Reflects the last setDetailsObject, so it can still hold content after stopVideo.
        return playbackCopy;
    }

    /**
     * Returns true when the resource has a URL and has been recorded; the player is not started
     * here. A new URL, a previous error or a forced restart stops the old stream if asked, starts
     * tune-in timing, sends event 0 and unpauses.
     */
    protected boolean setVideoUrlInternal(CommonInfo video, PlayableResource playableResource, PlayMode mode, long position,
                                          boolean stopPlayback, boolean forcePlaybackRestart) {
        resetPlaybackErrorCode();
        // The pending error request of the previous media is cancelled so its callback cannot stop
        // this request.
        if (errDetail != null) {
            errDetail.unsubscribe(errCallback);
            errDetail.cancel();
            errDetail = null;
            errCallback = null;
        }

        ensureSession();

        // Language selection and error reporting start fresh for each request; clearing
        // mIsFirstErrorOccurred lets onError report again.
        isPrefLanguageSelectionPassed = false;
        textTracksCount = 0;
        textTracksList = null;
        mErrorDetail = null;
        mIsFirstErrorOccurred = false;
        boolean result = false;
        if (playableResource != null && !TextUtils.isEmpty(playableResource.getPlaybackUrl())) {
            // Compares the new URL, mode, position and default start time with what is playing, so
            // re-requesting the same stream does not restart it.
            boolean isNewPlaybackUrl = PlaybackUtils.isNewPlaybackUrl(playableResource.getPlaybackUrl(), mode, position,
                    PadinPadoutHelper.getDefaultStartTime(playableResource) * 1000, mPlayerVideoUrl, mMode);
            // reset the retry counter for a new request, but not while retrying
            if ((isNewPlaybackUrl || forcePlaybackRestart) && !mIsRetryingPlayback) {
                retryPlaybackCounter = 0;
            }

            if (isNewPlaybackUrl || mErrorOccurred || forcePlaybackRestart) {
                mErrorOccurred = false;
                if (stopPlayback) {
                    stopPlayback(false);
                }
                // The stopwatch prefix includes the mode, for example "TUNE_IN_LIVE".
                tuneInWatch = Stopwatch.start(mPlayWatchPrefix = "TUNE_IN_" + mode);
                playWatch("setVideoUrlInternal");
                notifyListener(0);
                setPaused(false);
            }
            mMode = mode;
            setPosition(position);
            mPlayableResource = playableResource;
            mIsEncrypted = playableResource.isEncrypted();
            mProtocol = playableResource.getPlayableProtocol();
            mRequestedVideoUrl = playableResource.getPlaybackUrl();

            // Offline content plays from the downloaded file path instead of the resource URL.
            if (isOfflineVideo(video)) {
                mRequestedVideoUrl = ((OfflineAssetObject) video).getDownloadedFilePathFallback();
            }
            // Analytics are reset only when the requested URL changes, so a retry of the same URL
            // keeps its analytics session.
            if (mRequestedVideoUrl != null && !mRequestedVideoUrl.equals(mLastPlabackUrl)) {
                mLastPlabackUrl = mRequestedVideoUrl;
                resetAnalytics();
            }

            result = true;
        } else {
            onError(0, 0);
        }
        return result;
    }

    /**
     * False when either side has no channel, so two non-channel items are never the same channel.
     */
    public boolean isSameChannel(CommonInfo route, CommonInfo other) {
        TvChannel rChan = TvChannel.getChannel(route);
        TvChannel oChan = TvChannel.getChannel(other);
        return rChan != null && oChan != null && rChan.getChannelId().equals(oChan.getChannelId());
    }

    @Override
    public void addPlayerListener(MinervaPlayerCallback listener) {
        mListeners.add(listener);
    }

    @Override
    public void removePlayerListener(MinervaPlayerCallback listener) {
        mListeners.remove(listener);
    }

    @Override
    public PlayMode getMode() {
        return mMode;
    }

    @Override
    public PlayMode getPreviousMode() {
        return mOldMode;
    }

    @Override
    public CommonInfo getCurrentContent() {
        return mVideo;
    }

    @Override
    public CommonInfo getPreviousContent() {
        return mOldVideo;
    }

    /**
     * Determine the subtitle language to show.
     *
     * @param showText is the setting of whether subtitles will be shown as ON/OFF/CCS
     */
    @Override
    public final void setShowText(TrackUtils.ShowText showText) {
        // An unchanged setting does nothing; a change triggers a full language reselection at once
        // instead of waiting for the next video.
        if (mShowText == showText) {
            return;
        }
        ItvLog.d(TAG, "setShowText(): " + showText);
        mShowText = showText;
        // use the new show text setting for changing the language and subtitles, so that the change is updated
        // immediately and not available only for the next video.
        updateLanguages();
    }

    @Override
    public boolean isSeekEnabled() {
        return isTrickPlayAllowed();
    }

    /**
     * Kept in step by setPaused; subclasses read and set it for their own pause handling.
     */
    protected boolean paused;

    protected void setPaused(boolean paused) {
        if (paused != this.paused) {
            this.paused = paused;
        }
        // The timestamp marks the first moment of a pause and is not moved by repeated pause
        // calls; while isInPausedState is set it is kept even when unpaused.
        if (paused || isInPausedState) {
            if (mPauseTimestamp == 0) {
                mPauseTimestamp = System.currentTimeMillis();
            }
        } else {
            mPauseTimestamp = 0;
        }
        // Tracking gets the bookmark position in whole seconds together with the new pause state.
        updateTrackingDataPlaybackPosition((int) (getBookmarkPosition() / 1000));
        updateTrackingDataPausedState(paused);
    }

    private void updateTrackingDataPausedState(boolean paused) {
        try {
            TrackingDataManager.getInstance().updateStreamPauseStatus(paused);
        } catch (InstantiationException e) {
            e.printStackTrace();
            ItvLog.d(TAG, "TrackingDataManager updateTrackingDataPausedState() failed", e);
        }
    }

    /**
     * Sent only for content that may be bookmarked; a failure to get the tracking manager is
     * logged.
     */
    protected void updateTrackingDataPlaybackPosition(int position) {
        try {
            if (isSetBookmarkAllowed()) {
                TrackingDataManager.getInstance().updatePlaybackPosition(position);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
            ItvLog.d(TAG, "TrackingDataManager updatePlaybackPosition() failed", e);
        }
    }

    /**
     * Skipped when no video is set. Otherwise the position is sent in seconds and the stream is
     * requested again for the current resource.
     */
    private void trackingManagerRequestStreamAndSendPosition() {
        //  do following if video isn't null
        if (mVideo != null) {
            updateTrackingDataPlaybackPosition((int) (mPosition / 1000));
            try {
                TrackingDataManager trackingDataManager = TrackingDataManager.getInstance();
                trackingDataManager.requestStream(mPlayableResource);
            } catch (InstantiationException ie) {
                ie.printStackTrace();
            }
        }
    }

    private void updateTrackingDataPlaybackDuration(int duration) {
        try {
            TrackingDataManager.getInstance().updatePlaybackDuration(duration);
        } catch (InstantiationException e) {
            e.printStackTrace();
            ItvLog.d(TAG, "TrackingDataManager updatePlaybackPosition() failed", e);
        }
    }

    /**
     * Only runs for bookmarkable content and only once the player reports a positive duration; the
     * end-credits length is only logged.
     */
    private void tryUpdateTrackingDataPlaybackDuration() {
        if (!isSetBookmarkAllowed()) {
            return;
        }
        int streamDurationSec = (int)(getPlayerDuration() / 1000);
        int endCreditsDurationSec = (mVideo instanceof Playable) ? ((Playable) mVideo).getEndCreditsDuration() : 0;
        ItvLog.d(TAG, "tryUpdateTrackingDataPlaybackDuration, " + "streamDurationSec=" + streamDurationSec + ", "
                + "endCreditsDurationSec=" + endCreditsDurationSec);
        if (streamDurationSec > 0) {
            updateTrackingDataPlaybackDuration(streamDurationSec);
            trackingManagerRequestStreamAndSendPosition();
        }
    }

    protected void setInPausedState(boolean isInPausedState) {
        this.isInPausedState = isInPausedState;
    }

    protected Exception mErrorDetail;
    /**
     * Holds information about previous player error state. Next errors will not create listener error call.
     */
    protected boolean mErrorOccurred;
    /**
     * Set on the first error of a media so later errors for it return at once; setVideoUrlInternal
     * clears it.
     */
    private boolean mIsFirstErrorOccurred;

    /**
     * Handles only the first error per media. It saves the bookmark, marks PRM sources with the
     * error, asks a PRM license server for a reason when possible, and stops the video once that
     * reason arrives or fails.
     */
    protected void onError(int what, int extra) {
        if (mIsFirstErrorOccurred) {
            return; // called once for one media, no need to print the same
        }
        mIsFirstErrorOccurred = true;
        ItvLog.e(TAG, "onError()", new RuntimeException("what: " + what + ", extra: " + extra));
        long pos = getBookmarkPosition();
        if (pos != 0) {
            setBookmark(pos);
        }

        errDetail = null;
        // Error reasons are requested only for PRM sources of streamed content, and only when the
        // asset is a Playable and the source is a license server.
        if ((mPlayableResource instanceof PRMManager.PRMContentSource) && !isOfflineVideo(mVideo)) {
            PRMManager.PRMContentSource prm = (PRMManager.PRMContentSource) mPlayableResource;
            prm.markForError(what);
            CommonInfo video = getPlayingAsset();
            if (video instanceof Playable && prm.isPRMLicenseServer()) {
                // Requests error details only from a PRM license server
                errDetail = prm.getErrorReason((Playable) video);
            }
        }

        // Without a reason request, a promise already holding null is used so the same stop path
        // runs.
        if (errDetail == null) {
            errDetail = Promise.forValue(null);
        }

        // Both outcomes clear the stored promise and callback before stopping, so
        // setVideoUrlInternal does not cancel a finished request; a failed reason is kept in
        // mErrorDetail.
        errCallback = new Promise.AbstractCallback<Void>() {
            private void resetErrPromise() {
                errDetail = null;
                errCallback = null;
            }

            @Override
            protected void onArrival(Void result) {
                resetErrPromise();
                stopVideoOnError(mPlayableResource, mMode, what, extra, null);
            }

            @Override
            protected void onError(Exception e) {
                resetErrPromise();
                mErrorDetail = e;
                stopVideoOnError(mPlayableResource, mMode, what, extra, e);
            }
        };
        errDetail.subscribe(errCallback);
    }

    /**
     * The video is cleared before listeners hear the error, and the player is released afterwards.
     */
    protected void stopVideoOnError(PlayableResource resource, PlayMode mode, int what, int extra, Exception e) {
        stopVideo();
        mListener.onError(what, extra);
        uninitPlayer();
    }

    public boolean isOfflineVideo(CommonInfo video) {
        return video instanceof OfflineAssetObject;
    }

    public boolean isCurrentVideoOffline() {
        return isOfflineVideo(mVideo);
    }

    protected void onVideoSizeChanged(int width, int height) {
        notifyListener(4, width, height);
    }

    /**
     * Notify event to attached callbacks on main (UI) thread. Invokes notification on main thread
     * if currently from non-UI.
     *
     * @param event Event ID.
     */
    @Override
    public final void notifyListener(int event) {
        // Shorthand that sends the event with both arguments 0.
        notifyListener(event, 0, 0);
    }

    /**
     * Events raised on background threads are posted to the main thread, so all event handling
     * below runs on the UI thread.
     */
    protected final void notifyListener(final int event, final int arg1, final int arg2) {
        if (isInBackground()) {
            mainHandler.post(() -> notifyListenerOnMainThread(event, arg1, arg2));
        } else {
            notifyListenerOnMainThread(event, arg1, arg2);
        }
    }

    protected void notifyListenerOnMainThread(int event, int arg1, int arg2) {
        // Events 3 and 10 end retry mode before forwarding, so these events themselves already
        // reach listeners.
        if (event == 3 || event == 10) {
            mIsRetryingPlayback = false;
        }

        // While retrying, info events are not passed to listeners; the handling below still runs.
        if (isResumedStream()) {
            mListener.onInfo(event, arg1, arg2);
        }
        switch (event) {
            case 0:
                // The bitrate is reset to -1 with event 0.
                mPlayableBitrate = DEFAULT_PLAYABLE_BITRATE;
                break;

            // Event 8 marks the stream open, the condition for event 3 to mark it prepared, and
            // reports the duration once known.
            case 8:
                mIsOpenFinished = true;
                tryUpdateTrackingDataPlaybackDuration();
                break;
            // Event 3 marks the stream prepared, finishes tune-in timing once per request, records
            // the tune-in position, pauses again if required, starts bookmark ticks and then sends
            // event 1.
            case 3:
                if (mIsOpenFinished) {
                    mIsPrepared = true;
                }
                // The stopwatch is cleared after use, so a later event 3 for the same request does
                // not call onTuneFinished again.
                if (tuneInWatch != null) {
                    long result = tuneInWatch.stop();
                    tuneInWatch = null;
                    onTuneFinished(result);
                }

                tuneInPosition = getCurrentPosition();
                stopPlayWatch();

                // A player kept paused through a retry or session resume is paused as soon as it
                // is ready.
                if (isInPausedState) {
                    pause();
                } else {
                    setInPausedState(false);
                }
                startBookmarkTracking();
                setIsPlayerSessionTimeoutResume(false);
                updateTargetLatency();
                notifyListener(1);
                break;
            // Event 10 is followed by event 1, as event 3 is.
            case 10:
                notifyListener(1);
                break;
            // Events 2 and 11 can both trigger a language check, but the base rule allows only
            // event 2; subclasses may allow 11.
            case 2:
            case 11:
                if (shouldCallCheckPreferredLanguage(event)) {
                    checkPreferredLanguages();
                }
                break;
            default:
                break;
        }
    }

    /**
     * False while a retry is in progress.
     */
    protected boolean isResumedStream() {
        return !mIsRetryingPlayback;
    }

    /**
     * Reports the asset on every setVideo, even when the URL does not change.
     */
    protected void reportStreamingAsset() {
        if (mPlayerFeatures != null && mVideo != null) {
            mPlayerFeatures.setStreamingAsset(getPlayingAsset());
        }
    }

    /**
     * Shuts the features object down and forgets it, so later reports are skipped.
     */
    protected void destroyPlayerFeatures() {
        if (mPlayerFeatures != null) {
            mPlayerFeatures.shutdown();
            mPlayerFeatures = null;
        }
    }

    /**
     * Retrieves an object that is set as playing asset for the purpose of reporting to the web services.
     * Reporting depends on {@link PlayMode} when streaming real TV program, so on that case we prefer {@link TvChannel}
     * instead of the TV program.
     *
     * @return Returns valid asset for streaming.
     */
    protected CommonInfo getPlayingAsset() {
        // For a live program the channel is reported when it is available; otherwise the current
        // video itself.
        CommonInfo video = mVideo;
        if (video instanceof TvProgram && PlayMode.LIVE == mMode) { // look for alternative when live
            TvChannel channel = ((TvProgram) video).getChannel();
            if (channel != null) {
                video = channel;
            }
        }
        return video;
    }

    /**
     * True in a restart stream when a positive start position is saved, or when the position is
     * negative and the content is a Playable.
     */
    protected boolean isResumingRestartTV() {
        if (isRestartTvStream()) {
            if (mPosition > 0 || (mPosition < 0 && getCurrentContent() instanceof Playable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the requested URL, which is set before the player reports the URL it actually plays.
     */
    public String getVideoUrlForReporting() {
        if (!TextUtils.isEmpty(mRequestedVideoUrl)) {
            return mRequestedVideoUrl;
        } else {
            return mPlayerVideoUrl;
        }
    }

    /**
     * Allowed only outside live mode, for Playable content that is not ignoring bookmarks and
     * whose type is an asset, a TV schedule or a single recording.
     */
    private boolean isSetBookmarkAllowed() {
        if (mMode == PlayMode.LIVE) {
            return false;
        }
        if (!(mVideo instanceof Playable)) {
            return false;
        }
        if (ignoreBookmark) {
            return false;
        }

        switch (mVideo.getType()) {
            case ASSET:
            case TV_SCHEDULE:
            case SINGLE_RECORDING:
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * When ItvEdgeManager.isM11() is true the final position is bookmarked; otherwise the bookmark
     * is reset to 0. Listeners hear of completion before the video is cleared.
     */
    protected void onPlayComplete() {
        if (ItvEdgeManager.isM11()) {
            long position = getCurrentPosition();
            setBookmark(position);
        } else {
            setBookmark(0);
        }

        mListener.onPlayComplete();
        stopVideo();
    }

    /**
     * Stores playback bookmark if bookmarking is allowed for the current video.
     *
     * @param posMillies Make sure that the time is provided in millisecond format.
     */
    protected void setBookmark(long posMillies) {
        // Converts milliseconds to whole seconds before storing.
        if (isSetBookmarkAllowed()) {
            setBookmark((Playable) mVideo, (int) (posMillies / 1000));
        }
    }

    /**
     * Sets the bookmark of the playable and sends it to the edge for supported types.
     *
     * @param playable Playable object for which bookmark is set.
     * @param position Playable's playback position.
     */
    protected void setBookmark(Playable playable, int position) {
        // The local Playable is updated at once, the edge call runs later through a session
        // promise, and the tracking position is updated without waiting for it.
        playable.setPosition(position);
        ItvSession.getInstance().makePromise("Set Bookmark", new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                try {
                    switch (playable.getType()) {
                        case ASSET:
                        case TV_SCHEDULE:
                        case SINGLE_RECORDING:
                            mManagers.edge.setBookmark(playable);
                            ItvLog.d(TAG, "Setting bookmark succeeded");
                            break;

                        default:
                            return null;
                    }
                } catch (Exception x) {
                    // A failed edge call is only logged; the local and tracking positions have
                    // already been updated.
                    ItvLog.w(TAG, "Setting bookmark failed");
                }
                return null;
            }
        }).poke();
        updateTrackingDataPlaybackPosition(position);
    }

    @Override
    public boolean isMuted() {
        return mIsMuted;
    }

    /**
     * Set by subclasses; stopVideo drops mSurface and mIsSurfaceSet when a view exists.
     */
    protected SurfaceView mSurfaceView;
    protected Surface mSurface;

    /**
     * Looks the view up in the attached activity each time; returns null without an activity or
     * when the view is not a SurfaceView.
     */
    public SurfaceView getSurfaceView() {
        Activity activity = getActivity();
        View view = activity != null ? activity.findViewById(R.id.video_surface) : null;
        return view instanceof SurfaceView ? (SurfaceView) view : null;
    }

    protected Surface getMainSurface() {
        return getSurfaceById(R.id.video_surface);
    }

    protected Surface getBackSurface() {
        return getSurfaceById(R.id.back_surface);
    }

    /**
     * Returns null when the activity, the view or its holder is missing.
     */
    private Surface getSurfaceById(int id) {
        Activity activity = getActivity();
        if (activity != null) {
            SurfaceView v = activity.findViewById(id);
            if (v != null) {
                SurfaceHolder holder = v.getHolder();
                if (holder != null) {
                    return holder.getSurface();
                }
            }
        }
        return null;
    }

    /**
     * The base player has no separate subtitle view.
     */
    @Override
    public View getSubtitleView() {
        return null;
    }

    public View getThumbnailView() {
        Activity activity = getActivity();
        return activity != null ? activity.findViewById(R.id.seek_thumbnail_view) : null;
    }

    @Override
    public boolean isLiveTv() {
        return mMode == PlayMode.LIVE;
    }

    /**
     * Also true for a recording of a program that is still airing, since such a stream keeps
     * growing like restart TV.
     */
    @Override
    public boolean isRestartTvStream() { // includes (NPLT)
        boolean result = false;
        if (mMode == PlayMode.RESTART_TV || mMode == PlayMode.NPLT) {
            result = true;
        } else if (mMode == PlayMode.RECORDING && mVideo instanceof TvProgram) {
            TvProgram program = (TvProgram) mVideo;
            if (program.isCurrentlyRunning()) {
                result = true;
            }
        }
        return result;
    }

    protected boolean isRecording() {
        return mMode == PlayMode.RECORDING;
    }

    /**
     * Programs other than recordings copy their restart, catch-up and network-pause flags; for
     * anything else only the trick-play flags are set to true and the service flags are left as
     * they are.
     */
    private void setTrickPlayFlag(CommonInfo video) {
        if (video instanceof TvProgram && !(video instanceof TvRecording)) {
            restartTrickPlay = ((TvProgram) video).isRestartTrickplayEnabled();
            restartServiceEpgFlag = ((TvProgram) video).isRestartEnabled();
            catchupTrickPlay = ((TvProgram) video).isCatchupTrickplayEnabled();
            catchupServiceEpgFlag = ((TvProgram) video).isCatchupEnabled(System.currentTimeMillis());
            npltTrickPlay = ((TvProgram) video).isNetworkPauseLtvTrickplayEnabled();
            npltServiceEpgFlag = ((TvProgram) video).isNetworkPauseLtvEnabled();
        } else {
            restartTrickPlay = true;
            catchupTrickPlay = true;
            npltTrickPlay = true;
        }
    }

    /**
     * @return Returns true if supported by EPG service.
     */
    protected boolean isTrickPlayServiceAllowed() {
        // Catch-up needs both catch-up flags; restart streams defer to
        // isTrickPlayInRestartStreamAllowed; VOD assets use their own flag; any other content is
        // allowed.
        boolean result = false;
        if (mMode == PlayMode.CUTV) {
            result = catchupTrickPlay && catchupServiceEpgFlag;

        } else if (mMode == PlayMode.LIVE) {
            // Live needs restart trick play and restart service, plus network-pause trick play
            // when that service is on.
            result = restartTrickPlay && restartServiceEpgFlag && (!npltServiceEpgFlag || npltTrickPlay);
        } else if (isRestartTvStream()) {
            result = isTrickPlayInRestartStreamAllowed();
        } else if (videoDetails instanceof ItvVodAssetObject) {
            result = ((ItvVodAssetObject) videoDetails).isTrickplayAllowed();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Each service must be off or have its trick play enabled: restart service on with restart
     * trick play off gives false.
     */
    @Override
    public boolean isTrickPlayInRestartStreamAllowed() {
        return (!restartServiceEpgFlag || restartTrickPlay) && (!npltServiceEpgFlag || npltTrickPlay);
    }

    @Override
    public void setDetailsObject(CommonInfo info) {
        ItvLog.d(TAG, " * setDetailsObject() for content id: %s", info != null ? info.getContentId() : null);
        // Only replacing one non-null details object with a different one counts as new, which
        // clears and rebuilds the seek grid; the first details object does not.
        boolean isNewDetails = videoDetails != null && info != null && info != videoDetails;
        videoDetails = info;
        setTrickPlayFlag(videoDetails);
        if (isNewDetails) {
            ItvLog.d(TAG, "setDetailsObject(): isNewDetails");
            mSeekData = null;
            setSeekData(getSeekData());
        }
        // For live programs the copy is made from the channel, so pullPlayable hands back the
        // channel instead of the program.
        CommonInfo item = info;
        if (mMode == PlayMode.LIVE && item instanceof TvProgram) {
            item = ((TvProgram) item).getChannel();
        }
        if (item instanceof Playable) {
            playbackCopy = ItvPlayableObject.from((Playable) item);
        } else {
            playbackCopy = null;
        }
    }

    /**
     * Asks the player first; when it reports 0, the handler's last positive bookmark is used.
     */
    protected long getBookmarkPosition() {
        long position = getCurrentPosition(); //forces sync
        if (position == 0 && mTrackingHandler != null && mTrackingHandler.getBookmarkPosition() > 0) {
            position = mTrackingHandler.getBookmarkPosition(); //fall back
        }
        return position;
    }

    @Override
    public void setGoogleAnalyticsEventListener(MinervaPlayer.GoogleAnalyticsEventListener googleAnalyticsEventListener) {
        this.googleAnalyticsEventListener = googleAnalyticsEventListener;
    }

    @Override
    public void setAnalyticsListener(MinervaPlayer.AnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }

    @Override
    public void setVideoAspectRatio(float videoAspectRatio) {
        mVideoAspectRatio = videoAspectRatio;
    }

    /**
     * No action in the base player.
     */
    @Override
    public void onUserSeekPositionChanged(long positionMs) {
    }

    /**
     * Set between onUserSeekStarted and onUserSeekFinished.
     */
    protected boolean mIsTrackingUserSeek;

    @Override
    public void onUserSeekStarted() {
        mIsTrackingUserSeek = true;
    }

    @Override
    public void onUserSeekFinished(boolean fast) {
        mIsTrackingUserSeek = false;
    }

    @Override
    public void setThumbnailListener(MinervaPlayer.ThumbnailListener thumbnailListener) {
        mThumbnailListener = thumbnailListener;
    }

    @Override
    public void setSeekData(SeekData seekData) {
        mSeekData = seekData;
    }

    /**
     * @return Returns seek positions spaced by the smaller of the forward and backward seek intervals over the
     * playable duration (including padin/padout for live and restart modes).
     */
    @Override
    public SeekData getSeekData() {
        // Builds positions spaced by the smaller seek interval across the duration. With 1980000
        // ms and intervals of 30 s and 10 s, the step is 10000 and 199 positions run from 0 to
        // 1980000.
        ItvLog.d(TAG, "getSeekData()");
        SeekData result = null;
        PlayMode playMode = getMode();
        long playableDuration = getPlayerDuration();
        // The cached grid is reused while the player duration is unchanged.
        if (mSeekData == null || mSeekData.playerDuration != playableDuration) {
            if (playableDuration > 0 || playMode == PlayMode.LIVE || playMode == PlayMode.RESTART_TV || playMode == PlayMode.NPLT) {
                long positionsTotalDuration;
                long padinDuration = 0;
                long padoutDuration = 0;
                switch (playMode) {
                    case LIVE:
                    case RESTART_TV:
                    case NPLT:
                        positionsTotalDuration = getVideoDetailsDuration();
                        // In live and restart modes the grid covers the program plus its default
                        // resource's pads; non-Playable details return null and keep the old grid.
                        if (this.videoDetails instanceof Playable) {
                            Playable playable = (Playable) this.videoDetails;
                            PlayableResource resource = playable.getDefaultPlayableResource();
                            if (resource != null) {
                                padinDuration = 1000L * resource.getPadin();
                                padoutDuration = 1000L * resource.getPadout();
                                positionsTotalDuration = positionsTotalDuration + padinDuration + padoutDuration;
                            }
                        } else {
                            return null; // duration cannot be calculated for other types
                        }
                        break;
                    default:
                        positionsTotalDuration = getDuration();
                }

                Resources res = mContext.getResources();
                int forwardSeekInterval = res.getInteger(R.integer.seek_interval_forward) * 1000;
                int backwardSeekInterval = res.getInteger(R.integer.seek_interval_backward) * 1000;
                int numDataPos = Math.min(forwardSeekInterval, backwardSeekInterval);
                // One is added so the position equal to a whole multiple of the duration is
                // included.
                int numData = (int) (positionsTotalDuration / numDataPos) + 1;
                long[] dataPositions = new long[numData];
                for (int i = 0; i < numData; ++i) {
                    dataPositions[i] = i * numDataPos;
                }
                mSeekData = new SeekData(numDataPos, dataPositions, playMode,
                        padinDuration, padoutDuration, playableDuration, positionsTotalDuration);
            } else {
                ItvLog.d(TAG, "getSeekData() playerDuration <= 0");
                return result;
            }
        }
        ItvLog.d(TAG, "getSeekData() positions: " + mSeekData.positions.length);
        result = mSeekData;
        return result;
    }

    /**
     * No action in the base player; seekTo and setVideoUrlInternal call it with stage names.
     */
    protected void playWatch(String message) {

    }

    /**
     * Stops the play stopwatch if it is running.
     */
    protected void stopPlayWatch() {
        // Calling it when no stopwatch is running does nothing.
        if (mPlayWatch != null) {
            mPlayWatch.stop();
            mPlayWatch = null;
        }
    }

    /**
     * Exception related to player system.
     * @return Returns detailed exception source while the playback error is being occurred.
     */
    @Override
    public Exception getErrorDetails() {
        // Holds the exception from a failed error-reason request; cleared for each new request.
        return mErrorDetail;
    }

    /**
     * Raw position from the render player, before the restart-TV offset is subtracted.
     */
    protected abstract long getPlayerCurrentPosition();

    /**
     * -1 means the base player knows no buffered position.
     */
    protected long getPlayerBufferedPosition() {
        return -1L;
    }

    /**
     * True on any thread other than the main looper's thread, including threads without a looper.
     */
    boolean isInBackground() {
        return !Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Mode 1 fits the video inside the screen keeping its aspect ratio; mode 2 fills the parent;
     * other modes change nothing.
     */
    protected void setVideoSizingForSurfaceView(int resizeMode, int videoWidth, int videoHeight) {
        if (mSurfaceView != null) {
            if (resizeMode == 1) {
                if (videoWidth > 0 && videoHeight > 0) {

                    final int screenWidth = LayoutUtils.getScreenWidth();
                    final int screenHeight = LayoutUtils.getScreenHeight();
                    ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
                    float screenWidthByVideoHeight = (float) videoWidth / videoHeight;
                    float screenRatio = (float) screenWidth / screenHeight;

                    // A 4:3 video on a 1920x1080 screen takes the first branch: width min(1920,
                    // 1080 × 1.333) = 1440, height 1080.
                    if (screenRatio >= screenWidthByVideoHeight) {
                        params.width = Math.min(screenWidth, (int) (screenHeight * screenWidthByVideoHeight));
                        params.height = screenHeight;
                    } else {
                        params.width = screenWidth;
                        params.height = Math.min(screenHeight, (int) (screenWidth / screenWidthByVideoHeight));
                    }
                    mSurfaceView.setLayoutParams(params);
                }
            } else if (resizeMode == 2) {
                ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mSurfaceView.setLayoutParams(params);
            }
        }
    }

    /**
     * Events 15 and 16 are sent to listeners for the controls.
     */
    @Override
    public void enablePlaybackControls() {
        notifyListener(15);
    }

    @Override
    public void disablePlaybackControls() {
        notifyListener(16);
    }

    /**
     * Set by start() when the requested URL equals the playing one.
     */
    protected boolean mSameUrlIsRequested;

    @Override
    public final void start() {
        // Without a requested URL, nothing is started or tracked.
        if (TextUtils.isEmpty(mRequestedVideoUrl)) {
            return;
        }
        // Tracking is told about the stream on every start, even for the same URL.
        trackingManagerRequestStreamAndSendPosition(); // request stream every time, even if url is the same
        String url = mRequestedVideoUrl;

        mSameUrlIsRequested = false;

        // A repeat request does not reopen; if prepared, events 1 and 3 are sent again so
        // listeners see a ready stream.
        if (url.equals(mPlayerVideoUrl)) {
            ItvLog.d(TAG, "Already playing : " + mRequestedVideoUrl);
            mSameUrlIsRequested = true;
            if (isPrepared()) {
                notifyListener(1);
                notifyListener(3);
            }
            return;
        }

        // While a start is pending, later calls return at once; a setVideo made during the delay
        // only replaces mRequestedVideoUrl.
        if (isDelayedStartScheduled) {
            return;// do not interfere with previously scheduled event
        } else {
            isDelayedStartScheduled = true;
        }

        // Detect whether it is channel zapping.
        long now = System.currentTimeMillis();
        // Two starts less than CHANNEL_ZAPPING_THRESHOLD apart count as zapping: starts at 0 ms
        // and 1500 ms delay the second by mTuneInDelayMillis.
        boolean isZapping = (now - mLastPlaybackRequestTimestamp) < CHANNEL_ZAPPING_THRESHOLD;
        mLastPlaybackRequestTimestamp = now;

        // On channel zapping use mTuneInDelayMillis, otherwise - launch immediately.
        long delay = isZapping ? mTuneInDelayMillis : 0;
        mainHandler.postDelayed(startDelayedRunnable, delay);
    }

    /**
     * The flag is cleared before doStart, so a start() made from inside doStart can schedule
     * again.
     */
    private void startImmediate() {
        isDelayedStartScheduled = false;
        doStart();
    }

    /**
     * Called on the main thread from the handler, at once or after the zapping delay.
     */
    protected abstract void doStart();

    /**
     * Prepared also requires an active player.
     */
    @Override
    public boolean isPrepared() {
        return mIsPrepared && isActive();
    }

    /**
     * Returns a copy marked as stopped; outside live mode it carries the bookmark position in
     * seconds. Returns null when there is no playback copy.
     */
    @Override
    public ItvPlayableObject pullPlayable() {
        // returns a copy of the current playable
        if (playbackCopy != null) {
            ItvPlayableObject obj = new ItvPlayableObject(playbackCopy);
            if (mMode != PlayMode.LIVE) { // handle only for non-live mode
                obj.setPosition((int) (getBookmarkPosition() / 1000));
            }
            obj.stopPlayback();
            return obj;
        }
        return null;
    }

    @Override
    public void setIgnoreBookmark(boolean ignore) {
        this.ignoreBookmark = ignore;
    }

    protected boolean mIsEncrypted;

    /**
     * For smart highlights, the highlight's own license URL is copied into the given resource when
     * that resource has none and the highlight's resource is encrypted.
     */
    private void setProtocolData(CommonInfo video, PlayableResource primaryPlayableResource) {
        if (video instanceof ItvSmartHighlightObject && primaryPlayableResource != null) {
            ItvSmartHighlightObject original = (ItvSmartHighlightObject) video;
            Object perSession = original.getDefaultPlayableResource().getProtocolData("PROTOCOL_DATA_LICENSE_URL");
            Object perResource = primaryPlayableResource.getProtocolData("PROTOCOL_DATA_LICENSE_URL");
            // copy the license URL of the highlight's own resource when the given resource has none
            if (original.getDefaultPlayableResource().isEncrypted() && perResource == null && perSession != null) {
                primaryPlayableResource.setProtocolData("PROTOCOL_DATA_LICENSE_URL", perSession);
            }
        }
    }

    protected void logPlayerMessage(String log) {
    }

    /**
     * Repeated selections of the same index are dropped, so the subclass is called only for
     * changes.
     */
    private void onSubtitlesSelected(int index) {
        if (index != currentTextTrackIndex) {
            currentTextTrackIndex = index;
            onSelectedSubtitleTrack(index);
        }
    }

    private void onAudioSelected(int index) {
        if (index != currentAudioTrackIndex) {
            currentAudioTrackIndex = index;
            onSelectedAudioTrack(index);
        }
    }

    /**
     * Audio indexes are 0-based; subtitle index 0 means off and n selects the nth text track.
     */
    protected abstract void onSelectedAudioTrack(int index);
    protected abstract void onSelectedSubtitleTrack(int index);

    @Override
    public int getSelectedSubtitleTrack() {
        return currentTextTrackIndex;
    }

    /**
     * Subclasses read mEnablePlayerListener to decide whether player events are delivered;
     * stopVideo turns it off.
     */
    protected void setPlayerListenerEnabled(boolean enable) {
        ItvLog.d(TAG, "setPlayerListenerEnabled: %s", enable);
        mEnablePlayerListener = enable;
    }

    /**
     * The base rule checks languages only on event 2.
     */
    protected boolean shouldCallCheckPreferredLanguage(int event) {
        return 2 == event;
    }

    /**
     * Thumbnails are requested only when configured and only in seekable modes; with no mode set,
     * never.
     */
    protected boolean shouldRequestThumbnails() {
        if (configUseThumbs && mMode != null) {
            switch (mMode) {
                case VOD:
                case RESTART_TV:
                case CUTV:
                case RECORDING:
                case TRAILER:
                case NPLT:
                    return true;
            }
        }
        return false;
    }

    /**
     * True in a restart stream with network pause on and restart service off, when trick play is
     * allowed.
     */
    public boolean isNPLTTrickPlayMode() {
        return !restartServiceEpgFlag && npltServiceEpgFlag && isRestartTvStream() && isTrickPlayAllowed();
    }

    /**
     * Allowed when either fast-forward or rewind is allowed.
     */
    @Override
    public boolean isTrickPlayAllowed() {
        return isTrickPlayActionAllowed(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                || isTrickPlayActionAllowed(KeyEvent.KEYCODE_MEDIA_REWIND);
    }

    /**
     * Actions other than fast-forward and rewind return false.
     */
    @Override
    public boolean isTrickPlayActionAllowed(@TrickPlayAction int action) {
        boolean result = false;
        switch (action) {
            // Fast-forward is blocked by configuration; in live TV it needs a paused player and
            // restart trick play.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                result = !mRestrictFastForward &&
                        (isLiveTv() ? isPaused() && isTrickPlayInRestartStreamAllowed() : isTrickPlayServiceAllowed());
                break;
            // Rewind also works when configured: outside live, with restart service on, or when
            // paused with network pause on.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                result = isTrickPlayServiceAllowed() ||
                        (mEnableRewind && (!isLiveTv() || restartServiceEpgFlag || (isPaused() && npltServiceEpgFlag)));
                break;
        }
        return result;
    }

    /**
     * Changes the codec used to match audio tracks in the next selection.
     */
    @Override
    public void onAC3PreferredChanged(boolean selected) {
        ac3Preferred = selected;
    }

    public boolean isAC3Preferred() {
        return ac3Preferred;
    }

    /**
     * Returns "ac3" or "aac", compared case-insensitively by isAC3.
     */
    public String getPreferredCodec() {
        return isAC3Preferred() ? "ac3" : "aac";
    }

    public static boolean isAC3(String codec) {
        return "ac3".equalsIgnoreCase(codec);
    }

    public static String getAACCodecString() {
        return "aac";
    }

    public boolean isNPLTServiceEnabled() {
        return npltServiceEpgFlag;
    }

    @Override
    public TrackUtils.ShowText getShowText() {
        return mShowText;
    }

    /**
     * The base player has no error code; getPlayerErrorCodeMessage shows "N/A".
     */
    public String getPlayerErrorCode() {
        return "N/A";
    }

    public boolean hasPlaybackErrorCode() {
        return false;
    }

    protected void resetPlaybackErrorCode() {

    }

    /**
     * Needs an attached activity for the message text.
     */
    public String getPlayerErrorCodeMessage() {
        return String.format("%s %s", getActivity().getString(R.string.playback_msg_er_player_fullscreen), getPlayerErrorCode());
    }

    /**
     * The base player never blocks a retry.
     */
    public boolean preventPlayerRetry(int errorCode) {
        return false;
    }

    protected void resetAnalytics() {

    }

    @Override
    public void setCaptioningManager(CaptioningManager captioningManager) {
        this.captioningManager = captioningManager;
    }

    @Override
    public void onFullscreenModeChanged() {

    }

    @Override
    public void updateCaptionStyle() {

    }

    @Override
    public void updateTargetLatency() {

    }

    /**
     * -1 until a subclass sets a bitrate after event 0.
     */
    public int getPlayableBitrate() {
        return mPlayableBitrate;
    }

    /**
     * Compared by identity with the ads controller's AD_MEDIA object.
     */
    @Override
    public boolean isAdDisplayed() {
        return videoDetails == AdsPlayerControllerBase.AD_MEDIA;
    }

    public AdsPlayerControllerBase getAdsController() {
        return adsController;
    }

    public void setAdsController(AdsPlayerControllerBase adsController) {
        this.adsController = adsController;
    }

    /**
     * True from a timed-out resume or seek until the next event 3.
     */
    @Override
    public boolean isPlayerSessionTimeoutResume() {
        return isPlayerSessionTimeoutResume;
    }

    @Override
    public void setIsPlayerSessionTimeoutResume(boolean isPlayerSessionTimeoutResume) {
        this.isPlayerSessionTimeoutResume = isPlayerSessionTimeoutResume;
    }

    @Override
    public PlayerContentDownloader getPlayerContentDownloader() {
        return null;
    }

    @Override
    public byte[][] getThumbnailsData() {
        return null;
    }

    @Override
    public boolean showThumbnails() {
        return false;
    }

    /**
     * Removes only the pending delayed start; a running stream is not touched.
     */
    @Override
    public void cancelPlaybackRequest() {
        if (isDelayedStartScheduled) {
            isDelayedStartScheduled = false;
            mainHandler.removeCallbacks(startDelayedRunnable);
        }
    }

    @Override
    public String getMediaMelon() {
        return null;
    }

    /**
     * Source-only marker for key-code parameters of trick-play methods; it does not exist at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TrickPlayAction {
    }
}
