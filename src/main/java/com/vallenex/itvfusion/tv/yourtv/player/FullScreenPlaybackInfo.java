/*
 * Runs full-screen playback requests and the info overlay that sits over the player, as a fragment
 * hosted by SingleActivity. play() builds one chained promise: it fetches the managers, makes sure
 * the channel lineup holds the channel, fetches playback details, checks parental and purchase
 * rules, and requests the PRM resource. On arrival it stores the current playable, mode and
 * resource and hands them to the PlayableListener; on failure it maps the exception to an error
 * code. Key presses, voice commands, the channel-change dialog, autoplay and parental-change
 * broadcasts all end up in play(), mostly through playChannel(). The fragment also runs the
 * app-offer prompt and auto-hides the overlay with a posted runnable.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PRMManager;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.throwables.ChannelMissingException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.NeedsPurchaseException;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.throwables.PlaybackFeatureMissingException;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.debug.Stopwatch;
import com.vallenex.itvfusion.tv.yourtv.AdsHelper;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.ChannelChangeConfirmationFragment;
import com.vallenex.itvfusion.tv.yourtv.GuidanceContainerFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.SpeechCommand;
import com.vallenex.itvfusion.tv.yourtv.VoiceAssistant;
import com.vallenex.itvfusion.tv.yourtv.VoiceCommandListener;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.ApplicationPromptView;
import com.vallenex.itvfusion.tv.yourtv.widget.ApplicationPromptVisibilityHandler;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.Toaster;

import java.util.Objects;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Implements the PPV, prompt and channel-change callbacks itself, so every result comes back into
 * the shared fields below (mCurrentPlayable, mMode, mPlayableResource, managers). Most paths cast
 * getActivity() to SingleActivity, so the fragment must be hosted by that activity.
 */
public class FullScreenPlaybackInfo
        extends Fragment
        implements Promise.Hopeful,
        PpvUiMgr.PpvTxStatusListener,
        ApplicationPromptVisibilityHandler.PromptActionListener,
        ApplicationPromptView.PromptListener,
        ChannelChangeConfirmationFragment.ChangeChannelConfirmationListener {

    @Override
    public void OnPpvPurchase(CommonInfo commonInfo, Ppv.PpvPurchaseTxnStatus status) {

        // Only the unknown-error and limit-exceeded results are acted on; every other purchase
        // status falls through with no effect. Either one stops playback while keeping full
        // screen, reports an error code and brings back the schedule info on the activity.
        if ((status == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR)
                || (status == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_ERROR_LIMIT_EXCEEDED)) {

            // The unknown-error status maps to 99992 and the limit status to 99993; these codes go
            // to listener.onError with no description text.
            int error = ((status == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR) ? 99992 : 99993);

            listener.stopPlaybackFullScrRemain(false);
            listener.onError(error, null);
            ((SingleActivity) getActivity()).showScheduleInfo();
        }
    }

    @Override
    public void OnPpvCancelPurchase(CommonInfo item, Ppv.PpvPurchaseTxnStatus status) {
    }

    @Override
    public void onConfirmationToChangeChannel(int type) {
        // The dialog only reports NEXT or PREVIOUS. Zapping goes from mCurrentPlayable with doPlay
        // true, which becomes allowRestricted in play(). Any other type only clears the flag.
        if (type == PREVIOUS) {
            playChannel(mCurrentPlayable, null, PREVIOUS, true, null, PlaybackOrigin.ZAPPING);
        } else if (type == NEXT) {
            playChannel(mCurrentPlayable, null, NEXT, true, null, PlaybackOrigin.ZAPPING);
        }
        // Clearing the flag is what lets dispatchKeyEvent pass unhandled keys to the player again.
        isChangeChannelConfirmationFragmentShown = false;
    }

    @Override
    public void onChannelChangeCanceled() {
        // Clears the flag the same way as a confirmation, then gives focus back to the AI
        // companion if it is on screen.
        isChangeChannelConfirmationFragmentShown = false;
        focusAiOnChannelChangeCanceled();
    }

    /**
     * Source-only retention: the annotation only serves lint checks on int parameters and has no
     * effect at run time.
     */
    @IntDef({INITIAL, NEXT, PREVIOUS, RECHECK_PARENTAL})
    @Retention(RetentionPolicy.SOURCE)
    @interface Direction {
    }

    /**
     * INITIAL plays the given item as it is. NEXT and PREVIOUS move through the lineup.
     * RECHECK_PARENTAL replays the current content after a parental change: play() treats it as
     * not from the user and skips the PRM request unless that is forced.
     */
    public static final int INITIAL = 0;
    public static final int NEXT = 1;
    public static final int PREVIOUS = -1;
    public static final int RECHECK_PARENTAL = -2;

    public static final String TAG = "FullScreenPlaybackInfo";
    public static final boolean LOCAL_DEBUG = false;
    /**
     * Read from app resources when the class is initialised, so the AndroidTvApp instance must
     * already exist by then; the same holds for the other resource-backed fields.
     */
    public static final boolean isVoiceAssistentEnabled = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.voice_assistant_enabled);

    /**
     * The configured start channel. -2 means the last played channel, 0 or more names a channel
     * number, and any other negative value means there is no default channel.
     */
    private final int DEFAULT_CHANNEL_NUMBER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.default_channel_number);
    // -2 means: use the last played channel
    private final boolean mIsDefaultChannelLastUsed = (DEFAULT_CHANNEL_NUMBER == -2);
    /**
     * Examples: a value of 5 gives true, -2 gives true through mIsDefaultChannelLastUsed, and -1
     * gives false, which blocks autoplay unless AI onboarding is due.
     */
    private final boolean mHasDefaultChannel = (DEFAULT_CHANNEL_NUMBER > -1)
            || mIsDefaultChannelLastUsed;

    private final boolean mUseSecondaryThumbnails = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.use_secondary_thumbnails);
    /**
     * Delay in milliseconds before mHideWholeView hides the overlay; each show or playback start
     * reschedules it.
     */
    public static final long VISIBILITY_TIMEOUT = AndroidTvApp.getInstance().getResources().getInteger(R.integer.auto_hide_controls_ms);
    private final boolean voiceReminderLongToast = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.voice_assistant_long_reminder);
    /**
     * Upper bound on how many voice reminders each account gets; the running count lives in
     * default shared preferences.
     */
    private final int voiceReminderMaxCount = AndroidTvApp.getInstance().getResources().getInteger(R.integer.voice_assistant_max_reminder_count);

    /**
     * Promises passed through hope() are registered with this holder, which is built on a fragile
     * reference to the fragment; the holder is dropped in onDestroyView.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    private ManagerHolder managers;
    private PlayableListener listener;
    private FullscreenInfoView infoView;
    private ImageView notLiveTvIcon;
    private ImageView watermarkIcon;
    private View mRootView;

    /**
     * The play chain that is in flight. Each play() cancels and replaces it. It is cleared when it
     * settles, but only if no newer chain has replaced it. getLastRequestedPlayableUrl treats a
     * non-null value as "request pending".
     */
    private Promise<CommonInfo> mPlayPromise;
    /**
     * Second-stage details fetch started after a live channel request resolved to a program; the
     * next play() cancels it.
     */
    private Promise<CommonInfo> mPlaybackDetailsPromise;

    /**
     * While set, dispatchKeyEvent passes every key through unhandled until a key-up clears it;
     * onPause also clears it.
     */
    private boolean skipNextKeyEventHandling;
    /**
     * Set at the very start of play(), before any asynchronous step. The previous value decides
     * whether the listener must cancel the running playback, and updateLastPlayRequestedInfoFinal
     * compares against it.
     */
    private CommonInfo lastRequestedPlayable;
    private CommonInfo mLastChannel;  // valid, already requested channel
    /**
     * Channel of the most recent live, non-smart-highlight request. It is set both while the chain
     * runs and on arrival. getChannelToPlay prefers it over the first free channel in the lineup.
     */
    private TvChannel mLastReceivedTvChannel;
    private CommonInfo mCurrentPlayable;  // valid, already available
    /**
     * Mode of the content that arrived. It is null after an error or when the intent holds nothing
     * to play. Icon visibility and the channel-change confirmation rule read it.
     */
    private PlayMode mMode;
    /**
     * Set to the requested mode as soon as play() starts, then overwritten with the settled mode
     * on arrival; the lineup name and the "safe" replay check read it.
     */
    private PlayMode currentPlayMode;
    /**
     * True from the start of play() until its chain arrives or fails.
     */
    private boolean isRequestingPlay;

    /**
     * PRM result of the last successful play. A RECHECK_PARENTAL request that is not forced reuses
     * it instead of asking PRM again.
     */
    private PlayableResource mPlayableResource;

    /**
     * App whose offer is set up for the current content; it is cleared when the visibility handler
     * is reset.
     */
    private AppLibraryItem mAppItem;
    /**
     * Set when a prompt show came due while the overlay or another screen was in front; once the
     * overlay hides, the visibility handler starts again.
     */
    private boolean mPromptShowingInterrupted;
    /**
     * Marks a hide started by this fragment, so onPromptHide does not hide the view a second time;
     * onPromptHide clears it after each call.
     */
    private boolean mIsIntermediatePromptHidden;
    private ApplicationPromptView mPromptView;
    private ApplicationPromptVisibilityHandler mPromptVisibilityHandler;
    private Promise<TvProgram> epgAvailabilityPromise;

    private Stopwatch mPlayWatch;
    private String mPlayWatchPrefix;
    /**
     * Static, so the counter is shared by all instances and each request gets a distinct tag; for
     * example, the third request in LIVE mode is tagged PLAY_WATCH_3_LIVE.
     */
    static int playPromiseCount = 0;
    private boolean isInPictureInPictureMode;
    /**
     * Set by the second chain stage when it swaps a channel for its current program. On arrival,
     * details are then fetched for that program through processDelayedPlaybackDetails.
     */
    private boolean mDelayedPlaybackDetails = false;
    /**
     * Captured in onPause and used by onResume to recheck parental rules for live content;
     * willStopPlayback clears it.
     */
    private boolean mHasPlaybackOnLastPause = false;
    private boolean isChangeChannelConfirmationFragmentShown = false;
    /**
     * After a handled key-down, the matching key-up is swallowed so the player never sees half a
     * press.
     */
    private boolean mKeyEventDownHandled;
    /**
     * Marks that a long press on select started voice recognition, so the following key-up is not
     * treated as a select.
     */
    private boolean mKeyEventUsingLongPress;
    private PlayRequestData lastPlayRequestData;
    private CommonInfo mPrevPlayable;

    /**
     * Number of prompt shows since the last reset, compared against the prompt's maximum retries.
     */
    private int mCountPromptDisplays = 0;

    /**
     * Called from onPlaybackStart; the stopwatch is dropped after it stops.
     */
    private void stopPlayWatch() {
        if (mPlayWatch != null) {
            mPlayWatch.stop();
            mPlayWatch = null;
        }
    }

    /**
     * Request data from the last play() call; its final info may be replaced later through
     * setInfoFinal.
     */
    public PlayRequestData getLastPlayRequestData() {
        return lastPlayRequestData;
    }

    /**
     * Replays stored request data through the full play() with no initial video; a null argument
     * is ignored.
     */
    public void play(PlayRequestData playRequestData) {
        if (playRequestData != null) {
            play(playRequestData.getInfo(), null, playRequestData.getMode(), playRequestData.getPosition(),
                    playRequestData.getDirection(), playRequestData.isAllowRestricted(), playRequestData.getExtraStartPlaybackParams(), playRequestData.getPlaybackOrigin());
        }
    }

    /**
     * Starts a playback request and returns its promise, which is also kept in mPlayPromise. A
     * position of -2 means the start position is taken from the playable itself. When
     * allowRestricted is set, restricted content can pass the parental check. direction controls
     * zapping and parental rechecks.
     */
    public Promise<CommonInfo> play(final CommonInfo info, final CommonInfo initialVideo, PlayMode mode,
                                    final int position, final int direction, final boolean allowRestricted, ExtraStartPlaybackParams extraStartPlaybackParams, PlaybackOrigin playbackOrigin) {
        CommonInfo requestedInfo = info;

        // For LIVE mode, a TV asset object is replaced by its channel so the channel is what gets
        // played. If no channel can be derived, the original object is kept.
        if (mode == PlayMode.LIVE && isLiveTv(requestedInfo) && requestedInfo instanceof ItvTvAssetObject) {
            ItvLog.d(TAG, "------ play() changing info object for LIVE TV from=" + requestedInfo);
            requestedInfo = getChannel(requestedInfo);
            if (requestedInfo == null) {
                requestedInfo = info;
            }
            ItvLog.d(TAG, "------ play() - changing info object for LIVE TV to=" + requestedInfo);
        }

        // The local copy holds the previous request before the field is overwritten below; the
        // cancel decision further down needs this older value.
        final CommonInfo lastRequestedPlayable = this.lastRequestedPlayable;

        // This initialization is needed to be final
        final CommonInfo video = requestedInfo;
        // Computed once from the possibly swapped request. Both the chain stages and onArrival use
        // it, even after the chain has turned a channel into a program.
        final boolean isLiveTvNonSmartHighlight = isLiveTv(requestedInfo) && !(requestedInfo instanceof ItvSmartHighlightObject);


        this.lastRequestedPlayable = requestedInfo;
        currentPlayMode = mode;
        // Stores the swapped info, not the raw argument. initialVideo is not kept, so replaying
        // through play(PlayRequestData) starts with no initial video.
        lastPlayRequestData = new PlayRequestData(this.lastRequestedPlayable, mode, position, direction, allowRestricted, extraStartPlaybackParams, playbackOrigin);
        ItvFusionApp.getInstance().setSelectedMovie(requestedInfo);

        // Example: a RECHECK_PARENTAL replay is not from the user, so the running playback is not
        // cancelled up front and onVideoUpdated receives fromUser false.
        final boolean fromUser = direction != RECHECK_PARENTAL;  // stops playback on failure and shows error

        isRequestingPlay = true;

        final String playPromiseTag = "PLAY_WATCH_" + (++playPromiseCount) + "_" + mode;
        final long playPromiseStartTs = System.currentTimeMillis();

        // Any earlier chain and details fetch are unsubscribed and cancelled before the new chain
        // starts, so one play chain and one details fetch at most are tracked at a time.
        if (mPlayPromise != null) {
            mPlayPromise.unsubscribe(this);
            mPlayPromise.cancel();
            mPlayPromise = null;
        }

        if (mPlaybackDetailsPromise != null) {
            mPlaybackDetailsPromise.unsubscribe(this);
            mPlaybackDetailsPromise.cancel();
            mPlaybackDetailsPromise = null;
        }

        showAIScreen();

        final PlayableListener listener = this.listener;
        if (listener != null) {
            // The comparison is by reference: asking again for the very same object keeps the
            // current playback instead of cancelling it.
            if (fromUser && lastRequestedPlayable != video) {
                // early stop playback, call not required in non-playable states (for now)
                listener.cancelPlaybackRequest();
            }
            listener.onVideoUpdated(video, mode, fromUser);

            // Early update with no resource and the expedite flag, so the listener knows the
            // target before PRM answers. The real resource follows in onArrival.
            if (video != null) {
                listener.updatePlayable(video, null, mode, position,
                        new ExtraStartPlaybackParams().setNewPlaybackExpediteUpdate(true), null, playbackOrigin);
            }
        }

        // The watermark stays hidden until onArrival or the details arrival works out its
        // visibility again.
        watermarkIcon.setVisibility(View.GONE);
        mDelayedPlaybackDetails = false;

        // One-element arrays give the anonymous stages somewhere to write results that onArrival
        // reads, because captured locals must be effectively final. Stage five may change the
        // mode, and stages three and five may change the position.
        final PlayableResource[] newPlayableResource = new PlayableResource[1];
        final PlayMode[] newPlayMode = new PlayMode[1];
        newPlayMode[0] = mode;
        final int[] newPosition = new int[1];
        newPosition[0] = position;

        final CommonInfo[] secondaryInfo = new CommonInfo[1];

        // Five stages run in order through alsoPromise, each taking the previous stage's value.
        // Based on how onError is reached, a failure in any stage skips the rest. The whole chain
        // is held through hope().
        final Promise<CommonInfo> playPromise = hope(
                ItvSession.getInstance().home()
                .alsoPromise(new Functions.F1<Promise<CommonInfo>, ManagerHolder>() {

                    // Stage one stores the managers and, for live requests from the user, makes
                    // sure the lineup holds the channel. If the lineup that comes back is a
                    // different array, it replaces the activity's lineup. The video passes through
                    // unchanged.
                    @Override
                    public Promise<CommonInfo> apply(ManagerHolder managers) {
                        ItvLog.i(TAG, "play, also{1} Start");
                        FullScreenPlaybackInfo.this.managers = managers;
                        if (fromUser && isLiveTv(video)) {
                            final TvChannel channel = getChannel(video);
                            if (channel != null) {
                                final SingleActivity activity = (SingleActivity) getActivity();
                                ItvLog.i(TAG, "play, also{1} getChannelLineup");
                                final TvChannel[] lineup = activity.getChannelLineup();
                                ItvLog.i(TAG, "play, also{1} ensureChannelLineup");
                                return managers.epg.ensureChannelLineup(channel, lineup).then(resLineup -> {
                                    if (lineup != resLineup) {
                                        activity.setChannelLineup(resLineup);
                                    }
                                    ItvLog.i(TAG, "play, also{1} ensureChannelLineup END");
                                    return video;
                                });
                            }
                        }
                        return Promise.forValue(video);
                    }
                })
                .alsoPromise(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                    @Override
                    public Promise<CommonInfo> apply(CommonInfo video) {
                        ItvLog.i(TAG, "play, also{2} Start, video=" + video);

                        // The feature exception goes straight to onError, which returns without
                        // showing anything.
                        if (!managers.sessionData.hasPlayback()) {
                            return Promise.forError(new PlaybackFeatureMissingException());
                        }

                        // A request for the channel that is already current leaves the overlay
                        // data as it is at this point.
                        if (!isSameChannel(video)) {
                            updateProgramInfo(video, position, mode);
                        }

                        // Recorded before any check can fail, so a later channel up or down moves
                        // from the channel just asked for.
                        if (isLiveTvNonSmartHighlight) {
                            mLastReceivedTvChannel = TvChannel.getChannel(video);
                        }

                        // On a change of channel, a TvChannel request is resolved to the programme
                        // scheduled now; that programme is null if the EPG has not been collected.
                        // Any other live item is used as the programme directly.
                        if (isLiveTvNonSmartHighlight
                                && getChannel(video) != null
                                && !getChannel(video).equals(getChannel(mCurrentPlayable))) {
                            TvProgram program = null;
                            if (video instanceof TvChannel) {
                                try {
                                    ItvLog.i(TAG, "play, also{2} getCurrentScheduledProgram");
                                    program = managers.epg.getCurrentScheduledProgram((TvChannel) video);
                                    ItvLog.i(TAG, "play, also{2} getCurrentScheduledProgram END");
                                } catch (EpgDataManager.EpgNotCollectedException e){
                                    ItvLog.i(TAG, "play, also{2} getCurrentScheduledProgram EpgNotCollected");
                                }
                            } else {
                                program = (TvProgram) video;
                            }

                            // The new channel becomes current before playback starts, so the
                            // overlay and key zapping already act on it.
                            mCurrentPlayable = video;
                            showScheduleInfoIfPresented();

                            // Example: zapping to a channel in LIVE mode with a known programme
                            // sends that programme down the chain instead of the channel's
                            // details. The parental and purchase checks then run on the programme,
                            // and stage five plays its channel. Details for the programme follow
                            // after arrival.
                            if (program != null && (mode == PlayMode.LIVE || program instanceof Playable)) {
                                updateProgramInfo(program, position, mode);
                                mDelayedPlaybackDetails = true;

                                return Promise.forValue(program);
                            } else {
                                updateProgramInfo(video, position, mode);
                            }
                        }

                        // A smart highlight skips the details fetch and moves straight to the
                        // parental check.
                        if (video instanceof ItvSmartHighlightObject) {
                            return Promise.forValue(video);
                        }

                        Promise<CommonInfo> promise = managers.edge.createPlaybackDetailsPromise(video);
                        return promise;
                    }
                })
                // PRM PLAYBACK
                .alsoPromise(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                    @Override
                    public Promise<CommonInfo> apply(CommonInfo video) {
                        ItvLog.i(TAG, "play, also{3} Start - video=" + video);

                        // PRM calculates padin/padout based on position
                        // for != -2 for VOD we can assume that position is last played position and -2 would be assumed
                        if (position == -2 && video instanceof Playable && direction != RECHECK_PARENTAL) {
                            newPosition[0] = ((Playable) video).getPosition();
                        }

                        // Tells the listener again, now with the resolved item, which may be a
                        // programme where a channel was asked for. fromUser is false this time.
                        if (FullScreenPlaybackInfo.this.listener != null) {
                            FullScreenPlaybackInfo.this.listener.onVideoUpdated(video, mode, false);
                        }

                        return checkParental(video, direction, allowRestricted);
                    }
                })
                .alsoPromise(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                    @Override
                    public Promise<CommonInfo> apply(CommonInfo video) {
                        ItvLog.i(TAG, "play, also{4} Start");
                        // The activity intent's can_purchase_item flag, false by default, decides
                        // whether ensurePurchase may offer a purchase. A purchase that is still
                        // needed ends up in onError.
                        final boolean canPurchaseItem = getActivity().getIntent().getBooleanExtra("can_purchase_item", false);
                        return managers.edge.ensurePurchase(video, canPurchaseItem);
                    }
                })
                .alsoPromise(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                    @Override
                    public Promise<CommonInfo> apply(CommonInfo video) {
                        ItvLog.i(TAG, "play, also{5} Start");
                        // handle missing EDGE playback
                        if (newPlayMode[0] == PlayMode.RESTART_TV && !video.isTechnicallyPlayable()) {
                            newPlayMode[0] = PlayMode.LIVE;
                            return play(video, null, PlayMode.LIVE, 0, NEXT, false, null, null);
                        }

                        // Chooses what PRM plays. A smart highlight switches to CUTV on its
                        // programme's channel. A programme in LIVE plays its channel and, with
                        // secondary thumbnails on, is kept as secondary info. Anything else is
                        // cast to Playable.
                        final Playable playable;
                        if (video instanceof ItvSmartHighlightObject) {
                            newPlayMode[0] = PlayMode.CUTV;
                            playable = ((TvProgram) video).getChannel();
                        } else if (newPlayMode[0] == PlayMode.LIVE && video instanceof TvProgram) {
                            playable = ((TvProgram) video).getChannel();
                            if (mUseSecondaryThumbnails) {
                                secondaryInfo[0] = video;
                                ItvLog.d(TAG, " * SecondaryResourcePromise-mUseSecondaryThumbnails, playable: %s, secondaryInfo: %s", playable, video);
                            }
                        } else {
                            playable = (Playable) video;
                        }

                        final boolean forceCallPrmContentSource = extraStartPlaybackParams != null
                                && extraStartPlaybackParams.isForceCallPrmContentSource();

                        // Skip PRM for recheck parental control (position change)
                        if (direction == RECHECK_PARENTAL && !forceCallPrmContentSource) {
                            ItvLog.d(TAG, "play, skip PRM request");
                            // workaround - in  this case not skip 'vast' request with 'prm request skip' feature enabled
                            mPlayableResource.clearVastUrl();
                            newPlayableResource[0] = mPlayableResource;
                            return Promise.forValue(video);
                        }

                        PlayerType playerType = AndroidTvApp.getInstance().getPlayerType();
                        // The player type from the app is passed to PRM together with the chosen
                        // playable.
                        Promise<PlayableResource> promise = managers.prmManager.requestPlayback(playable, playerType);
                        ItvLog.i(TAG, "play, also{5} requestPlayback");
                        return promise.alsoPromise(new Functions.F1<Promise<CommonInfo>, PlayableResource>() {
                            @Override
                            public Promise<CommonInfo> apply(PlayableResource playableResource) {
                                ItvLog.i(TAG, "play, also{5} requestPlayback apply()");
                                // The start position is recalculated from the resource's pad-in
                                // and pad-out and the position asked for.
                                newPosition[0] = PadinPadoutHelper.getPlaybackStartPosition(video, playableResource, newPosition[0]);

                                if (video instanceof ItvSmartHighlightObject) {
                                    // For a smart highlight, usePRMForSHL decides between two
                                    // sources. With PRM, its resource keeps the highlight's own
                                    // URL with both pads set to zero. Otherwise the highlight's
                                    // default resource is used directly.
                                    boolean isEncrypted = ((ItvSmartHighlightObject) video).getDefaultPlayableResource().isEncrypted();
                                    boolean usePrm = SharedUtils.usePRMForSHL(isEncrypted, managers.prmManager, playerType);

                                    if (usePrm) {
                                        playableResource.setPlaybackUrl(((ItvSmartHighlightObject) video).getDefaultPlayableResource().getPlaybackUrl());
                                        ((PRMManager.PRMContentSource) playableResource).setPadin(0);
                                        ((PRMManager.PRMContentSource) playableResource).setPadout(0);
                                        newPlayableResource[0] = playableResource;
                                    } else {
                                        newPlayableResource[0] = ((ItvSmartHighlightObject) video).getDefaultPlayableResource();
                                    }
                                } else {
                                    newPlayableResource[0] = playableResource;
                                }
                                playWatch("[DONE] PRM Start");
                                return Promise.forValue(video);
                            }
                        });
                    }
                })
        );

        playPromise.setTag(playPromiseTag);

        mPlayPromise = playPromise;

        playPromise.subscribe(new Promise.UICallback<CommonInfo>(this) {

            // The field is cleared only if it still points at this chain, so a newer request's
            // promise is never dropped.
            private void onPlayPromiseReady() {
                if (mPlayPromise == playPromise) {
                    mPlayPromise = null;
                }

                playWatch("PROMISE_ARRIVED");
            }

            @Override
            protected void onArrival(CommonInfo video) {
                FullScreenPlaybackInfo.this.isRequestingPlay = false;
                onPlayPromiseReady();

                // For a recording, the analytics sub-object id comes from the original info
                // argument: its external id when isM11 is true, otherwise its analytics sub-object
                // id.
                if (video instanceof SingleRecording) {
                    if (ItvEdgeManager.isM11()) {
                        ((SingleRecording) video).setAnalyticsSubobjectId(info.getExternalId());
                    } else {
                        ((SingleRecording) video).setAnalyticsSubobjectId(info.getAnalyticsSubObjectId());
                    }
                }

                // Must run before mPrevPlayable is overwritten, because setLastChannel compares
                // the previous arrival with this one.
                setLastChannel(mPrevPlayable, video, newPlayMode[0]);
                mPrevPlayable = video;

                mCurrentPlayable = video;
                if (isLiveTvNonSmartHighlight) {
                    mLastReceivedTvChannel = TvChannel.getChannel(video);
                }

                // The settled mode comes from stage five, so it can differ from the mode asked for
                // (CUTV for a smart highlight, for example).
                mMode = newPlayMode[0];
                mPlayableResource = newPlayableResource[0];
                // ! PRM NOT AVAILABLE FOR CHANNEL ASSETS (a smart highlight, a part of its programme, stays CUTV)
                if (mMode == PlayMode.CUTV && isCurrentlyRunning(video) && !(video instanceof ItvSmartHighlightObject)) {
                    // Fallback to standard LIVE playback
                    mMode = PlayMode.LIVE;
                }
                // Example: a CUTV request for a programme that is running now becomes LIVE here,
                // and currentPlayMode follows it.
                currentPlayMode = mMode;

                ItvLog.i(TAG, "play, arrived, duration=" + (System.currentTimeMillis() - playPromiseStartTs));

                // For an app-protocol resource, the playback URL is handed to
                // TvUtils.startApplication. Playback stops with stop source 5, the video is
                // cleared, details are shown, and the method returns before the listener gets any
                // resource. This is skipped when the fragment is detached.
                if (mPlayableResource != null && mPlayableResource.getPlayableProtocol() == PlayableResource.Protocol.APP) {
                    final String fallbackUrl = mPlayableResource.getPlaybackUrl();
                    if (getActivity() != null) {
                        stopPlayback(false, new ExtraStopPlaybackParams().setPlaybackStopSource(5));
                        if (FullScreenPlaybackInfo.this.listener != null) {
                            FullScreenPlaybackInfo.this.listener.onVideoUpdated(null, mode, false);
                        }
                        SingleActivity.presentDetails(getActivity(), video, -1, true);
                        TvUtils.startApplication(getActivity(), fallbackUrl);
                        return;
                    }
                }

                // The overlay is refreshed with the item that arrived, the final position and the
                // settled mode.
                updateProgramInfo(video, newPosition[0], mMode);

                updateNotLiveTvIconVisibility();
                updateWatermarkVisibility();

                // Read before the listener call so the delayed details fetch can later set
                // autoplay on the intent if no playback began.
                boolean isAutoPlay = SingleActivity.isAutoPlay(getActivity().getIntent());
                if (FullScreenPlaybackInfo.this.listener != null) {

                    playWatch("Update Playable 1");
                    // The stored request is updated first so it names the arrived item. The
                    // listener then receives the real resource, the start position and a secondary
                    // resource promise.
                    updateLastPlayRequestedInfoFinal(video);
                    FullScreenPlaybackInfo.this.listener.updatePlayable(video, newPlayableResource[0], mMode, newPosition[0], extraStartPlaybackParams, getSecondaryResourcePromise(secondaryInfo[0]), playbackOrigin);
                }

                if (mDelayedPlaybackDetails) {
                    processDelayedPlaybackDetails(video, isAutoPlay, newPlayableResource[0], extraStartPlaybackParams, playbackOrigin);
                }
            }

            @Override
            protected void onError(Exception e) {
                isRequestingPlay = false;
                // Clearing the mode hides the not-live icon and turns off the channel-change
                // confirmation until a new request arrives.
                mMode = null;

                onPlayPromiseReady();

                if (e instanceof PlaybackFeatureMissingException) {
                	/*
                	 * ignore the exception since it's been handled
                	 * by its instance
                	 */
                    return;
                }

                // A generic message chosen by TvUtils is the fallback; the branches below refine
                // it or return without reporting anything.
                int errorCode = TvUtils.getErrorMessage(getActivity());
                if (e instanceof EdgeCommException) {
                    // PCA errors are handled inside the EDGE branch: status 502 maps to the PCA
                    // bridge server message, any other status to the generic issue message.
                    if (e instanceof PRMManager.PCAException) {
                        if (((PRMManager.PCAException) e).getErrorCode() == 502) {
                            errorCode = R.string.playback_msg_er_server_issue_pca_bridge;
                        } else {
                            errorCode = R.string.playback_msg_er_generic_issue;
                        }
                    } else {
                        EdgeCommException edgeException = ((EdgeCommException) e);
                        if (edgeException.getError() != null) {
                            final int errorStatus = edgeException.getError().getReturnCode();
                            if (errorStatus == 1304) // EC exceeds allowance
                            {
                                errorCode = R.string.vod_msg_er_allowance_exceeded;
                            }
                        }
                    }
                } else if (e instanceof ChannelMissingException) {
                    errorCode = R.string.channel_not_available_error;
                } else if (e instanceof NeedsPurchaseException) {
                    ItvLog.w(TAG, e.getMessage());

                    // 99991 is the code passed to the listener for TV items that need a purchase.
                    if (video instanceof TvChannel || video instanceof TvProgram) {
                        // Don't close the playback for TvProgram, TvChannel objects, in this case
                        // just show the corresponding message from ErrorCode
                        FullScreenPlaybackInfo.this.listener.stopPlaybackFullScrRemain(false);
                        FullScreenPlaybackInfo.this.listener.onError(99991, null);

                        // for TV we should show proper content on the right side
                        ((SingleActivity) getActivity()).showScheduleInfo();
                    } else {
                        // for items like recordings and VoDs we should show movie details page
                        stopPlayback(false);
                        SingleActivity.presentDetails(getActivity(), video, -1, true);
                    }

                    return;

                } else if (e instanceof ParentallyRestrictedException.ContentExpiredException) {
                    stopPlayback(true);
                    playChannel(video, null);
                    return;

                } else if (e instanceof ParentallyRestrictedException) {
                    // Zapping into a restricted channel keeps moving in the same direction from
                    // that channel. The first channel that was tried travels along as
                    // initialVideo, and the chain of requests stops once the restricted channel
                    // reached is that first one. Example: NEXT from 4 finds 5 restricted, so it
                    // tries the channel after 5 with initialVideo 5.
                    if ((direction == NEXT || direction == PREVIOUS) && video instanceof TvChannel && video != initialVideo) {
                        CommonInfo videoToTry = initialVideo != null ? initialVideo : video;
                        playChannel(video, videoToTry, direction, false, extraStartPlaybackParams, null);
                    } else {
                        stopPlayback(false);
                        // Outside zapping, playback stops. If the intent asks for autoplay and
                        // this item is not the first one tried, the default channel logic runs.
                        if (SingleActivity.isAutoPlay(getActivity().getIntent()) && video != initialVideo) {
                            autoplay();
                        }
                    }
                    return;
                } else if (e instanceof ParentallyRestrictedException.InfoException) {
                    // Reached when the activity is gone or reports the item as parentally locked;
                    // the listener gets error -1 with no text.
                    FullScreenPlaybackInfo.this.listener.onError(-1, null);
                    return;
                } else if (e instanceof PRMManager.ResourceException) {
                    // PRM resource errors map through getPRMErrorMessage and keep the generic
                    // fallback for unknown codes.
                    errorCode = getPRMErrorMessage(((PRMManager.ResourceException) e).getErrorCode(), errorCode);
                }
                if (FullScreenPlaybackInfo.this.listener != null) {
                    FullScreenPlaybackInfo.this.listener.onError(errorCode, ErrorStringHelper.getString(getContext(), errorCode));
                }
            }
        });

        return playPromise;
    }

    /**
     * Fetches details and then a PRM resource for the secondary item. Any failure turns into a
     * null value, and a null input resolves to null at once, so the listener's secondary promise
     * resolves with null instead of failing.
     */
    private Promise<PlayableResource> getSecondaryResourcePromise(CommonInfo secondaryInfo) {
        ItvLog.d(TAG, " * getSecondaryResourcePromise secondaryInfo: " + secondaryInfo);
        if (secondaryInfo != null) {
            return managers.edge.createPlaybackDetailsPromise(secondaryInfo)
                    .alsoPromise(new Functions.F1<Promise<PlayableResource>, CommonInfo>() {
                        @Override
                        public Promise<PlayableResource> apply(CommonInfo secondaryInfo) {
                            Playable secondaryPlayable = (Playable) secondaryInfo;
                            ItvLog.d(TAG, " * getSecondaryResourcePromise secondaryPlayable: " + secondaryPlayable);

                            PlayerType playerType = AndroidTvApp.getInstance().getPlayerType();
                            return managers.prmManager.requestPlayback(secondaryPlayable, playerType);
                        }
                    })
                    .catch_(e -> {
                        ItvLog.d(TAG, "getSecondaryResourcePromise EXCEPTION: " + e.getMessage());
                        return Promise.forValue(null);
                    });
        } else {
            ItvLog.d(TAG, " * getSecondaryResourcePromise secondaryInfo == NULL");
            return Promise.forValue(null);
        }
    }

    /**
     * Fetches details for the programme that arrived in place of its channel. The listener is
     * called again with the resource from the first pass, position -2 and no secondary resource.
     */
    private void processDelayedPlaybackDetails(CommonInfo video, boolean isAutoPlay, PlayableResource newPlayableResource, ExtraStartPlaybackParams extraStartPlaybackParams, PlaybackOrigin playbackOrigin) {
        mPlaybackDetailsPromise = managers.edge.createPlaybackDetailsPromise(video);

        mPlaybackDetailsPromise.subscribe(new Promise.UICallback<CommonInfo>(this) {

            // Captured when the callback is built, so a later fetch that replaced the field is
            // recognised as newer.
            private final Promise<CommonInfo> instance = mPlaybackDetailsPromise;

            // Runs on both success and failure. If this is still the current fetch, it clears the
            // field and, when autoplay was asked for but the activity has no playback, sets the
            // autoplay flag on the intent again.
            private void onPlaybackDetailsReady() {
                if (instance == mPlaybackDetailsPromise) {
                    mPlaybackDetailsPromise = null;
                    if (isAutoPlay && !((SingleActivity) getActivity()).hasPlayback()) {
                        SingleActivity.setAutoplay(getActivity().getIntent(), true);
                    }
                }
            }

            @Override
            protected void onArrival(CommonInfo playableWithUrl) {
                onPlaybackDetailsReady();

                // The detailed object replaces the programme as the current playable, so later
                // zapping and icon checks use it.
                mCurrentPlayable = playableWithUrl;

                if (listener != null) {
                    playWatch("Update Playable 2");
                    updateLastPlayRequestedInfoFinal(playableWithUrl);
                    listener.updatePlayable(playableWithUrl, newPlayableResource, mMode, -2, extraStartPlaybackParams, null, playbackOrigin);
                }

                if (isLiveTv(playableWithUrl)) {
                    updateProgramInfo(playableWithUrl, -2, mMode);
                }

                updateNotLiveTvIconVisibility();
                updateWatermarkVisibility();
            }

            @Override
            protected void onError(Exception e) {
                onPlaybackDetailsReady();
            }
        });
    }

    /**
     * The final info is written only while the stored request's info is the same object as
     * lastRequestedPlayable.
     */
    private void updateLastPlayRequestedInfoFinal(CommonInfo playableWithUrl) {
        if (lastPlayRequestData != null
                && lastPlayRequestData.getInfo() == lastRequestedPlayable) {
            lastPlayRequestData.setInfoFinal(playableWithUrl);
        }
    }

    /**
     * Example: channel 5 followed by channel 7 in LIVE makes 5 the last channel and saves 7.
     * Replaying 7 in LIVE changes nothing. A RESTART_TV on 7 stores 7 as both. Any non-channel
     * item or other mode clears the last channel.
     */
    private void setLastChannel(CommonInfo last, CommonInfo current, PlayMode newMode) {
        TvChannel previousChannel = getChannel(last);
        TvChannel currentChannel = getChannel(current);
        if (previousChannel != null && currentChannel != null && (newMode == PlayMode.LIVE || newMode == PlayMode.RESTART_TV)) {
            if (!previousChannel.equals(currentChannel) || newMode == PlayMode.RESTART_TV) {
                mLastChannel = previousChannel; // mark as possible last channel (shall pass full playability filter)
                saveLastPlayedChannel(currentChannel);
            }
        } else
            mLastChannel = null;
    }

    /**
     * Saves the channel number to user preferences, which autoplay reads back when the default
     * channel is set to the last played one.
     */
    private void saveLastPlayedChannel(TvChannel channel) {
        if (null != channel) {
            int channelNumber = channel.getChannelIntNumber();

            ItvLog.w(TAG, "saveLastPlayedChannel - " + channelNumber);
            ItvSession.getInstance().getUserPreferences().setLastPlayedChannel(channelNumber);
        }
    }

    /**
     * Returns the channel itself, the programme's channel, or null for anything else, including
     * null.
     */
    public static TvChannel getChannel(CommonInfo info) {
        TvChannel channel = null;
        if (info instanceof TvChannel) {
            channel = (TvChannel) info;
        } else if (info instanceof TvProgram) {
            channel = ((TvProgram) info).getChannel();
        }

        return channel;
    }

    /**
     * Compares channel ids; the result is false when either item gives no channel.
     */
    public static boolean isSameChannel(CommonInfo c1, CommonInfo c2) {
        TvChannel channel1 = getChannel(c1);
        TvChannel channel2 = getChannel(c2);

        boolean result = false;
        if (channel1 != null && channel2 != null) {
            result = channel1.getChannelId().equals(channel2.getChannelId());
        }

        return result;
    }

    /**
     * Every EpgProgram counts as live, and so does a channel of type LIVE, LIVE_LINK or PPV. Other
     * channel types, other items and null do not.
     */
    public static boolean isLiveTv(CommonInfo info) {
        boolean result = false;

        if (info instanceof EpgProgram)
            result = true;
        else {
            if (info instanceof TvChannel) {
                switch (((TvChannel) info).getChannelType()) {
                    case LIVE:
                    case LIVE_LINK:
                    case PPV:
                        result = true;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * By operator precedence, any TvChannel counts as running, while a programme counts only if it
     * reports itself as running now.
     */
    public static boolean isCurrentlyRunning(CommonInfo info) {
        return info instanceof TvProgram && ((TvProgram) info).isCurrentlyRunning() || info instanceof TvChannel;
    }

    private String getFormattedTimingValue(CommonInfo info) {
        String text = "";
        if (info instanceof TvProgram) {
            text = managers.sessionData.getInfoProvider().getFormattedTimingValue((TvProgram) info);
        }
        return text;
    }

    public boolean isCurrentPlayableVOD() {
        return mCurrentPlayable instanceof VodAsset;
    }

    public void setPlayableListener(PlayableListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The info view must exist before hideScheduleInfoIfPresented, which reads it through
        // setInfoVisible.
        mRootView = inflater.inflate(R.layout.channel_playback_info, container, false);
        infoView = mRootView.findViewById(R.id.fullscreen_info_view);

        notLiveTvIcon = mRootView.findViewById(R.id.not_live_tv_icon);
        watermarkIcon = mRootView.findViewById(R.id.watermark_icon);
        mPromptView = mRootView.findViewById(R.id.app_prompt);
        hideScheduleInfoIfPresented();

        // The icon's alpha comes from a float dimension resource instead of the layout.
        float notLiveIconAlpha = ResourcesCompat.getFloat(requireContext().getResources(), R.dimen.not_live_icon_alpha);
        notLiveTvIcon.setAlpha(notLiveIconAlpha);

        // Each overlay show or hide refreshes both icons and the app prompt. Hiding also clears
        // the zapping progress bar and time.
        infoView.setCallbacks(new FullscreenInfoView.Callbacks() {
            @Override
            public void onVisibilityChange(boolean visible) {
                updateNotLiveTvIconVisibility();
                updateWatermarkVisibility();
                if (!visible) {
                    hideZappingProgressBarAndTimeDuration();
                }
                onOverlayVisibilityChanged(visible);
            }
        });

        mPromptView.setOnPromptListener(this);

        return mRootView;
    }

    /**
     * The icon shows only for live content played in restart, NPLT or CUTV mode, and only while
     * the overlay, picture-in-picture, an ads player, a smart highlight and the AI companion are
     * all absent. Example: a channel programme in CUTV with the overlay hidden shows it, and the
     * same programme in LIVE hides it.
     */
    public void updateNotLiveTvIconVisibility() {

        SingleActivity activity = (SingleActivity) getActivity();

        boolean visible = true;
        if (infoView.isShowing()
                || mCurrentPlayable == null
                || !isLiveTv(mCurrentPlayable)
                || mMode == null
                || !isCatchupOrRestart(mMode)
                || isInPictureInPictureMode
                || activity == null
                || activity.getAdsPlayerController() != null
                || mCurrentPlayable instanceof ItvSmartHighlightObject
                || activity.isAiCompanionVisible())
            visible = false;

        notLiveTvIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hidden while the overlay shows, for VOD, and in picture-in-picture.
     */
    private void updateWatermarkVisibility() {
        boolean visible = true;
        if (infoView.isShowing()
                || isCurrentPlayableVOD()
                || isInPictureInPictureMode)
            visible = false;
        watermarkIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The parental broadcast receiver is registered here and unregistered in onStop, so it is
        // active only while the fragment is started.
        registerReceiver();
    }

    public void onResume() {
        super.onResume();
        // Nothing is resumed while the activity is restarting or about to restart.
        if (getActivity() instanceof SingleActivity && ((SingleActivity) getActivity()).isRestartingOrWillRestart()) {
            ItvLog.d(TAG, "onResume, Activity is finishing, return!");
            return;
        }
        // Live playback that was running at pause time is rechecked with a forced PRM call, so a
        // fresh resource is fetched instead of the stored one being reused.
        if (isLiveTv(mCurrentPlayable)
                && mMode == PlayMode.LIVE
                && mHasPlaybackOnLastPause) {
            recheckParental(mCurrentPlayable, false, new ExtraStartPlaybackParams().setForceCallPrmContentSource(true));
        }
        // Starts playback from the intent only if nothing is current or pending; otherwise it only
        // refreshes the app prompt.
        updatePlayable(false);
        mHasPlaybackOnLastPause = false;
    }

    public void onPause() {
        setSkipHandlingForKeyEvent(false);
        // Records whether the activity had playback, for onResume to decide on a recheck.
        mHasPlaybackOnLastPause = ((SingleActivity) getActivity()).hasPlayback();
        super.onPause();
    }

    public void onStop() {
        unregisterReceiver();
        super.onStop();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPIP) {
        super.onPictureInPictureModeChanged(inPIP);

        // Entering picture-in-picture hides the overlay, and the flag hides both icons until the
        // mode ends.
        isInPictureInPictureMode = inPIP;
        if (inPIP) {
            setInfoVisible(false);
        }

        updateNotLiveTvIconVisibility();
        updateWatermarkVisibility();

        if (infoView != null) {
            infoView.onPictureInPictureModeChanged(inPIP);
        }
    }

    public boolean isExpectingKeyUpEvent() {
        return mKeyEventDownHandled;
    }

    /**
     * Returns true when the key is consumed. Purchase in progress and a focused app prompt are
     * checked first. The key then goes through the skip flag, the key-up swallowing and the switch
     * below, and whatever is left goes to the listener.
     */
    public boolean dispatchKeyEvent(KeyEvent event, boolean playback_controls_visible) {
        int keyCode = event.getKeyCode();

        if (PpvUiMgr.getInstance().isPurchaseProcessInProgress()) {
            return false;
        }

        // The app offer, while it shows with the focus in it, takes the arrow keys and the centre key (its buttons).
        if (mPromptView.isVisible() && mPromptView.hasFocus() && isPromptKey(keyCode)) {
            return false;
        }

        boolean isKeyUp = event.getAction() == KeyEvent.ACTION_UP;

        boolean handled = false;

        // The switch runs only while no guidance container fragment is shown; otherwise the key
        // goes straight to the fallback below.
        if (GuidanceContainerFragment.getInstance(getFragmentManager()) == null) {
            if (skipNextKeyEventHandling) {
                // The skip ends on a key-up, so one whole press is passed through.
                if (isKeyUp) {
                    setSkipHandlingForKeyEvent(false);
                }
                return false;
            }

            // Swallows the key-up that belongs to a key-down handled earlier.
            if (isExpectingKeyUpEvent() && isKeyUp) {
                mKeyEventDownHandled = false;
                return true;
            }

            SingleActivity activity = (SingleActivity) getActivity();

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: {
                    // A long press on select starts voice recognition. Only the key-up below acts
                    // as a select, and not after a long press has already been used.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress()) {
                        if (startVoiceRecognition()) {
                            mKeyEventUsingLongPress = true;
                        }
                    }

                    if (!isKeyUp) {
                        break;
                    }

                    if (!mKeyEventUsingLongPress) {
                        // A select opens details when the selected item is a PPV event that still
                        // needs buying.
                        handled = handleSelectForPpv();
                    } else {
                        // stop handling if used long press for voice recognition
                        mKeyEventUsingLongPress = false;
                        handled = true;
                    }

                    break;
                }

                case KeyEvent.KEYCODE_CHANNEL_UP: {
                    // Channel keys do nothing while the AI companion is visible; the analytics
                    // action is set before zapping.
                    if (activity != null && !activity.isAiCompanionVisible()) {
                        AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.ARROW_UP);
                        handled = channelUpPlayNextChannel(mCurrentPlayable);
                    }

                    break;
                }

                case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                    if (activity != null && !activity.isAiCompanionVisible()) {
                        AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.ARROW_DOWN);
                        handled = channelDownPlayPrevChannel(mCurrentPlayable);
                    }

                    break;
                }

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Arrow up and down zap only while the playback controls are hidden and the
                    // content is not a smart highlight. The analytics action is set only when a
                    // zap or a confirmation dialog actually started.
                    if (!playback_controls_visible && !(mCurrentPlayable instanceof ItvSmartHighlightObject)) {
                        if (activity != null && !activity.isAiCompanionVisible()) {
                            if (playPrevChannel(mCurrentPlayable, PlaybackOrigin.ZAPPING)) {
                                AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.CHANNEL_DOWN);
                                handled = true;
                            }
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (!playback_controls_visible && !(mCurrentPlayable instanceof ItvSmartHighlightObject)) {
                        if (activity != null && !activity.isAiCompanionVisible()) {
                            if (playNextChannel(mCurrentPlayable, PlaybackOrigin.ZAPPING)) {
                                AnalyticsEventListenerImpl.setPlaybackInitiatorAction(AnalyticsEventListenerImpl.TuneInAction.CHANNEL_UP);
                                handled = true;
                            }
                        }
                    }
                    break;

                case KeyEvent.KEYCODE_BACK:
                    // Back closes the channel-change dialog first; otherwise, with the controls
                    // hidden, it hides a visible app prompt.
                    if (isChangeChannelConfirmationFragmentShown) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        isChangeChannelConfirmationFragmentShown = false;
                        focusAiOnChannelChangeCanceled();
                        handled = true;
                    } else if (!playback_controls_visible && mPromptView.isVisible()) {
                        hidePrompt(true);
                        handled = true;
                    }

                    break;

                // Last channel
                case KeyEvent.KEYCODE_LAST_CHANNEL:
                    SingleActivity singleActivity = (SingleActivity) getActivity();
                    PlaybackFragment playbackFragment = singleActivity.getPlaybackFragment();
                    // Ignored while binge content shows or a seek is running. A long press plays
                    // the last channel. A short press, on key-up, either shows recently watched
                    // channels or plays the last channel when the controls are hidden. With the
                    // controls visible it hides them if focus is on the first item, or moves focus
                    // there unless fast-forward or rewind is running.
                    if (!playbackFragment.isBingeVisible()
                        && !playbackFragment.isInSeek()) {
                        if (event.isLongPress()) {
                            playLastChannel();
                        } else if (isKeyUp && !TvUtils.isLongPress(event)) {
                            if (!playbackFragment.isControlsOverlayVisible()) {
                                if (playbackFragment.shouldShowRecentlyWatchedChannels()) {
                                    playbackFragment.showRecentlyWatched();
                                } else {
                                    playLastChannel();
                                }
                            } else {
                                if (singleActivity.isRecentlyChannelsFocusedOnFistItem()) {
                                    playbackFragment.hideControlsOverlay(true);
                                } else if (!playbackFragment.isInFastForwardRewind()) {
                                    singleActivity.tryRecentlyChannelsFocusFirstItem();
                                }
                            }
                        }
                        // Every event in this branch is consumed here, before the down and up
                        // tracking below.
                        return true;
                    }
                    break;

            }

        }

        // A handled key-down is recorded so its key-up is swallowed on the next call.
        if (handled) {
            if (!isKeyUp) {
                mKeyEventDownHandled = true;
            }
            return true;
        }

        // The channel change dialog, while open, takes the keys that are not handled here (not the player behind it).
        return !isChangeChannelConfirmationFragmentShown && listener != null && listener.dispatchKeyEvent(event);
    }

    /**
     * Arrow keys plus centre and enter are the keys a focused app prompt keeps for its buttons.
     */
    private static boolean isPromptKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
    }

    public void playLastChannel() {
        // Does nothing when no last channel was recorded by setLastChannel.
        if (null != mLastChannel) {
            playChannel(mLastChannel, PlaybackOrigin.TUNE_IN);
        }
    }


    public void willStopPlayback() {
        mHasPlaybackOnLastPause = false;
    }

    public void onDependantViewChanged(float position) {
        if (infoView != null) {
            infoView.onDependantViewChanged(position);
        }
    }

    public void onDependantViewWillChange(boolean opening) {
        if (infoView != null) {
            infoView.onDependantViewWillChange(opening);
        }
    }

    public void updatePlayable(boolean force) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Example: a resumed fragment with nothing current and no pending chain reads the intent.
        // A fragment already playing only refreshes the prompt, unless force is set.
        if (force || (mPlayPromise == null && mCurrentPlayable == null)) {

            final Intent intent = activity.getIntent();
            final CommonInfo myVideo = intent.getParcelableExtra("movie_play");
            final String stringMode = intent.getStringExtra("playback_mode");
            final int position = intent.getIntExtra("movie_position", 0);
            // The start position defaults to 0 and the mode falls back to the item's default mode.
            // Restricted content is allowed only when the intent is not marked as autoplay.
            final ExtraStartPlaybackParams extraStartPlaybackParams = intent.getParcelableExtra("extra_start_playback_params");

            final PlayMode mode = stringMode != null ? PlayMode.valueOf(stringMode) : null;
            final PlaybackOrigin playbackOrigin = PlaybackOrigin.fromString(intent.getStringExtra("playback_origin"));

            if (myVideo != null) {
                play(myVideo, null, mode != null ? mode : PlayMode.getDefault(myVideo), position, INITIAL, !SingleActivity.isAutoPlay(intent), extraStartPlaybackParams, playbackOrigin);
            } else {
                // With nothing in the intent, the playback state is cleared so icons and zapping
                // see no content.
                mCurrentPlayable = null;
                mMode = null;
                mPlayableResource = null;
            }
        } else {
            setPromptData(mCurrentPlayable);
        }
    }//updatePlayable

    /**
     * Resolves the managers and then chooses a channel. It stops if the intent already names
     * something to play, or if there is no default channel and no AI onboarding. Otherwise it
     * tries the configured number, then the last played number when the default is -2, then
     * getChannelToPlay. If no EPG manager is available, no channel is found.
     */
    public void autoplay() {
        hope(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder managers) {
                if(getActivity().getIntent() != null) {
                    CommonInfo play = getActivity().getIntent().getParcelableExtra("movie_play");
                    if(play != null) {
                        ItvLog.d(TAG, "Skip autoplay since playback has already started: " + play);
                        notifyAutoplayBlocked();
                        return;
                    }
                }
                FullScreenPlaybackInfo.this.managers = managers;

                boolean shouldShowAiOnboarding = false;
                if (FullScreenPlaybackInfo.this.managers.itvSession.getAiOnboardingManager() != null) {
                    shouldShowAiOnboarding = FullScreenPlaybackInfo.this.managers.itvSession.getAiOnboardingManager().shouldShowOnboarding();
                }
                ItvLog.d(TAG, "Autoplay shouldShowAiOnboarding=" + shouldShowAiOnboarding);

                if (!mHasDefaultChannel && !shouldShowAiOnboarding) {
                    ItvLog.d(TAG, "Autoplay is blocked because defaultChannel value is -1");
                    notifyAutoplayBlocked();
                    return;
                }
                TvChannel playbackChannel = null;
                if (managers.epg != null) {
                    playbackChannel = managers.epg.findChannelByNumber(DEFAULT_CHANNEL_NUMBER);
                    if (playbackChannel == null) {
                        if (mIsDefaultChannelLastUsed) {
                            playbackChannel = managers.epg.findChannelByNumber(ItvSession.getInstance().getUserPreferences().getLastPlayedChannel());
                        }
                        if (playbackChannel == null) {
                            playbackChannel = getChannelToPlay();
                        }
                    }
                }

                if (playbackChannel == null) {
                    ItvLog.d(TAG, "Autoplay didn't find channel to play");
                    notifyAutoplayBlocked();
                    return;
                }

                ItvLog.d(TAG, "Start autoplay() of first non-restricted channel.");
                // Uses NEXT with restricted content not allowed, so a restricted start channel
                // goes through onError's zapping path to the next one.
                play(playbackChannel, null, PlayMode.LIVE, 0, NEXT, false, null, PlaybackOrigin.AUTO);
            }

            @Override
            protected void onError(Exception e) {
                // Any failure to get the managers is reported to the activity as a blocked
                // autoplay.
                notifyAutoplayBlocked();
            }
        });
    }

    /**
     * Only a SingleActivity host is told.
     */
    private void notifyAutoplayBlocked() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SingleActivity) {
            ((SingleActivity) activity).onAutoplayBlocked();
        }
    }

    public void setSkipHandlingForKeyEvent(boolean skip) {
        skipNextKeyEventHandling = skip;
    }

    /**
     * Prefers the channel of the last live request and falls back to the lineup.
     */
    private TvChannel getChannelToPlay() {
        return mLastReceivedTvChannel == null ? getFistAvailableChannel() : mLastReceivedTvChannel;
    }

    /**
     * Returns the first channel in lineup order that is not restricted and is technically
     * playable, or null without an activity or a lineup.
     */
    private TvChannel getFistAvailableChannel() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            TvChannel[] channels = ((SingleActivity) activity).getChannelLineup();
            if (channels != null && channels.length > 0) {
                for (TvChannel v : channels) {
                    if (!v.isRestricted() && v.isTechnicallyPlayable()) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike autoplay, the last played channel is tried only for the -2 setting, and
     * getChannelToPlay only for other settings. The return value says the lookup started, not that
     * a channel was found; failures are ignored.
     */
    public boolean playDefaultChannelLastPlayedOrFirstAvailable(final ExtraStartPlaybackParams extraStartPlaybackParams) {
        if (!mHasDefaultChannel) {
            return false;
        }

        hope(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder managers) {
                FullScreenPlaybackInfo.this.managers = managers;
                TvChannel playbackChannel = null;
                if (FullScreenPlaybackInfo.this.managers != null && FullScreenPlaybackInfo.this.managers.epg != null) {
                    playbackChannel = FullScreenPlaybackInfo.this.managers.epg.findChannelByNumber(DEFAULT_CHANNEL_NUMBER);
                    if (playbackChannel == null) {
                        if (mIsDefaultChannelLastUsed) {
                            playbackChannel = FullScreenPlaybackInfo.this.managers.epg.findChannelByNumber(ItvSession.getInstance().getUserPreferences().getLastPlayedChannel());
                        } else {
                            playbackChannel = getChannelToPlay();
                        }
                    }
                }

                if (playbackChannel != null) {
                    FullScreenPlaybackInfo.this.play(playbackChannel, null, PlayMode.LIVE, 0, NEXT, false, extraStartPlaybackParams, null);
                }
            }

            @Override
            protected void onError(Exception e) {

            }
        });
        return true;
    }

    public boolean playLastChannelOrFirstAvailable() {
        TvChannel playbackChannel = getChannelToPlay();
        if (playbackChannel != null) {
            ItvLog.d(TAG, "playLastChannelOrFirstAvailable, channelToPlay: %s", playbackChannel);
            // Plays in LIVE with NEXT and no origin; false means no channel could be found.
            play(playbackChannel, null, PlayMode.LIVE, 0, NEXT, false, null, null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only acts while attached. It skips the replay when the last request already names the same
     * channel in LIVE. Example: channel 7 asked for in CUTV with channel 7 to play gives a LIVE
     * replay, while the same pair in LIVE returns false.
     */
    public boolean playLastChannelOrFirstAvailableSafe() {
        if (isAdded()) {
            TvChannel playbackChannel = getChannelToPlay();
            TvChannel lastRequestedChannel = TvChannel.getChannel(lastRequestedPlayable);
            ItvLog.i(TAG, "playLastChannelOrFirstAvailableSafe(), lastRequestedPlayable=" + lastRequestedPlayable + ", channelToPlay=" + playbackChannel);

            if (!Objects.equals(lastRequestedChannel, playbackChannel) || currentPlayMode != PlayMode.LIVE) {
                if (playbackChannel != null) {
                    ItvLog.d(TAG, "playLastChannelOrFirstAvailableSafe, channelToPlay: %s", playbackChannel);
                    play(playbackChannel, null, PlayMode.LIVE, 0, NEXT, false, null, null);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Live content, or having no channel to go to, zaps onward from getChannelToPlay rather than
     * from the given item. VOD, recordings and smart highlights go back to that channel in LIVE
     * instead.
     */
    private boolean channelUpPlayNextChannel(CommonInfo video) {
        TvChannel playbackChannel = getChannelToPlay();
        if (!(video instanceof ItvSmartHighlightObject) && (isLiveTv(video) || playbackChannel == null)) {
            return playNextChannel(playbackChannel, PlaybackOrigin.ZAPPING);
        } else {
            play(playbackChannel, null, PlayMode.LIVE, 0, NEXT, false, null, PlaybackOrigin.ZAPPING);
            return true;
        }
    }

    /**
     * Same choice as channel up, moving to the previous channel or going back to the channel in
     * LIVE with PREVIOUS.
     */
    public boolean channelDownPlayPrevChannel(CommonInfo video) {
        TvChannel playbackChannel = getChannelToPlay();
        if (!(video instanceof ItvSmartHighlightObject) && (isLiveTv(video) || playbackChannel == null)) {
            return playPrevChannel(playbackChannel, PlaybackOrigin.ZAPPING);
        } else {
            play(playbackChannel, null, PlayMode.LIVE, 0, PREVIOUS, false, null, null);
            return true;
        }
    }

    public boolean playNextChannel(CommonInfo video, PlaybackOrigin playbackOrigin) {
        // Outside LIVE mode (restart, for example), a confirmation dialog is shown first, except
        // for VOD assets and recordings. The result is false if the dialog is already open.
        if (isChannelChangeConditionMet(video)) {
            return showChannelUpDownConfirmationFragment(NEXT);
        } else {
            return playChannel(video, null, NEXT, true, null, playbackOrigin);
        }
    }

    public boolean playPrevChannel(CommonInfo video, PlaybackOrigin playbackOrigin) {
        if (isChannelChangeConditionMet(video)) {
            return showChannelUpDownConfirmationFragment(PREVIOUS);
        } else {
            return playChannel(video, null, PREVIOUS, true, null, playbackOrigin);
        }
    }

    private boolean isCatchupOrRestart(PlayMode mode) {
        return mode == PlayMode.RESTART_TV || mode == PlayMode.NPLT || mode == PlayMode.CUTV;
    }

    /**
     * Plays the channel of the given item as it is, with INITIAL and restricted content allowed.
     */
    public void playChannel(CommonInfo video, PlaybackOrigin playbackOrigin) {
        playChannel(video, null, INITIAL, true, null, playbackOrigin);
    }

    private static String getDirectionName(@Direction int direction) {
        switch (direction) {
            case INITIAL:
                return "INITIAL";
            case NEXT:
                return "NEXT";
            case PREVIOUS:
                return "PREVIOUS";
            case RECHECK_PARENTAL:
                return "RECHECK_PARENTAL";
        }
        return "UNKONWN";
    }

    private boolean playChannel(CommonInfo video, @Nullable CommonInfo videoToTry, @Direction int direction, boolean doPlay, ExtraStartPlaybackParams extraStartPlaybackParams, PlaybackOrigin playbackOrigin) {
        // Needs managers, an EPG manager and an activity; without them nothing plays and the
        // result is false.
        if (managers == null || managers.epg == null || getActivity() == null) {
            ItvLog.d(TAG, "playChannel: Managers are null or epg manager is null!");
            return false;
        }

        // Live items are reduced to their channel; any other item makes the method return false.
        CommonInfo vid = video;
        if (isLiveTv(vid)) {
            vid = getChannel(vid);
        }
        TvChannel channel = null;
        if (vid instanceof TvChannel) {
            final boolean isSmartHighlight = video instanceof ItvSmartHighlightObject;

            if (direction == NEXT || direction == PREVIOUS) {
                SingleActivity activity = (SingleActivity) getActivity();
                TvChannel[] lineup = activity.getChannelLineup();

                // The lineup position picks the next or previous playable channel through
                // EpgDataManager.
                int current_pos = EpgDataManager.findChannel((TvChannel) vid, lineup);

                if (current_pos != -1) {
                    if (direction == NEXT) {
                        channel = EpgDataManager.getNextPlayableChannel(lineup, current_pos, true);
                    } else { //  fetch the next available
                        channel = EpgDataManager.getPrevPlayableChannel(lineup, current_pos, true);
                    }
                } else { // fall back solution
                    if (lineup != null && lineup.length > 0) {
                        // Example: with ten channels and the current one missing from the lineup,
                        // NEXT plays lineup[0] and PREVIOUS plays lineup[9].
                        channel = (direction == NEXT ? lineup[0] : lineup[lineup.length - 1]);
                    }
                }
            } else {
                channel = (TvChannel) vid;
            }

            if (channel != null) {
                // A smart highlight is played as itself in CUTV once a channel is found;
                // everything else plays the channel in LIVE at position 0. doPlay becomes
                // allowRestricted.
                play(isSmartHighlight ? video : channel, videoToTry,
                        isSmartHighlight ? PlayMode.CUTV : PlayMode.LIVE,
                        0, direction, doPlay, extraStartPlaybackParams, playbackOrigin);
                return true;
            }
        }
        return false;
    }

    private void stopPlayback(boolean showFullScreen) {
        stopPlayback(showFullScreen, null);
    }

    /**
     * Stop requests go to the listener and are dropped when none is set.
     */
    private void stopPlayback(boolean showFullScreen, ExtraStopPlaybackParams extraStopPlaybackParams) {
        if (listener != null) {
            listener.stopPlayback(showFullScreen, extraStopPlaybackParams);
        }
    }

    /**
     * Callbacks to the player side: updatePlayable delivers the item, resource, mode, start
     * position and optional secondary resource; the others report errors, stops, overlay changes
     * and player state.
     */
    public interface PlayableListener {
        void updatePlayable(CommonInfo video, PlayableResource playableResource, PlayMode mode, int position, ExtraStartPlaybackParams extraStartPlaybackParams, Promise<PlayableResource> secondaryResource, PlaybackOrigin playbackOrigin);
        void onVideoUpdated(CommonInfo video, PlayMode mode, boolean fromUser);
        void onError(int error, CharSequence errorDescription);
        void stopPlayback(boolean showFullScreen, ExtraStopPlaybackParams extraStopPlaybackParams);
        void stopPlaybackFullScrRemain(boolean showFullScreen); // workaround for Purchase errors
        void onFullscreenInfoVisibilityChanged(boolean visible);
        void cancelPlaybackRequest();
        int getCurrentPosition();
        boolean dispatchKeyEvent(KeyEvent event);
        boolean isPlaybackStarted();
        boolean isAiOnboardingInProgress();
        boolean isDisplayingPlaybackControls();
    }

    /**
     * Stops the visibility handler and forgets the app item. The counter starts again at zero, so
     * each new content gets the full number of prompt shows.
     */
    private void resetPromptData() {
        mPromptShowingInterrupted = false;
        mIsIntermediatePromptHidden = false;

        if (mPromptView.isVisible()) {
            hidePrompt(false);
        }

        if (mPromptVisibilityHandler != null) {
            mPromptVisibilityHandler.stop();
            mPromptVisibilityHandler = null;
            mAppItem = null;
        }

        mCountPromptDisplays = 0;
    }

    /**
     * Looks up which app to offer for the content, using the channel and content ids of a
     * programme or the content id of a VOD asset. The managers are fetched first if they are not
     * known yet.
     */
    private void setPromptData(final CommonInfo myVideo) {
        resetPromptData();

        Promise<List<CommonInfo>> promise = managers != null ? managers.sessionData.getAppListPromise() :
                hope(ItvSession.getInstance().home().alsoPromise(home -> {
                    managers = home;
                    return managers.sessionData.getAppListPromise();
                }));

        promise.subscribe(new Promise.AbstractCallback<List<CommonInfo>>() {
            @Override
            protected void onArrival(List<CommonInfo> appLibrary) {

                String channelId = null;
                String contentId = null;
                String assetId = null;
                boolean liveLink = false;

                if (myVideo instanceof TvProgram) {
                    TvProgram program = (TvProgram) myVideo;
                    channelId = String.valueOf(program.getChannelId());
                    contentId = String.valueOf(((TvProgram) myVideo).getContentId());
                    liveLink = program.getChannelType() == TvChannelUnit.ChannelType.LIVE_LINK;
                } else if (myVideo instanceof ItvVodAssetObject) {
                    assetId = String.valueOf(((ItvVodAssetObject) myVideo).getContentId());
                }

                Pair<AppLibraryItem, AppLibraryItem.AppEvents> data = AppLibraryItem.needLaunch(AppLibraryItem.AppEvents.Source.FullScreen, appLibrary, channelId, contentId, assetId);

                // The same app as the one already set up is left alone.
                if (data != null && mAppItem != null &&
                        data.first != null && mAppItem.getId().equals(data.first.getId())) {
                    // Don't do anything if app id is the same as previously viewed
                } else {
                    // No app or no event hides a visible prompt.
                    if (data == null || data.second == null) {// User de-authorized/disabled 3rd part application show. Hide the thirdPartyButton
                        if (mPromptView.isVisible()) {
                            hidePrompt(false);
                        }

                    } else if (liveLink) {
                        mAppItem = data.first;
                        AppLibraryItem.AppEvents appEvent = data.second;

                        mPromptView.setData(getActivity(), myVideo, data);

                        if (mAppItem != null) {
                            AppLibraryItem.PromptData promptData = mAppItem.getPrompt();
                            mPromptVisibilityHandler = new ApplicationPromptVisibilityHandler(
                                    promptData.getOfferDelay(), promptData.getRetryTimeout(), promptData.getNotificationTimeout());
                            mPromptVisibilityHandler.setPromptActionListener(FullScreenPlaybackInfo.this);
                            if (!appEvent.isAutoLaunch()) {
                                mPromptVisibilityHandler.start(true);
                            }
                        }

                    }

                }
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "Error: setHasThirdPartyAppBtn failed");
            }
        });
    }

    /**
     * Showing the overlay hides the prompt. Hiding it restarts the handler if a show was
     * interrupted meanwhile.
     */
    public void onOverlayVisibilityChanged(boolean visible) {
        if (mPromptVisibilityHandler != null) {
            if (visible) {
                if (mPromptView.isVisible()) {
                    hidePrompt(true);
                }
            } else {
                if (mPromptShowingInterrupted) {
                    mPromptVisibilityHandler.start(false);
                    mPromptShowingInterrupted = false;
                }
            }
        }
    }

    @Override
    public void onPromptShow(boolean fromUserAction) {


        final SingleActivity activity = (SingleActivity) getActivity();
        final boolean overlayVisible = listener.isDisplayingPlaybackControls() || infoView.isShowing();
        final boolean containerVisible = mCurrentPlayable != null && activity != null && activity.isPlaybackToFront();

        AppLibraryItem.PromptData promptData = mAppItem.getPrompt();

        // Example: an offered time of 60 with 45 left until the end blocks the show, and a maximum
        // of 3 retries with 3 shows done blocks it too. Either case stops the handler.
        final boolean displayAllowed = (promptData.getOfferedTime() <= getRemainingTimeToProgramEnd());
        final boolean displaysLeft = mCountPromptDisplays < promptData.getMaxRetries();

        boolean shouldShowPrompt = !mPromptView.isVisible() && displayAllowed && displaysLeft && !mPromptVisibilityHandler.isLocked();

        // Shows the prompt only while the playback container is in front and no overlay is up.
        // Otherwise it notes an interrupted show and stops the handler.
        if (containerVisible && !overlayVisible) {
            if (shouldShowPrompt) {
                mPromptView.show(true);
                mCountPromptDisplays++;
            }
            if (!displayAllowed || !displaysLeft) {
                mPromptVisibilityHandler.stop();
            }

        } else {
            //user has other priorities, we are intervenience.
            if (shouldShowPrompt) {
                mPromptShowingInterrupted = true;
            }
            mPromptVisibilityHandler.stop();
        }
    }

    public void hideZappingProgressBarAndTimeDuration() {
        infoView.hideZappingProgressBarAndTimeDuration();
    }

    @Override
    public void onPromptHide(boolean isAutohide) {
        // A hide that came from the view itself, rather than from hidePrompt, still needs the view
        // hidden. Either way the handler starts over for the next show.
        if (!mIsIntermediatePromptHidden) {
            mPromptView.hide(true);
        }
        mIsIntermediatePromptHidden = false;

        if (mPromptVisibilityHandler != null) {
            mPromptVisibilityHandler.stop();
            mPromptVisibilityHandler.start(true);
        }
    }

    /**
     * The flag tells onPromptHide that the view is already hidden.
     */
    private void hidePrompt(boolean animate) {
        mPromptView.hide(animate);
        mIsIntermediatePromptHidden = true;
    }

    @Override
    public void onPromptUnlock() {
        if (mPromptVisibilityHandler != null) {
            mPromptVisibilityHandler.start(true);
        }
    }

    @Override
    public void onPromptLock() {
        if (mPromptVisibilityHandler != null && mAppItem != null) {
            AppLibraryItem.PromptData promptData = mAppItem.getPrompt();
            // Locks the handler for the prompt's unlock timeout; onPromptUnlock starts it again.
            mPromptVisibilityHandler.lock(promptData.getUnlockTimeout());
        }
    }

    @Override
    public void onPromptButtonClick() {
        // A button click ends the offer for this content.
        resetPromptData();
    }

    /**
     * For a recording, its own position is measured against the duration with pads. For a
     * programme, the player's current position is measured against its duration. Any other content
     * gives 0. Example: duration 3600 and position 4000 clamp to 0.
     */
    private int getRemainingTimeToProgramEnd() {
        int position = 0;
        int duration = 0;


        if (mCurrentPlayable instanceof TvRecording) {
            position = ((TvRecording) mCurrentPlayable).getPosition();
            duration = ((TvRecording) mCurrentPlayable).getDurationWithPads();
        } else if (mCurrentPlayable instanceof TvProgram) {
            position = listener.getCurrentPosition();
            duration = ((TvProgram) mCurrentPlayable).getDuration();
        }

        ItvLog.d(TAG, "position = " + position + "  duration = " + duration);


        return Math.max(duration - position, 0);

    }


    /**
     * Runs several times per request. It refreshes AI content when shown, the overlay data, the
     * app prompt and the PPV programme lookup.
     */
    private void updateProgramInfo(CommonInfo video, int position, PlayMode mode) {
        ItvLog.d(TAG, "updateProgramInfo()");
        SingleActivity activity = (SingleActivity) getActivity();

        if (activity != null && activity.isAiCompanionVisible()) {
            activity.updateAiContent(video, true, mode);
        }

        infoView.setData(video, getCurrentChannelLineupDisplayName(), managers, isControlsOverlayVisible());
        setPromptData(video);
        checkEpgScheduleAvailability(video);
    }

    public String getCurrentChannelLineupDisplayName() {
        // In CUTV mode no lineup name is passed to the overlay.
        boolean needSkipForAi = (currentPlayMode == PlayMode.CUTV); // no lineup name in CUTV (smart highlight) mode
        return managers != null && managers.epg != null && !needSkipForAi ? managers.epg.getCurrentLineupName() : null;
    }

    /**
     * Only PPV channels are checked. If the current programme is unknown, or the EPG is not
     * collected, the current programme is requested and the callback below fills the overlay when
     * it arrives.
     */
    public void checkEpgScheduleAvailability(@Nullable CommonInfo video) {
        if (video != null && video instanceof TvChannel) {
            final TvChannelUnit.ChannelType type = ((TvChannel) video).getChannelType();
            if (TvChannelUnit.ChannelType.PPV == type) {

                final EpgDataManager epg = ItvSession.getInstance().getEpg();
                TvProgram program = null;
                if (null != epg) {
                    try {
                        TvProgram current = epg.getCurrentScheduledProgram((TvChannel) video);

                        if (null != current) {
                            program = current;
                        }

                    } catch (EpgDataManager.EpgNotCollectedException e) {
                    }
                }

                if (null == program && null != epg) {

                    epgAvailabilityPromise = epg.promiseCurrentProgram((TvChannel) video);
                    epgAvailabilityPromise.subscribe(epgAvailabilityCb);
                }
            }
        }
    }

    /**
     * Applies the programme only if the selected item is still live and on the same channel id, so
     * a late result for an old channel is dropped.
     */
    final Promise.Callback<TvProgram> epgAvailabilityCb = new Promise.AbstractCallback<TvProgram>() {
        @Override
        protected void onArrival(TvProgram value) {
            final CommonInfo video = ItvFusionApp.getInstance().getSelectedMovie();

            if (null != value && null != video && isLiveTv(video)) {
                String pId = value.getChannelId();
                String chId = getChannel(video).getChannelId();

                if (managers != null && null != infoView && pId.equals(chId)) {
                    infoView.setData(value, getCurrentChannelLineupDisplayName(), managers, isControlsOverlayVisible());
                }
            }
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.d(TAG, "Failed to collect EPG program information !!");
        }
    };

    /**
     * Tells the PPV UI that playback started, lets the overlay hide with dependant views, and
     * schedules the auto-hide.
     */
    public void onPlaybackStart() {

        if (mCurrentPlayable != null) {
            ItvLog.w(TAG, "onPlaybackStart, mCurrentPlayable != null");
            PpvUiMgr.getInstance().onPlaybackStarted(mCurrentPlayable);
        }

        infoView.setHideWithDependantView(true);

        delayedHideScheduledInfo();

        stopPlayWatch();
    }

    private void delayedHideScheduledInfo() {
        // Removing any pending hide first keeps one scheduled hide at most.
        mRootView.removeCallbacks(mHideWholeView);
        mRootView.postDelayed(mHideWholeView, VISIBILITY_TIMEOUT);
    }

    // auto-hide ui workaround
    private Runnable mHideWholeView = new Runnable() {
        public void run() {
            if (listener == null || (!listener.isDisplayingPlaybackControls() && listener.isPlaybackStarted())) {
                setInfoVisible(false);
            }
        }
    };

    /**
     * Hides only once playback has started; the result says whether the state changed.
     */
    public boolean hideScheduleInfoIfPresented() {
        if (listener != null && listener.isPlaybackStarted()) {
            return setInfoVisible(false);
        }
        return false;
    }

    public boolean showScheduleInfoIfPresented() {
        return showScheduleInfoIfPresented(-1);
    }

    public void forceHideScheduleInfoIfPresented() {
        setInfoVisible(false);
    }

    public boolean showScheduleInfoIfPresented(int timeoutMs) {
        final SingleActivity activity = (SingleActivity) getActivity();
        // By precedence, a playing ad blocks showing even without an activity.
        if (activity != null && activity.isAiCompanionVisible() || AdsHelper.isPlaying()) {
            return false;
        }

        infoView.setHideWithDependantView(listener != null && listener.isPlaybackStarted());
        return setInfoVisible(true, timeoutMs);
    }


    public boolean setInfoVisible(boolean visible) {
        return setInfoVisible(visible, -1);
    }

    /**
     * Info is shown only outside picture-in-picture, without autoplay in the intent, and with
     * playback in front.
     */
    public boolean shouldShowInfo() {
        return !TvUtils.isInPictureInPicture(getActivity())
                && !SingleActivity.isAutoPlay(getActivity().getIntent())
                && ((SingleActivity) getActivity()).isPlaybackToFront();
    }

    /**
     * A show request that shouldShowInfo rejects becomes a hide. Each show reschedules the
     * auto-hide, even when the overlay is already up. The overlay starts fully expanded while the
     * controls are visible. The listener hears only about real changes.
     */
    private boolean setInfoVisible(boolean visible, int timeoutMs) {
        boolean result = false;
        mRootView.removeCallbacks(mHideWholeView);
        final boolean shouldShowInfo = shouldShowInfo();
        if (visible && !shouldShowInfo) {
            visible = false;
        }
        final boolean wasShowing = infoView.isShowing();
        if (visible) {
            mRootView.postDelayed(mHideWholeView, VISIBILITY_TIMEOUT);
            if (!wasShowing) {
                infoView.showWithFraction(true, (listener != null && listener.isDisplayingPlaybackControls()) ? 1f : 0f);
                result = true;
            }
        } else {
            if (wasShowing) {
                infoView.hide(true);
                result = true;
            }
        }

        if (result && listener != null) {
            listener.onFullscreenInfoVisibilityChanged(visible);
        }

        return result;
    }

    private Promise<CommonInfo> checkParental(final CommonInfo video, final int direction, final boolean allowRestricted) {
        ItvLog.d(TAG, "checkParental(), allowRestricted: " + allowRestricted);

        Promise<CommonInfo> result;
        // Null content or restricted content that is not allowed fails with the general parental
        // exception. A RECHECK_PARENTAL request for allowed restricted content fails as expired. A
        // missing activity or a lock reported by the activity fails as info. Anything else passes.
        if (video != null && (allowRestricted || !video.isRestricted())) {

            if (direction == RECHECK_PARENTAL && video.isRestricted()) {
                result = Promise.forError(new ParentallyRestrictedException.ContentExpiredException());
            }
            else if (getActivity() == null || ((SingleActivity) getActivity()).isParentallyLocked(video)) {
                result = Promise.forError(new ParentallyRestrictedException.InfoException());
            } else {
                result = Promise.forValue(video);
            }
        } else {
            result = Promise.forError(new ParentallyRestrictedException(null));
        }
        return result;
    }

    public boolean isChannelPlayback() {
        return isLiveTv(mCurrentPlayable);
    }

    public boolean isRequestingPlay() {
        return isRequestingPlay;
    }

    public void onDestroyView() {
        mRootView.removeCallbacks(mHideWholeView);

        if (mPromptVisibilityHandler != null) {
            mPromptVisibilityHandler.stop();
        }

        // Dropping the holder after the hide callbacks and handler stop ends the hold on the
        // promises taken through hope().
        hopes.drop();
        super.onDestroyView();
    }

    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE");
        // Not exported, so only broadcasts sent from within the app reach the receiver.
        ContextCompat.registerReceiver(getActivity(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        getActivity().unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                // A missing extra counts as locked. Unlocking triggers nothing here.
                boolean locked = intent.getBooleanExtra("PARENTAL_LOCKED", true);

                if (locked && ItvSession.getInstance().getParental() != null) {
                    // Rechecks when the lock was set by hand, or when playback is not in front. If
                    // nothing is playing, autoplay is set first so a stopped playback falls back
                    // to a live channel.
                    boolean doRecheck = !ItvSession.getInstance().getParental().isLockedAutomatically() ||
                            !((SingleActivity) getActivity()).isPlaybackToFront();

                    if (doRecheck) {
                        // switch to autoplay LIVE channel after stop playback due to content restriction
                        if (!((SingleActivity) getActivity()).hasPlayback()) {
                            SingleActivity.setAutoplay(getActivity().getIntent(), true);
                        }

                        recheckParental(mCurrentPlayable, false);
                    }
                }
            }
        }
    };

    public void playbackZOrderChanged() {
        if (getActivity() instanceof SingleActivity) {
            final SingleActivity a = (SingleActivity) getActivity();
            final ParentalControlManager p = ItvSession.getInstance().getParental();

            // Moving playback to the back while an automatic lock is on and restricted content
            // plays triggers a recheck.
            if (!a.isPlaybackToFront()) {
                if (a.hasPlayback() && p.isLocked() && p.isLockedAutomatically() &&
                        mCurrentPlayable != null && mCurrentPlayable.isRestricted()) {
                    recheckParental(mCurrentPlayable, false);
                }
            }

            // After 70 ms, the screen is reported to analytics if playback is in front and the AI
            // companion is hidden.
            mRootView.postDelayed(
                    () -> {
                        if (a.isPlaybackToFront() && !a.isAiCompanionVisible()) {
                            AnalyticsEventListenerImpl.screenPresented("FullscreenInfo");
                        }
                    },
                    70);
        }
    }

    public void recheckParental(CommonInfo video, boolean plySameChannel) {
        recheckParental(video, plySameChannel, null);
    }

    /**
     * Not run while an ads player is active. It replays the current content with RECHECK_PARENTAL.
     * If that cannot start, because the content is not channel-based, restricted content under an
     * active lock stops playback and may fall back to autoplay.
     */
    private void recheckParental(CommonInfo video, boolean plySameChannel, ExtraStartPlaybackParams extraStartPlaybackParams) {
        SingleActivity act = (SingleActivity) getActivity();
        if(act != null && act.getAdsPlayerController() == null) {//don't allow channelsUp/channelsDown in AD mode
            if (!playChannel(mCurrentPlayable, null, RECHECK_PARENTAL, plySameChannel, extraStartPlaybackParams, null) &&
                    video != null && managers != null
                    && video.isRestricted() && managers.parental.isLocked()) {
                stopPlayback(true, new ExtraStopPlaybackParams(5));

                // if playback is restricted and we stay on the same channel
                // switch to autoplay LIVE channel after stop playback due to content restriction
                if (SingleActivity.isAutoPlay(act.getIntent())) {
                    autoplay();
                }
            }
        }
    }

    private boolean handleSelectForPpv() {
        boolean result = false;
        final Ppv.PpvItemStatus selectedItemStatus = Ppv.PpvItemStatus.PPV_ITEM_FREE_TO_WATCH;
        CommonInfo info = ItvFusionApp.getInstance().getSelectedMovie();
        // A channel that did not play (its event not bought) stands for the event on now, which its offer names.
        if (info instanceof TvChannel && managers != null) {
            try {
                TvProgram current = managers.epg.getCurrentScheduledProgram((TvChannel) info);
                info = current != null ? current : info;
            } catch (EpgDataManager.EpgNotCollectedException e) {
            }
        }

        ParentalControlManager parental = ItvSession.getInstance().getParental();
        // Checked when parental control is unlocked or the programme is not PPV-restricted.
        // Details open for every PPV status other than not-PPV, free, free preview and purchased,
        // and the select is then consumed.
        if (parental != null && (!parental.isLocked()
                || !ItvSession.getInstance().getPpvController().checkPpvProgramRestricted(info))) {

            Ppv.PpvItemStatus status = PpvUiMgr.getInstance().getPpvItemStatus(info);
            if (Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM == status
                    || Ppv.PpvItemStatus.PPV_ITEM_FREE_TO_WATCH == status
                    || Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW == status
                    || Ppv.PpvItemStatus.PPV_ITEM_PURCHASED == status) {
                result = false;
            } else {
                final FragmentActivity a = getActivity();
                SingleActivity.presentDetails(a, info, -1, true);

                return true;
            }
        }
        return result;
    }

    /**
     * True only for a TvChannel equal to the current content's channel.
     */
    private boolean isSameChannel(CommonInfo video) {
        return video instanceof TvChannel && video.equals(getChannel(mCurrentPlayable));
    }

    /**
     * The flag keeps a second dialog from opening and makes dispatchKeyEvent hold back keys from
     * the player.
     */
    private boolean showChannelUpDownConfirmationFragment(int type) {
        if (!isChangeChannelConfirmationFragmentShown) {
            ChannelChangeConfirmationFragment channelChangeConfirmationFragment = ChannelChangeConfirmationFragment.newInstance(type, this);
            GuidedStepSupportFragment.add(getActivity().getSupportFragmentManager(), channelChangeConfirmationFragment);
            isChangeChannelConfirmationFragmentShown = true;
            return true;
        }

        return false;
    }

    private boolean isControlsOverlayVisible() {
        return ((SingleActivity) getActivity()).getPlaybackFragment().isControlsOverlayVisible();
    }

    /**
     * Confirmation applies to any settled mode other than LIVE, except for VOD assets and
     * recordings; with no mode there is none.
     */
    private boolean isChannelChangeConditionMet(CommonInfo video) {
        return mMode != null && mMode != PlayMode.LIVE && !(video instanceof ItvVodAssetObject) && !(video instanceof SingleRecording);
    }

    public String getLastRequestedPlayableUrl() {
        String url = null;
        // Returns a URL only while a play chain is pending.
        if (mPlayPromise != null && lastRequestedPlayable != null) {
            url = lastRequestedPlayable.getUri();
        }
        return url;
    }

    private boolean isCurrentContentOldLiveContent() {
        return mCurrentPlayable instanceof TvProgram && !(mCurrentPlayable instanceof SingleRecording) && ((TvProgram)mCurrentPlayable).getEndDateTime() < System.currentTimeMillis() && ((SingleActivity) getActivity()).getPlaybackFragment().isLiveTv();
    }

    // Voice assist
    public void checkVoiceReminder() {
        // Three seconds later, a reminder toast shows if the fragment is visible, the content is
        // live, playback is in front, no AI onboarding runs, and the account still has reminders
        // left.
        if (isVoiceAssistentEnabled && VoiceAssistant.isActive()) {
            mRootView.postDelayed(() -> {
                        SingleActivity activity = (SingleActivity)getActivity();
                        if(activity != null && managers != null) {
                            boolean playback = isChannelPlayback();
                            boolean foreground = activity.isPlaybackToFront();
                            boolean hasPlayback = activity.hasPlayback();
                            boolean infoShowing = infoView.isShowing();
                            boolean visible = isVisible();
                            boolean isAiOnboardingInProgress = listener != null && listener.isAiOnboardingInProgress();
                            boolean condition = visible && playback && foreground && !isAiOnboardingInProgress;
                            if (condition && shouldRemindForVoice()) {
                                showVoiceReminder();
                            }
                        }
                    },
                    3000);
        }
    }

    private boolean shouldRemindForVoice() {
        if (mCurrentPlayable == null) {
            return false;
        }
        // The key has a per-account prefix, or an empty prefix when the session has no account id.
        String accountKey = managers != null && managers.sessionData != null && managers.sessionData.getAccountId() != null ?
                managers.sessionData.getCurrentAccount().getAccountId() : "";

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String KEY = accountKey + "_VOICE_REMINDER_USER_COUNT";

        // Example: with a maximum of 3, counts 0, 1 and 2 allow a reminder and are stored as 1, 2
        // and 3; from 3 on none is shown.
        int count = preferences.getInt(KEY, 0);
        if(count >= voiceReminderMaxCount) {
            return false;
        }
        preferences.edit().putInt(KEY, ++count).apply();
        return true;
    }

    private void showVoiceReminder() {
        if(getActivity() != null) {
            Toaster.showText(getActivity(), mRootView, getString(R.string.access_msg_nt_change_channels_fullscreen), 4);
        }
    }

    /**
     * True whenever the assistant is active and the content is live, even when the audio
     * permission check fails and listening does not start; the select key-up is then swallowed
     * anyway.
     */
    private boolean startVoiceRecognition() {
        if(VoiceAssistant.isActive() && isChannelPlayback()) {
            if(((SingleActivity)requireActivity()).checkAudioPermission()) {
                performVoiceRecognition();
            }
            return true;
        }
        return false;
    }

    public void performVoiceRecognition() {
        VoiceAssistant.startListening(voiceCommandListener);
    }

    private boolean isRecognizingVoice(){
        return VoiceAssistant.isListening();
    }

    private void stopVoiceRecognition(){
        VoiceAssistant.stopListening();
    }

    private final VoiceCommandListener voiceCommandListener = new VoiceCommandListener() {
        @Override
        public void onListening() {
            if (isVisible()) {
                int length = voiceReminderLongToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                Toast.makeText(getActivity(), getString(R.string.acess_msg_nt_listening), length).show();
            }
        }

        @Override
        public void onCommand(SpeechCommand cmd) {
            // Commands are ignored while the fragment is not visible. Zapping commands move from
            // the current content, and name or number commands search the lineup.
            if (!isVisible()) {
                return;
            }

            switch (cmd) {
                case ChannelUp:
                case NextChannel:
                    playChannel(mCurrentPlayable, null, NEXT, true, null, PlaybackOrigin.ZAPPING);
                    break;
                case PreviousChannel:
                case ChannelDown:
                    playChannel(mCurrentPlayable, null, PREVIOUS, true, null, PlaybackOrigin.ZAPPING);
                    break;
                case PlayByName:
                case ChannelName:
                    playChannelName(cmd.getText());
                    break;
                case PlayByNumber:
                case ChannelNumber:
                    playChannelNumber(cmd.getNumber());
                    break;
                case GotoChanel:
                    gotoChannel(cmd);
                    break;
                case UnknownCommand:
                    //nothing to do here
                    return;
            }
        }
    };

    private void gotoChannel(SpeechCommand cmd) {
        // A positive number wins over the spoken text.
        if (cmd.getNumber() > 0) {
            playChannelNumber(cmd.getNumber());
        } else {
            playChannelName(cmd.getText());

        }
    }

    private void playChannelNumber(int chNum) {
        // Numbers below 1 are ignored; a match plays in LIVE with restricted content allowed.
        if (chNum < 1) {
            return;
        }
        SingleActivity activity = (SingleActivity) getActivity();
        final TvChannel[] lineup = activity.getChannelLineup();

        TvChannel c = findChannelByNumber(chNum, lineup);
        if (c != null) {
            play(c, null, PlayMode.LIVE, 0, NEXT, true, null, null);
        }
    }

    private void playChannelName(String chName) {
        // Empty names and a detached fragment are ignored; the name is lower-cased before the
        // search.
        if (TextUtils.isEmpty(chName)) {
            return;
        }
        if(getActivity() == null) return;
        SingleActivity activity = (SingleActivity) getActivity();
        final TvChannel[] lineup = activity.getChannelLineup();

        TvChannel c = findChannelByNameTrim(chName.toLowerCase(), lineup);
        if (c != null) {
            play(c, null, PlayMode.LIVE, 0, NEXT, true, null, null);
        } else {
            ItvLog.d(TAG, "Unknown channel name: " + chName);
        }
    }

    TvChannel findChannelByNumber(int chNum, TvChannel[] lineup) {
        for (TvChannel ch : lineup) {
            if (ch.getChannelIntNumber() == chNum) {
                return ch;
            }
        }
        return null;
    }

    /**
     * Two passes in lineup order: first a substring match on lower-cased titles, then the same
     * with all whitespace removed on both sides. Example: news 24 does not match the title News24
     * in the first pass but matches in the second. The first hit wins.
     */
    TvChannel findChannelByNameTrim(String chName, TvChannel[] lineup) {
        for (TvChannel ch : lineup) {
            String title = ch.getTitle().toLowerCase();
            if (title.contains(chName)) {
                return ch;
            }
        }
        chName = chName.replaceAll("\\s","");
        for (TvChannel ch : lineup) {
            String title = ch.getTitle().toLowerCase().replaceAll("\\s","");
            if (title.contains(chName)) {
                return ch;
            }
        }

        return null;
    }

    private void printChannelNames() {
        if(getActivity() == null) return;
        SingleActivity activity = (SingleActivity) getActivity();
        activity.getChannelLineup();
    }

    private void showAIScreen() {
        // Asks the playback fragment to show the AI screen; does nothing when detached.
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            activity.getPlaybackFragment().showAIScreen();
        }
    }

    /**
     * Focus moves back to the AI companion only if it is visible.
     */
    private void focusAiOnChannelChangeCanceled() {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            if (activity.isAiCompanionVisible()) {
                activity.focusAiOnChannelChangeCanceled();
            }
        }
    }

    /**
     * Maps PRM error codes 461 to 464 and 1003 to message resources; any other code keeps the
     * given default.
     */
    private static int getPRMErrorMessage(int originalErrorCode, int defaultResId) {

        int messageResId;

        switch (originalErrorCode) {
            case 461:
                messageResId = R.string.playback_msg_er_device_type_restriction;
                break;
            case 462:
                messageResId = R.string.login_msg_nt_geo_blocked;
                break;
            case 463:
                messageResId = R.string.generic_msg_nt_missing_service;
                break;
            case 464:
                messageResId = R.string.prm_network_type;
                break;
            case 1003:
                messageResId = R.string.playback_msg_er_blocked;
                break;
            default:
                messageResId = defaultResId;
        }
        return messageResId;
    }

    // play delay measurement
    private void playWatch(String message) {
    }
}
