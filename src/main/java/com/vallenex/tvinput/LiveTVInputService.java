/*
 * Runs a TV input for the Android TV framework, where each session plays either a live channel or
 * a preview item. A preview is chosen when the tuned URI carries a preview_info_uri query
 * parameter. A live tune goes from onTune into the base session and then to onPlayProgram.
 * createPlayer then parses the channel data stored on the program, checks the parental lock in
 * allowPlay and asks the playback-rights manager for a resource, which startPlayback hands to the
 * player. mInputId and mPreviewInfoUri live on the service and are shared by all its sessions. A
 * preferences entry remembers which stream opened the parental unlock screen, so the next tune of
 * that stream is treated as a retry rather than a first attempt.
 */
package com.vallenex.tvinput;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;

import com.google.android.media.tv.companionlibrary.BaseTvInputService;
import com.google.android.media.tv.companionlibrary.TvPlayer;
import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.InternalProviderData;
import com.google.android.media.tv.companionlibrary.model.Program;
import com.google.android.media.tv.companionlibrary.model.RecordedProgram;
import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PRMManager;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.MinervaPlayerCallback;
import com.vallenex.android.playback.MinervaPlayerImpl;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.MinervaTvCompanionPlayer;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalUnlockActivity;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class LiveTVInputService extends BaseTvInputService implements SessionExpireListener {

    private static final String TAG = "LiveTVInputService";
    public static final String KEY_CHANNEL_URI = "channel_uri";
    public static final String KEY_IS_ENCRYPTED = "is_encrypted";
    public static final String KEY_IS_RESTRICTED = "is_restricted";
    public static final String KEY_PROTOCOL = "playable_protocol";
    public static final String KEY_CHANNEL_JSON = "channel_json";

    /**
     * Delay before retrying a tune after onPlayProgram received no program, leaving time for the
     * EPG sync it requested; here 3 seconds.
     */
    static final long EPG_SYNC_DELAYED_PERIOD_MS = TimeUnit.SECONDS.toMillis(3);

    /**
     * Preferences key for the stream URL that last opened the parental unlock screen; it is built
     * from the Package object's string form followed by a suffix.
     */
    private static final String REQUESTED_PARENTAL_ID = LiveTVInputService.class.getPackage() + "REQUESTED_PARENTAL_ID";

    /**
     * Each session's constructor overwrites this, so with several sessions it holds the id of the
     * one created last; requestEpgSync syncs that id.
     */
    private String mInputId;
    /**
     * Holds the whole tuned URI while a preview plays, and getCurrentChannelUri then returns it
     * instead of the base channel; onPlayProgram clears it, and onDestroy does not relock while it
     * is set.
     */
    private Uri mPreviewInfoUri;
    private SharedPreferences prefs;

    /**
     * Tune retries are posted here with their session as token, so that session's onRelease can
     * cancel only its own retries.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Promise holder bound to this service; onDestroy drops it before the service ends.
     */
    private Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    @Override
    public void onCreate() {
        super.onCreate();
        // Private preferences file named after TAG, used only for the saved parental id.
        prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        ItvLog.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        ItvLog.d(TAG, "onDestroy()");
        ParentalControlManager parentalManager = ItvSession.getInstance().getParental();

        ItvLog.d(TAG, String.format(Locale.ROOT, "onDestroy() (parental: %s) && (parental.isLocked(): %s) && " +
                "(parental.isDisabled(): %s) && (getSavedParentalId(): %s)", parentalManager != null,
                parentalManager != null && parentalManager.isLocked(),
                parentalManager != null && parentalManager.isDisabled(),
                getSavedParentalId()));

        // Relocks parental control only when it is currently unlocked and enabled, no unlock
        // prompt is pending (no saved id) and no preview is playing; relocking cancels the app's
        // scheduled lock check and requests an EPG sync.
        if (parentalManager != null && !parentalManager.isLocked() && !parentalManager.isDisabled()
                && getSavedParentalId() == null && mPreviewInfoUri == null) {
            AndroidTvApp.cancelLockParentalCheck();
            parentalManager.lock(0);
            requestEpgSync();
        }
        // Dropped before super.onDestroy so held promises are released while the service still
        // exists.
        hopes.drop();
        super.onDestroy();
    }

    @Override
    public TvInputService.Session onCreateSession(String inputId) {
        ItvLog.d(TAG, "onCreateSession");
        TvInputSessionImpl session = new TvInputSessionImpl(this, inputId);
        // With the overlay enabled, the framework obtains onCreateOverlayView's subtitle view;
        // every new session also re-registers the service as the session-expire listener.
        session.setOverlayViewEnabled(true);
        AndroidTvApp.getInstance().setSessionExpireListener(this);
        return sessionCreated(session);
    }

    private void saveParentalId(String id) {
        // Storing null removes the entry, which is how allowPlay clears a pending unlock.
        prefs.edit().putString(REQUESTED_PARENTAL_ID, id).apply();
    }

    private String getSavedParentalId() {
        return prefs.getString(REQUESTED_PARENTAL_ID, null);
    }

    private void requestEpgSync() {
        // Asks the companion library for an immediate sync through ChannelSyncService for the last
        // stored input id; it runs when program data is missing or unreadable, after a successful
        // unlock retry and on relock.
        EpgSyncJobService.requestImmediateSync(LiveTVInputService.this, mInputId, new ComponentName(LiveTVInputService.this, ChannelSyncService.class));
    }

    /**
     * A single playback session: the player is created on demand, and the session listens both to
     * player events and to stream-status replies from the tracking manager.
     */
    class TvInputSessionImpl extends BaseTvInputService.Session implements MinervaPlayerCallback, TrackingDataManager.StreamStatusListener {

        private MinervaPlayer mPlayer;
        private TvPlayer tvPlayer;
        private Context mContext;
        ManagerHolder mManagers;
        /**
         * Guards the receiver from being unregistered a second time if onRelease runs again.
         */
        private boolean releaseCalled;

        /**
         * Retunes the current channel when a parental-change broadcast reports the lock as set, so
         * allowPlay runs again; if the extra is missing, the broadcast counts as locked.
         */
        private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("PARENTAL_LOCKED", true) && getCurrentChannelUri() != null) {
                        onTune(getCurrentChannelUri());
                    }
                }
            }
        };

        /**
         * Writes the input id to the outer service, replacing any earlier session's id, and
         * registers the parental receiver; onRelease unregisters it.
         */
        TvInputSessionImpl(Context context, String inputId) {
            super(context, inputId);
            ItvLog.d(TAG, "TvInputSessionImpl() this=" + this);
            mContext = context;
            mInputId = inputId;
            registerReceiver();
        }

        @Override
        public View onCreateOverlayView() {
            // Both this and onSetSurface call ensurePlayer, so whichever runs first creates the
            // player.
            ensurePlayer();
            return mPlayer.getSubtitleView();
        }

        @Override
        public TvPlayer getTvPlayer() {
            // Null until ensurePlayer runs and again after releasePlayer.
            return tvPlayer;
        }

        @Override
        public boolean onSetSurface(Surface surface) {
            ensurePlayer();
            return super.onSetSurface(surface);
        }

        @Override
        public boolean onTune(Uri channelUri) {
            // A tune URI with a non-empty preview_info_uri skips the base channel lookup; the URI
            // is kept for getCurrentChannelUri and the preview is resolved on its own.
            final String previewInfoUri = channelUri.getQueryParameter("preview_info_uri");
            if (!TextUtils.isEmpty(previewInfoUri)) {
                mPreviewInfoUri = channelUri;
                startPreviewPlayback(previewInfoUri);
                return true;
            }
            // Any exception from the base tune is reported as a failed tune by returning false.
            try {
                return super.onTune(channelUri);
            } catch (Exception e) {
                return false;
            }
        }
        /**
         * infoRef carries the item chosen by the last chain step to onArrival, because the
         * resource arriving there does not say which item it belongs to.
         */
        private void startPreviewPlayback(final String infoUri) {
            final AtomicReference<CommonInfo> infoRef = new AtomicReference<>();
            // First step: fetch the details for the preview URI using the home managers, keeping
            // those managers for startPlayback.
            ItvSession.getInstance().home().alsoPromise(managers -> {
                CommonInfo info = new ItvCommonObject();
                info.setUri(infoUri);
                mManagers = managers;
                return mManagers.edge.getDetailsPromise(info);
            }, null).alsoPromise((info) -> {
                // Second step: an unpurchased free item is obtained through a purchase call and
                // replaced by the item it returns; an unpurchased paid item fails the whole chain;
                // anything else passes through unchanged.
                if (info instanceof Purchasable) {
                    Purchasable purchasable = (Purchasable) info;
                    if (!purchasable.isPurchased()) {
                        if (purchasable.isFree()) {
                            return mManagers.edge.getPurchasePromise(purchasable)
                                    .then(pair -> (CommonInfo) pair.first);
                        } else {
                            return Promise.forError(new IllegalArgumentException("VOD purchase expired!"));
                        }
                    }
                }
                return Promise.forValue(info);
            }, null).alsoPromise((info) -> {
                // Third step: a live TV program that is on air right now is played as its channel;
                // playback is then requested for that item.
                if (info instanceof TvProgram) {
                    TvProgram program = (TvProgram) info;
                    if (FullScreenPlaybackInfo.isLiveTv(program) && program.isCurrentlyRunning()) {
                        info = program.getChannel();
                    }
                }
                infoRef.set(info);
                return mManagers.prmManager.requestPlayback((Playable) info, AndroidTvApp.getInstance().getPlayerType());
            }, null).subscribe(new Promise.UICallback<PlayableResource>(LiveTVInputService.this) {
                @Override
                protected void onArrival(PlayableResource resource) {
                    ItvLog.d(TAG, "got preview playback resource: " + resource);
                    startPlayback(infoRef.get(), resource, PlayMode.TRAILER);
                }

                @Override
                protected void onError(Exception e) {
                    ItvLog.w(TAG, "Failed getting common info with URI : " + infoUri);
                }
            });
        }

        @Override
        public void onPlayChannel(Channel channel) {
            super.onPlayChannel(channel);
        }

        @Override
        public boolean onPlayProgram(Program program, long startPosMs) {
            // Clears preview state first, so getCurrentChannelUri falls back to the base session's
            // channel.
            mPreviewInfoUri = null;
            // With no program yet, it requests an EPG sync, reports tuning as the reason and
            // retries the same channel after EPG_SYNC_DELAYED_PERIOD_MS.
            if (program == null) {
                requestEpgSync();
                notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);

                scheduleTuneRetry(getCurrentChannelUri());
                return false;
            }
            // A true result only means playback was requested asynchronously; later failures
            // arrive through the callback's onError and through the player's onError.
            if (!createPlayer(program)) {
                notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                return false;
            }
            // Time-shift status reporting exists only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notifyTimeShiftStatusChanged(TvInputManager.TIME_SHIFT_STATUS_AVAILABLE);
            }
            return true;
        }

        @Override
        public void onSetCaptionEnabled(boolean enabled) {
            // A caption change made before the player exists is ignored.
            if (mPlayer != null) {
                mPlayer.setShowText(enabled ? TrackUtils.ShowText.ccON : TrackUtils.ShowText.OFF);
            }
        }

        @Override
        public void onRelease() {
            ItvLog.d(TAG, "TvInputSessionImpl, onRelease(), this=" + this);
            // Detaches the expire listener and the resync callback before tearing down the player,
            // the retries and the receiver, so none of them acts on a released session.
            AndroidTvApp.getInstance().removeSessionExpireListener(LiveTVInputService.this);
            ItvSession.getInstance().setResyncCallback(null);
            releasePlayer();
            // Removes only callbacks posted with this session as token, such as a pending
            // scheduleTuneRetry.
            mHandler.removeCallbacksAndMessages(this);
            if (!releaseCalled) {
                releaseCalled = true;
                unregisterReceiver();
            }
            super.onRelease();
        }

        @Override
        public void onBlockContent(TvContentRating rating) {
            ItvLog.d(TAG, "onBlockContent rating: " + rating);
            super.onBlockContent(rating);
        }


        /**
         * Reads the values createPlayer needs from the program's internal provider data under the
         * KEY_ constants. If the channel JSON or protocol cannot be read, for example a missing
         * entry or a value that is not a String, it requests an EPG sync and returns false.
         */
        private boolean createPlayer(Program program) {
            ItvLog.d(TAG, "createPlayer " + program);
            InternalProviderData internalProviderData = program.getInternalProviderData();
            final String videoUrl = internalProviderData.getVideoUrl();
            final PlayableResource.Protocol protocol;
            final TvChannel channel;
            final boolean isEncrypted,
                    isRestricted;
            try {
                JSONObject jsonObject = new JSONObject((String) internalProviderData.get(KEY_CHANNEL_JSON));
                channel = TvChannel.fromJSON(jsonObject);
                protocol = PlayableResource.Protocol.from((String)internalProviderData.get(KEY_PROTOCOL));
                // Boolean.valueOf gives true only for the text true in any letter case, so a
                // missing flag reads as false.
                isEncrypted = Boolean.valueOf((String) internalProviderData.get(KEY_IS_ENCRYPTED));
                isRestricted = Boolean.valueOf((String) internalProviderData.get(KEY_IS_RESTRICTED));
            } catch (Exception e) {
                requestEpgSync();
                ItvLog.e(TAG, "Can't read internal provider data!", e);
                return false;
            }
            return createPlayer(channel, videoUrl, protocol, isEncrypted, isRestricted);
        }

        /**
         * Returns false, without touching the player, on a null channel, an empty URL or a
         * parental refusal. Otherwise it starts an asynchronous playback request and returns true
         * at once; the resource starts LIVE playback in onArrival, and an error is reported as
         * unknown unavailability.
         */
        private boolean createPlayer(TvChannel channel, String videoUrl, PlayableResource.Protocol protocol,
                                     boolean isEncrypted, boolean isRestricted) {
            if (channel == null) {
                return false;
            }
            if (TextUtils.isEmpty(videoUrl)) {
                return false;
            }

            if (!allowPlay(videoUrl, isRestricted)) {
                return false;
            }

            ItvSession.getInstance().home().alsoPromise(managers -> {
                mManagers = managers;
                return managers.prmManager
                        .requestPlayback(channel, AndroidTvApp.getInstance().getPlayerType());
            }).subscribe(new Promise.UICallback<PlayableResource>(LiveTVInputService.this) {
                @Override
                protected void onArrival(PlayableResource resource) {
                    startPlayback(channel, resource, PlayMode.LIVE);
                }

                @Override
                protected void onError(Exception e) {
                    notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                }
            });

            return true;
        }

        /**
         * Play is allowed when the channel is unrestricted, or when a parental manager exists and
         * is unlocked; a missing manager counts as locked.
         */
        private boolean allowPlay(String videoUrl, boolean isRestricted) {
            boolean enablePlay = false;
            if (!isRestricted) {
                enablePlay = true;
            } else {
                ParentalControlManager pm = ItvSession.getInstance().getParental();
                boolean locked = pm == null || pm.isLocked();
                if (!locked) {
                    enablePlay = true;
                }
            }
            // Worked case for a restricted stream U while locked: the first call saves U and opens
            // the unlock screen. If the next call for U is still locked, it clears the id and
            // gives up rather than reopening the screen. If it is unlocked, it clears the id and
            // requests an EPG sync.
            boolean triedUnlock = videoUrl.equals(getSavedParentalId());
            if (enablePlay) {
                if (triedUnlock) {
                    requestEpgSync();
                }
                // Cleared on every allowed play, so a stale id from another stream cannot turn a
                // later prompt into a retry.
                saveParentalId(null);
                return true;
            }

            String msgPrefix;

            if (triedUnlock) {
                saveParentalId(null);
                msgPrefix = "Parental unlock failed";
            } else {
                saveParentalId(videoUrl);
                LiveTVInputService.this.startActivity(ParentalUnlockActivity.getUnlockIntent(mContext));
                msgPrefix = "Starting ParentalUnlockActivity which will destroy current LiveTVInputService.";
            }
            ItvLog.e(TAG, msgPrefix);
            return false;
        }

        /**
         * Creates the player once, registers this session for its callbacks and wraps it as the
         * companion-library TvPlayer that getTvPlayer returns.
         */
        private void ensurePlayer() {
            if (mPlayer == null) {
                ItvLog.d(TAG, "ensurePlayer");
                mPlayer = new MinervaPlayerImpl(LiveTVInputService.this);
                mPlayer.addPlayerListener(this);
                tvPlayer = MinervaTvCompanionPlayer.createTvPlayer(mPlayer);
            }
        }

        /**
         * Nulls both references so the next ensurePlayer builds a fresh player and wrapper.
         */
        private void releasePlayer() {
            if (mPlayer != null) {
                mPlayer.uninitPlayer();
                mPlayer = null;
                tvPlayer = null;
            }
        }

        /**
         * A null URI schedules nothing; the session is used as token so onRelease can cancel the
         * retry.
         */
        private void scheduleTuneRetry(final Uri channelUri) {
            if (channelUri != null) {
                HandlerCompat.postDelayed(mHandler, new Runnable() {
                    @Override
                    public void run() {
                        onTune(channelUri);
                    }
                }, TvInputSessionImpl.this, EPG_SYNC_DELAYED_PERIOD_MS);
            }
        }

        /**
         * Any player error is reported as unknown unavailability; the codes are not examined.
         */
        @Override
        public void onError(int what, int extra) {
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
        }

        // "what" codes come from MinervaPlayer: 0 buffering, 1 and 3 video available
        @Override
        public void onInfo(int what, int extra, int extra2) {
            // Codes 1 and 3 both clear the unavailable state that buffering reports.
            switch (what) {
                case 0:
                    notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING);
                    break;
                case 1:
                    notifyVideoAvailable();
                    break;
                case 3:
                    notifyVideoAvailable();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlayComplete() {
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
        }

        @Override
        public boolean onPlayRecordedProgram(RecordedProgram program) {
            return false;
        }

        private void registerReceiver() {
            IntentFilter intentFilter = new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE");
            // Registered as not exported, so broadcasts of this action from other apps are not
            // delivered.
            ContextCompat.registerReceiver(LiveTVInputService.this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        private void unregisterReceiver() {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and printed.
            try {
                LiveTVInputService.this.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Uri getCurrentChannelUri() {
            // Preview URI takes precedence, so the parental receiver and tune retries retune the
            // preview instead of the base channel.
            if (mPreviewInfoUri != null) {
                return mPreviewInfoUri;
            }
            return super.getCurrentChannelUri();
        }


        /**
         * Shared end of the live and preview paths: it sets up tracking with the managers kept by
         * the promise chain, makes sure a player exists, loads and starts the item, then registers
         * the stream with the tracking manager.
         */
        private void startPlayback(CommonInfo common, PlayableResource playableResource, PlayMode playMode) {
            ensureTrackingDataManager(mManagers);
            ensurePlayer();
            // Start position passed to the player as -2; the named constant marks it as no start
            // position.
            long NO_START_POSITION = -2;
            mPlayer.setVideo(common, playableResource, playMode, NO_START_POSITION, true, false, null);
            mPlayer.start();

            requestStream(playableResource);
        }

        private void ensureTrackingDataManager(ManagerHolder managers) {
            ItvLog.d(TAG, "ensureTrackingDataManager()");
            try {
                // Creates the shared tracking manager only if none exists yet and managers are
                // known. It then attaches this session as listener whenever a manager exists, and
                // a failed creation is only logged.
                if (!TrackingDataManager.isInstantiated() && managers != null) {
                    ItvLog.d(TAG, "ensureTrackingDataManager() | instantiate");
                    boolean oldStreamManagement = false;
                    TrackingDataManager.instantiate(LiveTVInputService.this, new TrackingDataManager.TrackingInfoProvider(managers.sessionData.getDeviceId()), managers.sessionData, managers.edge, oldStreamManagement);
                }
                if (TrackingDataManager.isInstantiated()) {
                    ItvLog.d(TAG, "ensureTrackingDataManager() | attach listener");
                    TrackingDataManager.getInstance().attachListener(this);
                }
            } catch (InstantiationException e) {
                ItvLog.d(TAG, "ensureTrackingDataManager() failed", e);
            }
        }

        private void requestStream(PlayableResource playableResource) {
            // Both getInstance and requestStream may throw InstantiationException here; it is
            // logged and playback continues.
            try {
                TrackingDataManager.getInstance().requestStream(playableResource);
            } catch (InstantiationException e) {
                ItvLog.d(TAG, "requestStream() failed", e);
            }
        }

        @Override
        public void onStreamForbidden(int reason, int limit, List<IdTitle> concurrentAssets) {
            // Without a player nothing is stopped or shown; otherwise it stops playback and shows
            // an error built from the limit and the other streams in use.
            if (mPlayer != null) {
                mPlayer.stopPlayback(false);
                ErrorActivity.showError(LiveTVInputService.this, PRMManager.buildConcurrencyProblemErrorMessage(limit, concurrentAssets, ", ", LiveTVInputService.this, false));
            }
        }
    }

    @Override
    public void release() {
        // Starts an immediate resync of the app session and installs mResyncCallback; onRelease
        // clears that callback again.
        ItvSession.getInstance().resyncImmediate();
        ItvSession.getInstance().setResyncCallback(mResyncCallback);
    }

    /**
     * Once a resync delivers new managers, the service registers itself again as the
     * session-expire listener; a failed resync is only logged.
     */
    private Promise.UICallback<ManagerHolder> mResyncCallback = new Promise.UICallback<ManagerHolder>(this) {
        @Override
        protected void onArrival(ManagerHolder managers) {
            AndroidTvApp.getInstance().setSessionExpireListener(LiveTVInputService.this);
        }

        @Override
        protected void onError(Exception error) {
            ItvLog.e(TAG, "Can't resync session!", error);
        }
    };

    @Override
    public void migrationRelease() {
    }
}
