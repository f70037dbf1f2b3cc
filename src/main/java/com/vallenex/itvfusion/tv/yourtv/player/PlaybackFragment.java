/*
 * Runs full-screen video playback as a Leanback playback fragment. It owns the MinervaPlayer, the
 * CustomPlayerAdapter and VideoPlayerGlue that wrap it, and a MediaSession that mirrors playback
 * state to the system. New content arrives through updatePlayable, which picks one of three paths:
 * a fresh start (startPlayback, then performStaging with an optional ad break, then the adapter
 * start), an in-place detail update, or an expedite update that only notes the target.
 * ensureCorrectPlayer swaps between the native and library players based on the resource's
 * protocol and encryption. Player callbacks, remote keys, HDMI plug broadcasts and media-session
 * commands all feed back into the same glue, adapter, curtain and delegate calls, and
 * updatePlayable does nothing until the ManagerHolder requested in onResume has arrived.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.BaseOnItemViewSelectedListener;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.PlaybackRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PRMManager;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.backoffice.ai.AiOnboardingManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.RecentlyWatchedChannelManager;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.models.PlayerAnalyticsEntry;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.playback.AdsPlayerController;
import com.vallenex.android.playback.AdsPlayerControllerBase;
import com.vallenex.android.playback.ConfigSeekForwardRewind;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.MinervaPlayerImpl;
import com.vallenex.android.playback.SharedPlayer;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.SingleRecordingDetails;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.vendors.NativePlayerImpl;
import com.vallenex.itvfusion.tv.yourtv.AdsHelper;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.CustomKeyEvent;
import com.vallenex.itvfusion.tv.yourtv.ErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.GuidanceContainerFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RemoteControllerKeyHandler;
import com.vallenex.itvfusion.tv.yourtv.SearchResultResolveActivity;
import com.vallenex.itvfusion.tv.yourtv.SeekDataProvider;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.eas.EASFragment;
import com.vallenex.itvfusion.tv.yourtv.inactivity.DisplayableMessage;
import com.vallenex.itvfusion.tv.yourtv.inactivity.DisplayableMessageQueue;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.recordings.InsufficientQuotaFragment;
import com.vallenex.itvfusion.tv.yourtv.recordings.QuotaView;
import com.vallenex.itvfusion.tv.yourtv.remote.BrandingRemoteKeyTransformer;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.watchwithme.WwmHelper;
import com.vallenex.itvfusion.tv.yourtv.watchwithme.WwmInfo;
import com.vallenex.itvfusion.tv.yourtv.widget.ErrorCodeInfoData;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.TooltipHelper;
import com.vallenex.itvfusion.tv.yourtv.widget.tooltip.Tooltip;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements the callback interfaces of the player adapter, the full-screen info panel, the EAS
 * overlay and the quota dialog, so each of them reports back into this one fragment. The fragment,
 * in turn, reports to its host through PlaybackDelegate.
 */
public class PlaybackFragment extends VideoFragment implements Promise.Hopeful,
        FullScreenPlaybackInfo.PlayableListener, CustomPlayerAdapter.CustomPlayerAdapterCallback,
        EASFragment.InfoVisibilityListener, QuotaView.QuotaViewListener {

    private static final String TAG = "PlaybackFragment";
    /**
     * Delay, in seconds, between the repeated media-session state reports scheduled by
     * startPlaybackReportingService. The first report runs at once, because that schedule uses an
     * initial delay of 0.
     */
    private static final long MEDIA_SESSION_REPORTING_INTERVAL_SECONDS = 10;
    /**
     * Passed as remainingTime to showBingeFromQueue by the skip-next and skip-previous
     * media-session commands. Because 3000 differs from Integer.MAX_VALUE, presentBinge passes it
     * through instead of asking the adapter for the real remaining time.
     */
    private static final long SKIP_TO_NEXT_DELAY_TIME = 3000;
    private static PlaybackStateCompat MEDIA_SESSION_STATE_PLAYING = new PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build();
    private static PlaybackStateCompat MEDIA_SESSION_STATE_STOPPED = new PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f).build();
    /**
     * Read once per fragment instance. When true, the user-seek hooks below forward seeks to the
     * player, and remapKeys turns media rewind and fast-forward into D-pad left and right.
     */
    private final boolean CONFIG_USE_THUMBS = ConfigSeekForwardRewind.useThumbnails();
    /**
     * Promises passed through hope() are held here, bound to this fragment through
     * Promise.Fragile. onDestroyView drops the holder together with the view.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private ViewGroup mRootView;
    /**
     * Last surface reported by onSetVideoSurface. It is kept so onResume can give it back to the
     * player after a suspension.
     */
    private Surface mSurface;
    private View mPlaybackBackground;
    private View mCurtain;
    private MinervaPlayer mPlayer;
    /**
     * Together with mPosition and mMode, describes the current request. updatePlayable writes all
     * three together, and startPlayback and ensureCorrectPlayer read them.
     */
    private PlayableResource mPlayableResource;
    private int mPosition;
    private PlayMode mMode;
    private CommonInfo mSelectedVideo;
    /**
     * Baseline for PlaybackUtils.isNewPlayback. Expedite updates don't overwrite it, so the next
     * real update is still compared against the last real playback.
     */
    private CommonInfo mLastSelectedVideo;
    /**
     * Target of the previous expedite update. If a new expedite target's URI differs from both
     * this one and mLastSelectedVideo, the adapter is warned that a new playback will start.
     */
    private CommonInfo mLastSelectedVideoExpediteUpdate;
    private PlayMode mLastMode;
    private ManagerHolder managersHolder;
    private PlaybackDelegate playbackDelegate;
    /**
     * Set when a binge panel is presented and reset by updatePlayable. This allows the panel to
     * appear at most once per playable.
     */
    private boolean isBingeAlreadyShown;
    private RecordingsDataManager_v3.RecordingsDataListener recordingsDataListener;
    private CustomPlayerAdapter mPlayerAdapter;
    private boolean mFullscreenInfoVisible;
    /**
     * While true, showControlsOverlay hides the overlay instead of showing it, so the emergency
     * alert info is not covered.
     */
    private boolean mEasInfoVisible;

    /**
     * Long form of a concurrency error. It is shown in an ErrorFragment when the user presses the
     * second button of an overlay tagged -2.
     */
    private CharSequence errorMessage;
    /**
     * Cached binge lookup. prefetchBinge creates it only while it is null, and dismissBinge clears
     * it so the next content fetches its own.
     */
    private Promise<BingeObject> mBingeDataPromise;
    /**
     * When false, showControlsOverlay hides the overlay instead of showing it, and focus requests
     * are redirected to the ad controller through focusAd.
     */
    private boolean enablePlaybackControls = true;
    /**
     * Recording task for the current program, as last fetched by addRSButtons. stopRecording uses
     * its id, and updatePlayable clears it for each new playable.
     */
    private RecordingsDataManager_v3.RecordChunk ongoingRecTask;
    private PlaybackFragmentAudioSubtitlesHelper audioSubtitlesHelper;
    private FullscreenOverlayInfoView errorInfoView;
    /**
     * Records whether the last HDMI unplug stopped live playback or paused other playback. The
     * plug-in branch uses this to choose between replaying the last channel and resuming.
     */
    private HdmiPlugState hdmiPlugState;
    private BroadcastReceiver mHDMIStateReceiver;
    /**
     * True only when onPlaybackRequestStart muted an unmuted adapter during a content change. The
     * unmute helper acts only on this flag, so a mute the user set earlier is kept.
     */
    private boolean mIsMutedOnPlaybackChange;
    /**
     * Resource flag read in onCreate. When false, showCurtain does nothing and
     * onPlaybackRequestStart skips its mute step.
     */
    private boolean showPlaybackCurtain;
    /**
     * Set by onPlaybackStart and cleared at each start and stop. isPlaybackStarted() also requires
     * the player to be active, so a suspended player never reads as started.
     */
    private boolean isPlaybackStarted;
    /**
     * Captured in onPause and cleared in onResume. Together with visible-behind it marks playback
     * outside the app, which blocks the binge panel and keeps the media session active during
     * onPause.
     */
    private boolean mIsInPictureInPicture = false;
    /**
     * Previous error detail. onError compares against it so that a register-expired error triggers
     * one automatic retry but not two in a row.
     */
    private Exception mLastErrorDetail;
    /**
     * Set by suspendPlayer when the player is handed to the application, and cleared by onResume.
     * While it is set, the curtain, the background and non-null surfaces are left alone.
     */
    private boolean mIsPlayerSuspended = false;
    private MediaSessionCompat mSession;
    private boolean mIsVisibleBehind;
    public boolean isVisibleBehind() {
        return mIsVisibleBehind;
    }

    private int lastSelectedActionId = -1;

    private SeekDataProvider mSeekProvider;
    private VideoPlayerGlue mPlayerGlue;

    /**
     * Last content handled by onPlaybackRequestStart, with live programs reduced to their channel.
     * A new program on the same channel therefore neither re-mutes nor re-shows the curtain.
     */
    private CommonInfo lastInitialPlaybackRequestedVideo;
    /**
     * Last video and mode passed to onVideoUpdated. retryPlayback and the error overlay buttons
     * restart from these, because onError clears mSelectedVideo through updatePlayable(null, ...).
     */
    private CommonInfo lastPlaybackRequestedVideo;
    private PlayMode lastPlaybackRequestedPlayMode;
    /**
     * Gates the delegate's finish-playback callback, both in onFinishPlayback and in the
     * smart-highlight error branch of onError.
     */
    private boolean mReportFinishPlayback = true;

    private boolean isRecording;
    /**
     * True while the record buttons still need the future-task lookup. The lookup then runs when
     * the overlay is next shown or the record key is pressed.
     */
    private boolean mIsPendingRSButtonsUpdate;
    private CaptioningManager captioningManager;
    /**
     * Last action mask sent to the media session, paired with mPlaybackState below. Periodic
     * reports and the shorter update overloads resend these values. A value of 0 tells the report
     * task to compute the actions first.
     */
    private long mMediaSessionActions;
    private int mPlaybackState;
    private ScheduledExecutorService mScheduledExecutorService;
    /**
     * Origin of the current request. It is passed to AdsHelper.getAdUrl when choosing an ad break
     * and stored in the activity intent.
     */
    private PlaybackOrigin playbackOrigin;
    /**
     * Time of the last switch to a live channel, or 0 if none has happened yet. A channel enters
     * the recently watched list only if more time than the manager's threshold has passed since
     * this moment.
     */
    private long lastPlaybackChangeTime = 0;

    private final PlayerAnalyticsSettingsStore playerAnalyticsSettings = ItvSession.getInstance().getPlayerAnalyticsSettings();

    // AI section
    private boolean tryFocusOnFistRecentlyWatchedItem;
    /**
     * When true, the next AI content update is posted with a 2000 ms delay instead of at once.
     * contentUpdateRunnable resets it when it runs.
     */
    public boolean updateAiWithDelay=false;
    /**
     * Counts 1-second polls while AI initialisation is postponed. Up to 30 polls are rescheduled;
     * on the 31st, still-postponed poll the postponement is reset and the check reruns at once.
     */
    private int aiRetryCounter=0;
    /**
     * Handler on the looper of the thread that constructs the fragment. It runs stagingRunnable,
     * and performStaging clears it first so that a start queued but not yet run is dropped when a
     * newer one is staged.
     */
    private final Handler stagingHandler = new Handler();
    /**
     * Arguments of the pending start, captured in startPlayback and read by stagingRunnable when
     * the adapter is finally started.
     */
    private StagingRequest stagingRequest;
    private Runnable stagingRunnable;
    /**
     * Set by onError when the AI companion was open at the time of the error. showAIScreen reopens
     * the companion once and then clears the flag.
     */
    private boolean startPlaybackWithActiveAI;
    private Promise<PlayableResource> mSecondaryResourcePromise;
    private Tooltip aiOnboardingTooltip;
    /**
     * Cleared at each startPlayback and set by onPlaybackStart. The AI trickplay onboarding waits
     * for it so the tooltip appears only once the new content is actually playing.
     */
    private boolean aiOnboardingPlaybackStarted;

    /**
     * Keeps the analytics button and the player's analytics listener in step with the settings
     * store. It is registered in onCreateView and removed in onDestroyView.
     */
    private final PlayerAnalyticsSettingsStore.Callbacks playerAnalyticsSettingsCallbacks = new PlayerAnalyticsSettingsStore.Callbacks() {
        @Override
        public void onSettingsChanged() {
            updatePlayerAnalyticsButtonVisibility();
            setPlayerAnalyticsListenerIfNeeded();
        }
    };
    /**
     * Subscribed as a recurring callback in onResume, so it runs each time the home promise
     * delivers a ManagerHolder, not just the first time.
     */
    private Promise.Callback<ManagerHolder> managerHolderCallback = new Promise.UICallback<ManagerHolder>(this) {
        @Override
        protected void onArrival(ManagerHolder result) {
            ItvLog.d(TAG, "home().onArrival()");
            managersHolder = result;
            // Registers a recordings listener only if none exists or the existing one is no longer
            // registered. This avoids duplicate listeners across repeated arrivals and after a
            // view rebuild.
            if (managersHolder.recordings_v3 != null
                    && (recordingsDataListener == null
                    || !managersHolder.recordings_v3.isListenerRegistered(recordingsDataListener))
            ) {
                recordingsDataListener = new RecordingsDataManager_v3.RecordingsDataListener() {
                    @Override
                    public void onUpdate() {
                        // The refresh is moved to the UI thread because it updates the record
                        // buttons on the player glue.
                        getActivity().runOnUiThread(() -> refresh());
                    }
                };
                recordingsDataListener.setDebugTag(TAG);
                managersHolder.recordings_v3.registerListener(recordingsDataListener);
            }
            // Clearing the autoplay flag also frees showControlsOverlay, which refuses to show the
            // overlay while autoplay is set in the intent.
            if (isActive()) {
                SingleActivity.setAutoplay(getActivity().getIntent(), false);
            }
            refresh();
        }

        @Override
        protected void onError(Exception ex) {
            // Without managers nothing can play, so open binge and subtitle panels are closed and
            // the delegate is told playback finished without restriction.
            ItvLog.e(TAG, "ManagerHolder failure ", ex);
            dismissBinge();
            dismissSubtitlesPanel();
            onFinishPlayback(false, null);
        }
    };

    /**
     * Maps the overlay's tag or error code to an action. -1 unlocks parental control and restarts;
     * 49 and 50 retry; -2 opens the long message when button2 is pressed and goes back otherwise;
     * any other code goes back.
     */
    private FullscreenOverlayInfoView.Callbacks errorInfoViewCallbacks = new FullscreenOverlayInfoView.Callbacks() {
        @Override
        public void onButtonClicked(int buttonId, int tagOrErrorCode) {
            ItvLog.d(TAG, "FullscreenOverlayInfoView.onButtonClicked() tagOrErrorCode=" + tagOrErrorCode);
            if (tagOrErrorCode == -1) {
                unlockParentalInPlayback(lastPlaybackRequestedVideo)
                        .subscribe(new Promise.UICallback<CommonInfo>(PlaybackFragment.this) {
                            @Override
                            protected void onArrival(CommonInfo result) {
                                if (lastPlaybackRequestedVideo != null) {
                                    // After a successful unlock, playback restarts from position 0
                                    // in the last requested mode. A failed or cancelled unlock
                                    // does nothing.
                                    SingleActivity.startPlayback(getActivity(),
                                            lastPlaybackRequestedVideo, 0, lastPlaybackRequestedPlayMode);
                                }
                            }

                            @Override
                            protected void onError(Exception ex) {

                            }
                        });
            } else if (tagOrErrorCode == 49 || tagOrErrorCode == 50) {
                retryPlayback();
            } else if (tagOrErrorCode == -2) {
                if (buttonId == R.id.button2) {
                    ErrorFragment errorFragment = ErrorFragment.newInstance(errorMessage, null,
                            false, 0, getString(R.string.generic_btn_ok), false);
                    errorFragment.setCallbacks(new ErrorFragment.Callbacks() {
                        @Override
                        public void onButtonClicked() {
                            onBackPressed();
                        }

                        @Override
                        public void onDismissByBackKey() {
                        }
                    });
                    displayPlaybackGuidanceFragmentMainContainer(errorFragment);
                } else {
                    onBackPressed();
                }
            } else {
                onBackPressed();
            }
        }

        @Override
        public boolean checkIfIamOnTop() {
            // The overlay counts as on top only while playback is in front and no guidance
            // fragment covers it.
            return isPlaybackToFront() && !isPlaybackGuidanceFragmentShown();
        }
    };
    private MinervaPlayer.AnalyticsListener analyticsListener = new MinervaPlayer.AnalyticsListener() {
        @Override
        public void onAnalyticsEvent(List<PlayerAnalyticsEntry> events) {
            // Events are passed on only while the fragment is attached and a delegate exists.
            // Otherwise they are dropped.
            if (playbackDelegate != null && isAdded()) {
                playbackDelegate.onAnalyticsEvent(events);
            }
        }
    };
    private MinervaPlayer.GoogleAnalyticsEventListener googleAnalyticsEventListener = new MinervaPlayer.GoogleAnalyticsEventListener() {
        @Override
        public void onTuneIn() {
            // Reports a tune-in with the player's tune-in position, but only for Playable content
            // inside SingleActivity.
            if(getActivity() instanceof SingleActivity && mSelectedVideo instanceof Playable){
                ((SingleActivity) getActivity()).getAnalyticsListener().onPlaybackTuneIn((Playable) mSelectedVideo, getCurrentPlayMode(),mPlayer.getTuneInPosition());
            }
        }
    };
    /**
     * Static, so all instances share one handler. onCreate replaces it with one bound to the new
     * activity's parental checker; the initial instance has a null checker.
     */
    private static PlaybackHandler playbackHandler = new PlaybackHandler(null);
    /**
     * Polls once per second while the AI chat manager postpones initialisation for a session
     * update. Once it is no longer postponed, contentUpdateRunnable is posted, at once or after
     * 2000 ms when updateAiWithDelay is set.
     */
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (managersHolder.aiChatManager != null) {
                if(managersHolder.aiChatManager.isAiInitPostponedForSessionUpdate()){
                    aiRetryCounter++;
                    // Removing the runnable before reposting keeps at most one pending copy of it
                    // on the handler, even when several triggers arrive together.
                    playbackHandler.removeCallbacks(checkRunnable);
                    if(aiRetryCounter<=30) {
                        playbackHandler.postDelayed(checkRunnable,1000);
                    }else{
                        // After 30 polls the postponement flag is reset, so the immediate rerun
                        // takes the content-update branch instead of polling forever.
                        aiRetryCounter=0;
                        managersHolder.aiChatManager.resetAiInitPostponedForSessionUpdate();
                        playbackHandler.post(checkRunnable);
                    }
                }else{
                    aiRetryCounter=0;
                    // Pending updates are removed first, so repeated checks collapse into one
                    // content update.
                    playbackHandler.removeCallbacks(contentUpdateRunnable);
                    if(updateAiWithDelay) {
                        playbackHandler.postDelayed(contentUpdateRunnable,2000);
                    }else {
                        playbackHandler.post(contentUpdateRunnable);
                    }
                }
            }
        }
    };

    /**
     * Decides whether the AI companion needs new content for the selected video. It re-initialises
     * when the manager reports a change, is uninitialised, or has no prompts; otherwise it
     * re-enables the button and pushes the existing prompts to the activity.
     */
    private final Runnable contentUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateAiWithDelay = false;
            if (managersHolder.aiChatManager !=null && mSelectedVideo != null &&
                    managersHolder.aiChatManager.isContentTypeSupported(mSelectedVideo.getType())) {
                // The button stays disabled until prompts are known to exist or the init promise
                // arrives.
                mPlayerGlue.setAiCompanionButton(false);
                String contentId = mSelectedVideo.getContentId();
                String contentType = mSelectedVideo.getType().toString();
                // For a single recording, the AI content is keyed by the recorded program's id and
                // type, not by the recording itself. This applies only when the schedule is known.
                if(mSelectedVideo.getType().equals(ItvObjectType.SINGLE_RECORDING)
                        && mSelectedVideo instanceof SingleRecordingDetails){
                    TvProgram schedule = ((SingleRecordingDetails) mSelectedVideo).getSchedule();
                    if(schedule != null) {
                        contentId = schedule.getContentId();
                        contentType = schedule.getType().toString();
                    }
                }
                if(managersHolder.aiChatManager.isUpdateNeeded(contentId,contentType,mMode) || !managersHolder.aiChatManager.isAiManagerInitialized() || managersHolder.aiChatManager.getCurrentPrompts().isEmpty()){
                    // Any earlier init request is unsubscribed and cancelled, so only the newest
                    // content's result reaches the shared callback.
                    if(aiPromice!=null){
                        aiPromice.unsubscribe(aiPromiseUICallback);
                        aiPromice.cancel();
                        aiPromice = null;
                    }
                    SingleActivity singleActivity = (SingleActivity)getActivity();
                    if (singleActivity != null && !singleActivity.isAiCompanionVisible()) {
                        // If the companion is not showing, the activity is told not to open it
                        // automatically on the return to full screen while new content is
                        // prepared.
                        singleActivity.showAiOnGoBackToFullscreen(false);
                    }
                    aiPromice = managersHolder.aiChatManager.initAiPromise(contentId,contentType,mMode,true,TvUtils.isFireTV(getContext()));
                    aiPromice.subscribe(aiPromiseUICallback);
                }else{
                    if(managersHolder.aiChatManager.getCurrentPrompts() != null && !managersHolder.aiChatManager.getCurrentPrompts().isEmpty()) {
                        mPlayerGlue.setAiCompanionButton(true);
                        SingleActivity activity = (SingleActivity) getActivity();
                        if(activity != null) {
                            activity.disablePromptButtons(false);
                            activity.updateAiContent(mSelectedVideo, false,mMode);
                        }
                    }
                }

            }else{
                mPlayerGlue.setAiCompanionButton(false);
            }
        }
    };
    private Promise<String> aiPromice;
    /**
     * Marks the manager initialised, enables the AI button and refreshes the activity's AI content
     * once init succeeds.
     */
    private final Promise.UICallback<String> aiPromiseUICallback = new Promise.UICallback<String>(this) {
        @Override
        protected void onArrival(String result) {
            if (managersHolder != null && managersHolder.aiChatManager != null) {
                managersHolder.aiChatManager.setAiManagerInitialized(true);
            }
            mPlayerGlue.setAiCompanionButton(true);
            SingleActivity activity = (SingleActivity) getActivity();
            if(activity != null) {
                activity.updateAiContent(mSelectedVideo, false, mMode);
                activity.resetContent();
            }
        }

        @Override
        protected void onError(Exception ex) {
            ItvLog.w(TAG,"setAiCompanionButton() onError()", ex);
            // If init failed because it was postponed for a session update, the polling check
            // restarts so init is tried again after the update.
            if(managersHolder.aiChatManager != null && managersHolder.aiChatManager.isAiInitPostponedForSessionUpdate()){
                setAiCompanionButton();
            }
        }
    };
    /**
     * Shows the AI onboarding tooltip on the AI companion action while the overlay is visible and
     * the onboarding manager asks for it. Focusing any other action dismisses the tooltip.
     */
    private final BaseOnItemViewSelectedListener onTrickplayButtonViewSelectedListener = new BaseOnItemViewSelectedListener() {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Object row) {
            if (item instanceof Action) {
                // AI companion action
                if (((Action) item).getId() == 2131427425L) {
                    if (isControlsOverlayVisible() && managersHolder != null && managersHolder.itvSession.getAiOnboardingManager() != null
                            && managersHolder.itvSession.getAiOnboardingManager().shouldShowTrickplayTooltip()) {
                        ItvLog.i(TAG, "onTrickplayButtonViewSelectedListener, showTooltip");

                        // An old tooltip is dismissed before a new one is shown, so at most one
                        // stays attached.
                        if (aiOnboardingTooltip != null) {
                            aiOnboardingTooltip.dismiss();
                        }
                        // The tooltip anchors to the icon wrapper when the action view has one,
                        // and otherwise to the whole action view.
                        View aiIcon = itemViewHolder.view.findViewById(R.id.icon_wrap);
                        if(aiIcon==null){
                            aiIcon = itemViewHolder.view;
                        }
                        aiOnboardingTooltip = TooltipHelper.INSTANCE.show(aiIcon, getString(R.string.ai_onboarding_hint), Gravity.START, 0);
                        managersHolder.itvSession.getAiOnboardingManager().setTrickplayTooltipShown();
                    }
                } else if (aiOnboardingTooltip != null) {
                    aiOnboardingTooltip.dismiss();
                }
            }
        }
    };
    /**
     * Queue entry that lets DisplayableMessageQueue decide when the binge panel may appear.
     * Integer.MAX_VALUE tells presentBinge to use the adapter's real remaining time.
     */
    private DisplayableMessage bingeDisplayableMessage = new DisplayableMessage() {
        @Override
        public boolean display() {
            return showBingeFromQueue(Integer.MAX_VALUE);
        }

        @Override
        public boolean isDisplaying() {
            return isBingeVisible();
        }
    };
    /**
     * When captions are enabled or disabled, or the font scale or user style changes, the player
     * reapplies its caption style. A locale change only calls the default handler.
     */
    private final CaptioningManager.CaptioningChangeListener systemCaptionChangeListener =
            new CaptioningManager.CaptioningChangeListener() {

                @Override
                public void onEnabledChanged(boolean enabled) {
                    super.onEnabledChanged(enabled);
                    if (mPlayer != null) {
                        mPlayer.updateCaptionStyle();
                    }
                }

        @Override
        public void onLocaleChanged(Locale locale) {
            super.onLocaleChanged(locale);
        }

        @Override
        public void onFontScaleChanged(float fontScale) {
            super.onFontScaleChanged(fontScale);
            if (mPlayer != null) {
                mPlayer.updateCaptionStyle();
            }
        }

                @Override
                public void onUserStyleChanged(CaptioningManager.CaptionStyle userStyle) {
                    super.onUserStyleChanged(userStyle);
                    if (mPlayer != null) {
                        mPlayer.updateCaptionStyle();
                    }
                }

            };

    /**
     * Re-reads the future recording task, so the record buttons reflect what the quota dialog
     * changed.
     */
    @Override
    public void onInsufficientQuotaContinue() {
        refresh();
    }

    @Override
    public void onInsufficientQuotaCancel() {
    }

    public void setVisibleBehind(boolean visibleBehind) {
        this.mIsVisibleBehind = visibleBehind;
    }


    /**
     * Passes the AC3 preference to the player if one exists; with no player the change is ignored.
     */
    public void onAC3PreferredChanged(boolean isEnabled) {
        if (mPlayer != null) {
            mPlayer.onAC3PreferredChanged(isEnabled);
        }
    }

    /**
     * Implemented by the host to react to playback lifecycle and UI events. Every call site in
     * this class null-checks the delegate, so the fragment also runs without one.
     */
    public interface PlaybackDelegate {
        void onPlaybackRequested(boolean isPlaying);

        void onPlaybackStart();

        void onPlaybackPause();

        void willStopPlayback();

        boolean hideScheduleInfo();

        void showScheduleInfo();

        void onFinishPlayback(boolean restricted, ExtraStopPlaybackParams extraStopPlaybackParams);

        void activateDeactivateInappPip();

        String getCurrentChannelLineupDisplayName();

        void onAnalyticsEvent(List<PlayerAnalyticsEntry> events);

        void onControlsRowMoved(float topPaddingFraction);

        void onControlsRowWillMove(boolean willResetView);

        void playLastChannel();

        void playLastChannelWithoutChangingPlayerZOrder();

        void onControlsOverlayDisplayed();

        void tryRecentlyChannelsFocusFirstItem();

        boolean isRecentlyChannelsFocusedOnFistItem();
    }

    /**
     * Creates the player, adapter and glue before any view exists, because onCreateView, the HDMI
     * receiver and the caption listener all use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the shared static handler with one bound to this activity. The activity must
        // implement PlaybackHandler.ParentalChecker, or the cast throws.
        playbackHandler = new PlaybackHandler((PlaybackHandler.ParentalChecker) getActivity());
        initializePlayer();
        audioSubtitlesHelper = new PlaybackFragmentAudioSubtitlesHelper(this);
        hdmiPlugState = new HdmiPlugState();
        showPlaybackCurtain = getResources().getBoolean(R.bool.show_playback_curtain);
        // Reacts to HDMI audio plug changes. On unplug (state 0), live TV is stopped and other
        // playing content is paused; on plug (state 1), whichever of those happened is undone.
        // Other states are ignored.
        mHDMIStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int hdmiState = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
                if (hdmiState == 0) {
                    ItvLog.i(TAG, "HDMI state changed to OFF");
                    if (mPlayer != null && mPlayer.getActivity() != null
                            && (mPlayer.isPlaying() || mPlayer.isPaused())) {
                        // Live streams are stopped rather than paused, and on re-plug the delegate
                        // replays the last channel without changing the player's z-order.
                        if(isLiveTv()){
                            ItvLog.d(TAG, "HDMI OFF {1}");
                            hdmiPlugState.stoppedByHdmi();
                            stopPlayback(false, true, new ExtraStopPlaybackParams()
                                    .setPlaybackStopSource(3));
                        }else{
                            ItvLog.d(TAG, "HDMI OFF {2}");
                            // Only content that is actually playing is marked as paused by HDMI,
                            // so a stream the user had already paused stays paused after re-plug.
                            if(mPlayer.isPlaying()) {
                                hdmiPlugState.setPausedByHdmi();
                                mPlayer.pause();
                            }
                        }
                    }
                } else if (hdmiState == 1){
                    ItvLog.i(TAG, "HDMI state changed to ON");
                    if (mPlayer != null && mPlayer.getActivity () != null) {
                        if(hdmiPlugState.isStoppedByHdmi()){
                            ItvLog.d(TAG, "HDMI ON {1}");
                            if(playbackDelegate != null){
                                playbackDelegate.playLastChannelWithoutChangingPlayerZOrder();
                            }
                        }else if(hdmiPlugState.isPausedByHdmi()){
                            ItvLog.d(TAG, "HDMI ON {2}");
                            mPlayer.resume();
                        }
                    }
                    // Runs on every plug event, after any resume or replay, so the recorded cause
                    // is settled before the next unplug.
                    hdmiPlugState.onPlugged();
                }
            }
        };
        // The listener is added here and removed in onDestroy, matching the fragment's lifetime
        // rather than its view's.
        captioningManager = (CaptioningManager) getActivity().getSystemService(Context.CAPTIONING_SERVICE);
        captioningManager.addCaptioningChangeListener(systemCaptionChangeListener);
        if (mPlayer != null) {
            mPlayer.setCaptioningManager(captioningManager);
        }
        setOnItemViewSelectedListener(onTrickplayButtonViewSelectedListener);
    }

    /**
     * Builds the view tree on top of the superclass layout: the error overlay, the fade listener,
     * focus routing, analytics wiring and a centered spinner. The spinner is added last, so it
     * draws above the other children.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ItvLog.d(TAG, "onCreateView(), " + getActivity());
        mRootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        setBackgroundType(BG_NONE);

        errorInfoView = new FullscreenOverlayInfoView(getContext());
        errorInfoView.setCallbacks(errorInfoViewCallbacks);
        // The overlay starts hidden, without animation; showErrorInfo reveals it.
        errorInfoView.hide(false);
        mRootView.addView(errorInfoView);

        setFadeCompleteListener(new PlaybackSupportFragment.OnFadeCompleteListener() {

            @Override
            public void onFadeInComplete() {
                // Track availability is rechecked each time the overlay finishes fading in,
                // because tracks can appear after the overlay first showed.
                updateAudioAndSubtitleOptions();
            }

            @Override
            public void onFadeOutComplete() {
                // After the fade-out, the selected row goes back to position 0 for the next
                // showing.
                setSelectedPosition(0, false);
            }
        });

        setupAdapter();
        onRootViewCreated();

        ((BrowseFrameLayout) mRootView).setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public boolean onRequestFocusInDescendants(int direction,
                                                       Rect previouslyFocusedRect) {
                // While the error overlay is up it takes focus. Otherwise focus goes to the ad
                // controls if playback controls are disabled and an ad controller exists.
                if (errorInfoView.isShowing()) {
                    return errorInfoView.requestFocus();
                } else {
                    return focusAd();
                }
            }

            @Override
            public void onRequestChildFocus(View child, View focused) {
            }

        });

        updatePlayerAnalyticsButtonVisibility();
        // Registered here and removed in onDestroyView, so settings changes only reach a live
        // view.
        playerAnalyticsSettings.addCallbacks(playerAnalyticsSettingsCallbacks);
        setPlayerAnalyticsListenerIfNeeded();
        setPlayerGoogleAnalyticsEventListener();

        installProgressBar(mRootView);

        return mRootView;
    }

    /**
     * Gives Leanback's ProgressBarManager a large, centered, tinted spinner, which the manager
     * then shows and hides.
     */
    private void installProgressBar(View rootView) {
        ViewGroup parent = ((ViewGroup) rootView);
        ProgressBar progressBar = new ProgressBar(rootView.getContext(),
                null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminateTintList(
                ColorStateList.valueOf(rootView.getContext().getResources().getColor(R.color.loading_spinner_color)));
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        parent.addView(progressBar, layoutParams);
        getProgressBarManager().setProgressBarView(progressBar);
    }

    @Override
    public void onControlsRowMoved(float topPaddingFraction) {
        super.onControlsRowMoved(topPaddingFraction);
        // The delegate is told after the superclass has moved the row, so it can align its own
        // views to the new padding.
        if (playbackDelegate != null) {
            playbackDelegate.onControlsRowMoved(topPaddingFraction);
        }
    }

    @Override
    public void onControlsRowWillMove(boolean willResetView) {
        super.onControlsRowWillMove(willResetView);
        if (playbackDelegate != null) {
            playbackDelegate.onControlsRowWillMove(willResetView);
        }
    }

    public String getPlayerVersion() {
        if (mPlayer != null) {
            return mPlayer.getPlayerVersion();
        } else {
            return null;
        }
    }

    public String getMediaMelonVersion() {
        if (mPlayer != null) {
            return mPlayer.getMediaMelon();
        } else {
            return null;
        }
    }

    /**
     * Hides the controls and adds a BingeFragment over the root view. A remainingTime of
     * Integer.MAX_VALUE means the adapter's remaining time is used; any other value, such as 3000
     * from the skip commands, is passed through.
     */
    private void presentBinge(BingeObject binge, long remainingTime) {
        hideControlsOverlay(true);
        Fragment fragment = BingeFragment.newInstance(binge, (Playable) mSelectedVideo,
                remainingTime != Integer.MAX_VALUE ? remainingTime : mPlayerAdapter.getRemainingTime(),
                ((SingleActivity)getActivity()).isUserIdle());
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.show_binge, -1)
                .add(mRootView.getId(), fragment, "BingeFragment")
                .commit();
    }

    /**
     * Besides removing the fragment, this clears the cached lookup and the queue entry, so the
     * queue cannot show the binge panel again for this content.
     */
    public void dismissBinge() {
        Fragment binge = getBingeFragment();
        if (binge != null) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(-1, R.animator.hide_binge)
                    .remove(binge)
                    .commit();
        }
        mBingeDataPromise = null;
        DisplayableMessageQueue.getInstance().remove(bingeDisplayableMessage);
    }

    public void dismissSubtitlesPanel() {
        GuidanceContainerFragment.removeInstance(getActivity());
    }

    private BingeFragment getBingeFragment() {
        return (BingeFragment) getChildFragmentManager().findFragmentByTag("BingeFragment");
    }

    public boolean isBingeVisible() {
        Fragment binge = getBingeFragment();
        return binge != null && binge.isVisible();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideControlsOverlay(false);
    }

    @Override
    public void onRootViewCreated() {
        FragmentActivity activity = getActivity();
        // The curtain and background belong to the activity layout, so they are looked up there
        // before the superclass sets up the surface.
        mCurtain = activity.findViewById(R.id.curtain);
        mPlaybackBackground = activity.findViewById(R.id.playback_background);
        super.onRootViewCreated();
        // add subtitles view on top
        if (getSurfaceView() != null) {
            addSubtitlesView((ViewGroup) getSurfaceView().getParent());
        }
    }

    public void setPlaybackDelegate(PlaybackDelegate delegate) {
        playbackDelegate = delegate;
    }

    public CustomPlayerAdapter getPlayerAdapter() {
        return mPlayerAdapter;
    }

    public MinervaPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Resets the subtitle helper before the player re-reads language preferences, as for a new
     * playback start.
     */
    public void updateLanguages() {
        audioSubtitlesHelper.onNewPlaybackStart();
        getPlayer().updateLanguages();
    }

    protected ManagerHolder getManagersHolder() {
        return managersHolder;
    }

    public void setVideoSizing(int videoSizing) {
        if (mPlayer != null) {
            mPlayer.setVideoSizing(videoSizing);
        }
    }

    /**
     * The overlay may hide itself automatically only while something is playing. A paused player
     * keeps its controls on screen.
     */
    public boolean allowAutoHideControlsOverlay() {
        return mPlayerAdapter.isPlaying();
    }

    private int getCurrentSelectedActionId() {
        return lastSelectedActionId;
    }

    /**
     * The background is visible only while the player is active and not suspended; otherwise it is
     * made invisible.
     */
    private void updatePlaybackBackground() {
        if (mPlaybackBackground != null) {
            mPlaybackBackground.setVisibility(isActive() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Like showCurtain, does nothing while the player is suspended, so a held player's screen
     * state is left as it was.
     */
    private void hideCurtain() {
        if (mIsPlayerSuspended) return;
        ItvLog.d(TAG, "hideCurtain()");
        mCurtain.setVisibility(View.GONE);
        updatePlaybackBackground();
    }

    /**
     * Besides the suspension check, needs the curtain resource flag; with the flag off, the
     * curtain never appears.
     */
    private void showCurtain() {
        if (!showPlaybackCurtain) {
            return;
        }
        if (mIsPlayerSuspended) return;
        ItvLog.d(TAG, "showCurtain()");
        if (mCurtain != null) {
            mCurtain.setVisibility(View.VISIBLE);
        }
        updatePlaybackBackground();
    }

    private void updatePlayerAnalyticsButtonVisibility() {
        if (mPlayerGlue != null) {
            mPlayerGlue.setShowPlayerAnalyticsButton(
                    playerAnalyticsSettings.isShowPlayerAnalyticsButton()
            );
        }
    }

    /**
     * Flips the stored setting. The settings callback then updates the button and attaches or
     * clears the analytics listener.
     */
    public void onPlayerAnalyticsButtonClick() {
        playerAnalyticsSettings.setShowPlayerAnalytics(
                !playerAnalyticsSettings.isShowPlayerAnalytics()
        );
    }

    private void reportVisibility() {
        if (mPlayerAdapter != null) {
            mPlayerAdapter.onPlaybackInfoDisplayed();
        }
    }

    /**
     * Seeking starts disabled, and the seek provider is registered for when it is enabled. The
     * glue hides controls automatically through its own auto-hide setting.
     */
    private void initializeGlue() {
        mPlayerGlue = new VideoPlayerGlue(getActivity(), mPlayerAdapter, this);
        mPlayerGlue.setControlsOverlayAutoHideEnabled(true);
        mPlayerGlue.setHost(new VideoFragmentGlueHost(this));
        mPlayerGlue.setSeekEnabled(false);
        mPlayerGlue.setSeekProviderOnSeekEnabled(mSeekProvider);
    }

    /**
     * The index check prevents adding the same subtitle view twice, since both onRootViewCreated
     * and ensureCorrectPlayer call this.
     */
    private void addSubtitlesView(ViewGroup containerView) {
        View subtitleView = mPlayer.getSubtitleView();
        if (subtitleView != null && containerView.indexOfChild(subtitleView) == -1) {
            containerView.addView(subtitleView);
        }
    }

    /**
     * Called before the old player is destroyed, so its subtitle view leaves the surface's
     * container rather than staying above the next player's view.
     */
    private void removeSubtitleView() {
        View subtitleView = mPlayer.getSubtitleView();
        if (subtitleView != null && mVideoSurface != null) {
            ViewGroup containerView = (ViewGroup)mVideoSurface.getParent();
            if (containerView.indexOfChild(subtitleView) != -1) {
                containerView.removeView(subtitleView);
            }
        }
    }

    @Override
    public void onFullscreenInfoVisibilityChanged(boolean visible) {
        mFullscreenInfoVisible = visible;
    }

    @Override
    public void onEasInfoVisible(boolean visible) {
        mEasInfoVisible = visible;
        // Visible EAS info also hides the controls and reports the overlay state to the adapter.
        onOtherInfoVisible(visible);
    }

    public boolean isFullscreenInfoVisible() {
        return mFullscreenInfoVisible;
    }

    /**
     * Hides the controls without animation when other info appears; visibility is reported to the
     * adapter either way.
     */
    private void onOtherInfoVisible(boolean visible) {
        if (visible) {
            hideControlsOverlay(false);
        }
        reportVisibility();
    }

    /**
     * The flag is set only for the duration of this call, so other overlay showings don't move
     * focus to the recently watched list.
     */
    public void showRecentlyWatched(){
        tryFocusOnFistRecentlyWatchedItem = true;
        showControlsOverlay(true);
        tryFocusOnFistRecentlyWatchedItem = false;
    }
    /**
     * Refuses without an activity or view, when playback is not in front, or while an ad plays.
     * EAS channels, EAS info, autoplay, missing content or disabled controls hide a visible
     * overlay instead. Otherwise it shows the controls and the recently watched list.
     */
    @Override
    public void showControlsOverlay(boolean runAnimation) {
        SingleActivity parentActivity = (SingleActivity) getActivity();
        if (parentActivity == null) {
            return;
        }

        View rootView = getView();
        if (rootView == null) {
            return;
        }
        if (!isPlaybackToFront()) {
            return;
        }

        if (AdsHelper.isPlaying()) {
            return;
        }

        parentActivity.hideZappingProgressBarAndTimeDuration();

        if (!mEasInfoVisible && mSelectedVideo != null && !SingleActivity.isAutoPlay(parentActivity.getIntent())) {
            if(TvChannelUnit.ChannelType.isEasChannel(mSelectedVideo)) {
                if (isControlsOverlayVisible()) {
                    hideControlsOverlay(false);
                }
                return;
            }
            if (enablePlaybackControls) {
                super.showControlsOverlay(runAnimation);
                if (mPlayerGlue != null) {
                    mPlayerGlue.refreshPlayPauseActionState();
                }
                // Record buttons that were deferred while the overlay was hidden are resolved now
                // that it is visible.
                if (mIsPendingRSButtonsUpdate) {
                    addRSButtons();
                }
                reportVisibility();
                // After ads, focus may rest elsewhere, so the root view asks for it back and the
                // result is logged.
                if (!rootView.hasFocus()) {
                    ItvLog.d(TAG, "rootView.requestFocus requested after AdsPlayer result: " +
                            rootView.requestFocus());
                }
                if (shouldShowRecentlyWatchedChannels()) {
                    parentActivity.showRecentlyWatchedFragment(tryFocusOnFistRecentlyWatchedItem);
                }
                if(playbackDelegate != null){
                    playbackDelegate.onControlsOverlayDisplayed();
                }
            } else {
                if (isControlsOverlayVisible()) {
                    hideControlsOverlay(false);
                }
            }
        } else {
            if (isControlsOverlayVisible()) {
                hideControlsOverlay(false);
            }
        }
    }

    /**
     * True only for TV programs that are neither smart highlights nor recordings.
     */
    public boolean shouldShowRecentlyWatchedChannels() {
        return !(mSelectedVideo instanceof ItvSmartHighlightObject) && (mSelectedVideo instanceof TvProgram) && !(mSelectedVideo instanceof TvRecording);
    }

    /**
     * With thumbnails off, seek gestures stay inside the glue; with them on, the player follows
     * start, position and end for preview frames.
     */
    @Override
    protected void onUserSeekStarted() {
        if (CONFIG_USE_THUMBS) {
            mPlayer.onUserSeekStarted();
        }
    }

    @Override
    protected void onUserSeekPositionChanged(long newPositionMs) {
        if (CONFIG_USE_THUMBS) {
            mPlayer.onUserSeekPositionChanged(newPositionMs);
        }
    }

    @Override
    protected void onUserSeekFinished(boolean applyPosition) {
        if (CONFIG_USE_THUMBS) {
            mPlayer.onUserSeekFinished(applyPosition);
        }
    }

    /**
     * Besides hiding the overlay, this hides the recently watched list, ends any seek in progress,
     * dismisses the AI tooltip, makes the pause button the default focus again and stops progress
     * updates. Focus then returns to the ad controls if they own it.
     */
    @Override
    public void hideControlsOverlay(boolean runAnimation) {
        SingleActivity parentActivity = (SingleActivity) getActivity();
        if (parentActivity == null) {
            return;
        }

        View rootView = getView();
        if (rootView == null) {
            return;
        }

        parentActivity.hideRecentlyWatchedFragment(runAnimation);

        scheduleSeekStop();

        if (aiOnboardingTooltip != null) {
            aiOnboardingTooltip.dismiss();
        }
        super.hideControlsOverlay(runAnimation);

        // The next showing of the controls then starts focused on the pause button, not the
        // progress bar.
        if (getVerticalGridView() != null && !mPlayerGlue.isFocusPauseButton()) {
            mPlayerGlue.setFocusPauseButton(true);
        }

        if (mPlayerAdapter != null) {
            mPlayerAdapter.onHideControlsOverlay();
            mPlayerAdapter.setProgressUpdatingEnabled(false);
        }
        focusAd();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        // Entering picture-in-picture removes the controls; leaving it shows them again with
        // animation.
        if(isInPictureInPictureMode){
            hideControlsOverlay(false);
        }else{
            showControlsOverlay(true);
        }
    }

    /**
     * The picture-in-picture state is read before super.onPause. The media session stays active
     * when playing in PiP or visible behind, so system controls keep working there.
     */
    @Override
    public void onPause() {
        ItvLog.d(TAG, "onPause, " + getActivity());
        mIsInPictureInPicture = TvUtils.isInPictureInPicture(getActivity());
        if (!isPlayingOutsideApp() && mSession != null && mSession.isActive()) {
            setMediaSessionActive(false);
        }
        // The AI companion is closed when going into picture-in-picture, as the small window has
        // no room for it.
        if(mIsInPictureInPicture && isAiCompanionVisible()){
            hideAiFragment();
        }
        super.onPause();
    }

    /**
     * Reattaches the player to the activity and, after a suspension, restores the session metadata
     * and the saved surface. It then resubscribes the managers callback, unsubscribing first so it
     * is not registered twice.
     */
    @Override
    public void onResume() {
        super.onResume();
        ItvLog.d(TAG, "onResume, " + getActivity());
        if (mPlayer != null) {
            mPlayer.onAttach(getActivity());
        }
        // Only a suspended player needs its metadata and surface restored; otherwise new surfaces
        // arrive through onSetVideoSurface.
        if (mIsPlayerSuspended && mSelectedVideo != null) {
            setSessionMetadata();

            if (mSurface != null) {
                mPlayer.setVideoSurface(mSurface);
            }
        }
        mIsPlayerSuspended = false;
        mIsInPictureInPicture = false;

        if (mSession != null) {
            setMediaSessionActive(true);
        }

        Promise<ManagerHolder> promise = hope(ItvSession.getInstance().home());
        promise.unsubscribe(managerHolderCallback);
        promise.subscribeRecurring(managerHolderCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerReceivers();
    }

    /**
     * Releases the binge subscription, AI panel, parental check, media session and receivers. The
     * player is suspended after super.onStop, so it is held by the application rather than
     * destroyed.
     */
    @Override
    public void onStop() {
        ItvLog.d(TAG, "onStop");
        if (mBingeDataPromise != null) {
            mBingeDataPromise.unsubscribe(this);
        }
        hideAiFragment();
        playbackHandler.cancelParentalCheck();
        if (mSession != null) {
            // Reporting is stopped before the session is released, so no queued report sees the
            // released session.
            stopPlaybackReportingService();
            mSession.release();
            mSession = null;
        }
        unregisterReceivers();
        super.onStop();
        suspendPlayer();
    }

    /**
     * Hands an active player to the application, so it outlives this fragment's view. The
     * suspended flag makes repeated calls harmless and freezes curtain and surface changes until
     * onResume.
     */
    public void suspendPlayer() {
        ItvLog.d(TAG, "suspendPlayer");
        setPlaybackStarted(false);
        if (mSession != null && mSession.isActive()) {
            setMediaSessionActive(false);
        }
        if (mPlayer != null && mPlayer.isActive() && !mIsPlayerSuspended) {
            mIsPlayerSuspended = true;
            Activity activity = getActivity();
            if (activity != null) {
                AndroidTvApp.getInstance().holdPlayer(mPlayer, activity);

                // autoplay on return only when playback was not in front
                SingleActivity.setAutoplay(activity.getIntent(),
                        !isPlaybackToFront());
            }
        }
    }

    /**
     * Divides the player position by 1000 and truncates, so 95500 becomes 95. retryPlayback passes
     * this value as the restart position.
     */
    @Override
    public int getCurrentPosition() {
        return (int) (mPlayer.getCurrentPosition() / 1000);
    }

    @Override
    public void cancelPlaybackRequest() {
        if (mPlayer != null) {
            mPlayer.cancelPlaybackRequest();
        }
    }

    public void mute() {
        if (mPlayer != null) {
            mPlayer.mute();
        }
    }

    public void unmute() {
        if (mPlayer != null) {
            mPlayer.unmute();
        }
    }

    /**
     * Builds the concurrency message twice. The one built with the last flag false is kept in
     * errorMessage for the ErrorFragment, and the one built with true is shown in the overlay. A
     * positive stream limit uses tag -2, which offers the details button; otherwise -3.
     */
    public void showPrmConcurrencyError(int streamLimit, List<IdTitle> devicesCurrentlyPlaying) {
        Context context = mPlaybackBackground.getContext();

        errorMessage = PRMManager.buildConcurrencyProblemErrorMessage(streamLimit, devicesCurrentlyPlaying, ", ", context, false);

        showErrorInfo(streamLimit > 0 ? -2:  -3,
                PRMManager.buildConcurrencyProblemErrorMessage(streamLimit, devicesCurrentlyPlaying, ", ", context, true));
    }

    /**
     * Handles a player error. Smart highlights get a toast and leave playback, concurrency errors
     * show their own overlay, and a first register-expired error retries. Except for that retry,
     * every branch then clears the playable, closes the AI panel, shows the generic overlay if
     * none was shown, and reports finish.
     */
    @Override
    public void onError(int what, CharSequence errorMessage) {
        boolean errorInfoDisplayed = false;
        Exception newErrorDetail = mPlayer.getErrorDetails();
        Exception oldErrorDetail = mLastErrorDetail;
        // The detail is saved before branching, so the next error can compare against this one.
        mLastErrorDetail = newErrorDetail;
        if (mSelectedVideo != null && mSelectedVideo instanceof ItvSmartHighlightObject) {
            Toast.makeText(getActivity(), getResources().getString(R.string.smart_highlight_video_playback_error_message), Toast.LENGTH_LONG).show();
            if (playbackDelegate != null && mReportFinishPlayback) {
                playbackDelegate.onFinishPlayback(false, null);
            } else {
                // Without a delegate to finish playback, the smart highlight's details screen
                // opens instead.
                SingleActivity.presentDetails(getActivity(), mSelectedVideo, -1, "SmartHighlightHome");
            }
        } else if (newErrorDetail instanceof PRMManager.ConcurrencyCheckException) {

            PRMManager.ConcurrencyCheckException concurrencyCheckException =
                    (PRMManager.ConcurrencyCheckException) newErrorDetail;

            PRMManager.ConcurrencyCheckResponse response = concurrencyCheckException.getConcurrencyCheckResponse();

            showPrmConcurrencyError(response.streamLimit, response.devicesCurrentlyPlaying);
            errorInfoDisplayed = true;
        } else if (newErrorDetail instanceof PRMManager.RegisterExpiredException &&
                !(oldErrorDetail instanceof PRMManager.RegisterExpiredException)) {
            retryPlayback();
            return;
        }
        // An edge response code of 482 replaces the message with the auth-server-unreachable text
        // before the overlay is shown.
        if (mLastErrorDetail instanceof EdgeCommException && ((EdgeCommException) mLastErrorDetail).getResponseCode() == 482) {
            errorMessage = ErrorStringHelper.getString(getContext(), R.string.login_msg_er_auth_server_unreachable);
        }
        playbackHandler.cancelParentalCheck();
        analyticsReportPlaybackError();
        // Passing null clears the selected video and its resource. lastPlaybackRequestedVideo
        // still holds the content for the retry buttons.
        updatePlayable(null, null, null, 0, null, null, null);
        hideControlsOverlay(false);
        // The companion's state is noted before it closes, so showAIScreen can reopen it later.
        if(isAiCompanionVisible()){
            startPlaybackWithActiveAI=true;
        }
        hideAiFragment();
        if (!errorInfoDisplayed) {
            showErrorInfo(what, errorMessage);
        }
        onFinishPlayback(true, null);
    }

    /**
     * Code 99991 skips the overlay and only stops the buffering indicator. Without internet the
     * code becomes 49, which the overlay offers as a retry; otherwise the player's own error-code
     * message, if it has one, replaces the text.
     */
    private void showErrorInfo(int what, CharSequence errorMessage) {
        if (what != 99991) {
            int retryError;
            if (!SharedUtils.isConnectedToInternet(getActivity())) {
                retryError = 49;
            } else {
                retryError = what;
                SharedPlayer player = (SharedPlayer) getPlayer();
                if (player.hasPlaybackErrorCode()) {
                    errorMessage = player.getPlayerErrorCodeMessage();
                }
            }
            errorInfoView.setData(lastPlaybackRequestedVideo, getCurrentChannelLineupName(), managersHolder, retryError, errorMessage);
            errorInfoView.show(true);
            CharSequence message = ErrorCodeInfoData.Companion.create(retryError, errorMessage, getResources()).getDescription();
            tryShowNonFullscreenError(message);
        }
        onBufferingStateChanged(false);
    }

    /**
     * Only the in-app picture-in-picture case gets a toast, and only when the description is not
     * empty.
     */
    private void tryShowNonFullscreenError(CharSequence message) {
        FragmentActivity activity = getActivity();
        if (activity instanceof SingleActivity) {
            SingleActivity singleActivity = (SingleActivity)activity;
            if (!TextUtils.isEmpty(message) && singleActivity.getInappPipHelper().isInPIP()) {
                Toast.makeText(singleActivity, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String getCurrentChannelLineupName() {
        if (playbackDelegate != null) {
            return playbackDelegate.getCurrentChannelLineupDisplayName();
        } else {
            return null;
        }
    }

    /**
     * Order matters: the player must exist before the adapter and the seek provider wrap it, and
     * the glue is built last from the adapter and seek provider.
     */
    private void initializePlayer() {
        ensureCorrectPlayer();
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mPlayerAdapter = new CustomPlayerAdapter(getActivity(), mPlayer, audioManager, this);
        mSeekProvider = new SeekDataProvider(getContext(), mPlayer, mPlayerAdapter);
        initializeGlue();
    }

    public void setPlaybackStarted(boolean isPlaybackStarted) {
        this.isPlaybackStarted = isPlaybackStarted;
    }

    /**
     * Prepares a fresh start. It sets the titles, shows the curtain and schedule info as
     * requested, and picks the right player type. It then captures the request in a StagingRequest
     * and hands off to performStaging, which may play an ad break before the adapter starts.
     */
    private void startPlayback(boolean continuePlay, boolean showCurtain, Boolean fullScreenInfoForcedVisibility, ExtraStartPlaybackParams extraStartPlaybackParams) {
        ItvLog.d(TAG, "startPlayback");
        setPlaybackStarted(false);
        DetailedInfoProvider detailedInfoProvider = ItvSession.getInstance().getSessionData().getInfoProvider();
        String title = detailedInfoProvider.getMainTitle(mSelectedVideo);
        mPlayerGlue.setTitle(title);
        String subTitle = detailedInfoProvider.getSeasonEpisodeFullTitle(getActivity(), mSelectedVideo);
        // Without a season and episode subtitle, genres fill the subtitle for content that has
        // them.
        if (!TextUtils.isEmpty(subTitle)) {
            mPlayerGlue.setSubtitle(subTitle);
        } else if (mSelectedVideo instanceof Genre) {
            mPlayerGlue.setSubtitle(detailedInfoProvider.getGenres((Genre) mSelectedVideo, 2));
        }
        if (audioSubtitlesHelper != null) {
            audioSubtitlesHelper.onNewPlaybackStart();
        }
        if (showCurtain) {
            showCurtain();
        }
        // The schedule info shows when forced on, or, when no value is forced, only for a new
        // start rather than a same-channel continuation.
        if (fullScreenInfoForcedVisibility != null ? fullScreenInfoForcedVisibility : !continuePlay) {
            if (playbackDelegate != null) {
                playbackDelegate.showScheduleInfo();
            }
        }
        // The player type depends on the new resource, so it is checked again before staging
        // captures the request.
        ensureCorrectPlayer();

        boolean ignoreBookmark = false;
        boolean forcePlaybackRestart = false;

        if(extraStartPlaybackParams != null){
            forcePlaybackRestart = extraStartPlaybackParams.isForcePlaybackRestart();
            ignoreBookmark = extraStartPlaybackParams.isIgnoreBookmark();
        }

        aiOnboardingPlaybackStarted = false;
        mPlayerAdapter.setIgnoreBookmark(ignoreBookmark);

        stagingRequest = new StagingRequest(mSelectedVideo, mPlayableResource,
                mMode, mPosition, continuePlay, forcePlaybackRestart, mSecondaryResourcePromise);
        // The runnable reads the stagingRequest field at run time; startPlayback replaces the
        // field and the runnable together.
        stagingRunnable = () -> {
            ItvLog.d(TAG, "stagingRunnable, position: " + mPosition + ", content: " + mSelectedVideo);
            mPlayerAdapter.start(stagingRequest.selectedVideo, stagingRequest.playableResource,
                    stagingRequest.mode, stagingRequest.positionSec,
                    stagingRequest.continuePlay, stagingRequest.forcePlaybackRestart,
                    stagingRequest.secondaryResourcePromise);

            SingleActivity activity = (SingleActivity) getActivity();

            if (activity != null && activity.getFullScreenInfoFragment() != null) {
                activity.getFullScreenInfoFragment().checkVoiceReminder();
            }
        };
        // Staging decides between an ad break and a direct start; the adapter only starts once
        // stagingRunnable runs.
        performStaging();
    }

    /**
     * Saves the current position for ads, then either starts the content directly (no ad URL, or
     * playback not in front) or stops the adapter, hides the curtain and plays the ad break first.
     * A discarded ad stops playback; any other ad outcome starts the content.
     */
    private void performStaging() {

        SingleActivity activity = (SingleActivity) getActivity();
        if (activity == null) {
            return;
        }

        if (mPlayerAdapter.isPlaying() && mPlayer != null) {
            ItvLog.d(TAG, "performStaging - isPlaying now , current position: %d, current content: %s",
                    getCurrentPosition(), mPlayer.getCurrentContent());
            AdsHelper.updateLastPosition(getCurrentPosition(), mPlayer.getCurrentContent());
        }
        // Dropping queued posts means a start staged earlier but not yet run cannot override this
        // one.
        stagingHandler.removeCallbacksAndMessages(null);
        String adUrl = AdsHelper.getAdUrl(mPlayableResource.getVastUrl(), mSelectedVideo, playbackOrigin);
        if (!isPlaybackToFront() || TextUtils.isEmpty(adUrl)) {
            ItvLog.d(TAG, "performStaging - play video directly: " + mSelectedVideo);
            startAskedContent();
        } else {
            ItvLog.d(TAG, "performStaging - play ad break, url: " + adUrl);
            mPlayerAdapter.stopPlayback();
            onBufferingStateChanged(false);
            hideCurtain();
            activity.requestAndPlayAd(adUrl, new AdsPlayerControllerBase.Listener() {
                @Override
                public void onAdsFinished(AdsPlayerControllerBase.AdsFinishStatus finishStatus) {
                    ItvLog.d(TAG, "performStaging-onAdsFinished, finishStatus: " + finishStatus);
                    AdsHelper.sendContentAnalytics(finishStatus, null, null, mSelectedVideo);
                    if (finishStatus == AdsPlayerControllerBase.AdsFinishStatus.DISCARDED) {
                        AdsHelper.onAdDiscarded();
                        stopPlayback();
                    } else {
                        startAskedContentAfterAd();
                    }
                }

                @Override
                public void onAdsFocusRequested() {
                }
            });
        }
    }

    /**
     * Unlike the direct path, the ad path requests the schedule info again before starting the
     * content.
     */
    private void startAskedContentAfterAd(){
        if (playbackDelegate != null) {
            playbackDelegate.showScheduleInfo();
        }
        startAskedContent();
    }

    /**
     * Posting instead of running inline lets the clearing in performStaging cancel a start that is
     * superseded before it runs.
     */
    private void startAskedContent() {
        AdsHelper.onPlaybackStarted();
        stagingHandler.post(stagingRunnable);
    }

    /**
     * Chooses between NativePlayerImpl and MinervaPlayerImpl from the current resource, and
     * replaces the player only when the type differs. The surface, subtitles, aspect ratio, seek
     * provider, adapter and analytics listener are then moved to the new player.
     */
    private void ensureCorrectPlayer() {
        MinervaPlayer newPlayer = null;
        boolean encrypted = false;
        boolean isMulticast = false;
        boolean isHls = false;
        // Without a selected video there is no resource, so all three flags stay false and the
        // library player is chosen.
        PlayableResource playableResource = (mSelectedVideo != null
                ? PlaybackUtils.getPlaybackResource(mSelectedVideo, mMode, mPlayableResource)
                : null);
        if (playableResource != null) {
            encrypted = playableResource.isEncrypted();
            switch (playableResource.getPlayableProtocol()) {
                case IGMP:
                case IGMPV3:
                    isMulticast = true;
                    break;
                case HLS:
                    isHls = true;
                    break;
                default:
                    break;
            }
        }

        // Expanded, native is used when the stream is encrypted multicast, or multicast without
        // library support, or encrypted HLS with native encrypted-HLS support enabled. Example:
        // unencrypted HLS gives false, so MinervaPlayerImpl; encrypted IGMP gives true, so
        // NativePlayerImpl.
        boolean shouldUseNative = !((!encrypted || !isMulticast)
                && (!isMulticast || PlayableImpl.SUPPORT_MULTICAST_PLAYER_LIBRARY)
                && (!encrypted || !isHls || !PlayableImpl.SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE));

        if (shouldUseNative && !(mPlayer instanceof NativePlayerImpl)) {
            newPlayer = new NativePlayerImpl(getContext());
        } else if (!shouldUseNative && !(mPlayer instanceof MinervaPlayerImpl)) {
            newPlayer = new MinervaPlayerImpl(getActivity());
        }

        if (newPlayer != null) {
            // The old player's subtitle view is removed and the player destroyed before the field
            // is overwritten, while the old reference is still available.
            if (mPlayer != null) {
                removeSubtitleView();
                mPlayer.destroyPlayer();
            }

            mPlayer = newPlayer;
            newPlayer.onAttach(getActivity());

            if (mVideoSurface != null) {
                mVideoSurface.setVisibility(View.INVISIBLE);
                mVideoSurface.setVisibility(View.VISIBLE);
                addSubtitlesView((ViewGroup) mVideoSurface.getParent());
            }

            // An aspect ratio of 0 is not passed on, which leaves the new player's default.
            if (videoAspectRatio != 0) {
                newPlayer.setVideoAspectRatio(videoAspectRatio);
            }

            if (mSeekProvider != null) {
                mSeekProvider.setPlayer(newPlayer);
            }

            if (mPlayerAdapter != null) {
                mPlayerAdapter.setPlayer(newPlayer);
            }

            // The analytics listener belongs to the player instance, so it is set again on each
            // new player.
            setPlayerAnalyticsListenerIfNeeded();
        }
    }

    @Override
    public boolean allowAutoShowControlsOverlay() {
        // Automatic overlay showing is turned off whenever native encrypted-HLS playback is
        // supported.
        return !PlayableImpl.SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE;
    }

    private void setPlayerGoogleAnalyticsEventListener() {
        mPlayer.setGoogleAnalyticsEventListener(googleAnalyticsEventListener);
    }

    /**
     * The listener is attached only when the analytics view should show; otherwise null clears it
     * on the player.
     */
    private void setPlayerAnalyticsListenerIfNeeded() {
        if (mPlayer != null) {
            mPlayer.setAnalyticsListener(playerAnalyticsSettings.shouldShowPlayerAnalyticsView() ?
                    analyticsListener :
                    null);
        }
    }

    private void clearPlayerAnalyticsListener() {
        if (mPlayer != null) {
            mPlayer.setAnalyticsListener(null);
        }
    }

    /**
     * Shared end-of-playback step: stops the parental recheck, notifies the delegate when
     * reporting is enabled, and ends any seek in progress.
     */
    private void onFinishPlayback(boolean restricted, ExtraStopPlaybackParams params) {
        playbackHandler.cancelParentalCheck();
        if (playbackDelegate != null && mReportFinishPlayback) {
            playbackDelegate.onFinishPlayback(restricted, params);
        }
        scheduleSeekStop();
    }

    public boolean isRecording(){
        return isRecording;
    }

    private void addRSButtons() {
        addRSButtons(false);
    }

    /**
     * Sets the record button state. For recordable TV assets it fetches the future task when the
     * overlay is visible or a toggle is requested; otherwise it shows a recordable state and
     * defers the lookup. Any other content gets no record button.
     */
    private void addRSButtons(final boolean startStopRecording) {
        if (isRecordableAsset() && mSelectedVideo instanceof ItvTvAssetObject) {
            if (startStopRecording || isControlsOverlayVisible()) {
                mIsPendingRSButtonsUpdate = false;
                hope(((TvProgram)mSelectedVideo).getFutureTaskPromise()).subscribe(new Promise.UICallback<RecordingsDataManager_v3.RecordChunk>(this) {
                    @Override
                    protected void onArrival(RecordingsDataManager_v3.RecordChunk result) {
                        ItvLog.d(TAG, "addRSButtons | mSelectedVideo.getFutureTaskPromise().onArrival()");
                        ongoingRecTask = result;
                        // A task counts as recording unless it is absent or disabled.
                        isRecording = ongoingRecTask != null && ongoingRecTask.status != ScheduleStatus.TASK_DISABLED;
                        mPlayerGlue.setRecordable(true, isRecording, true);
                        // A deferred record-key press is applied only after the task is known, so
                        // the toggle acts on the real recording state.
                        if (startStopRecording) {
                            mPlayerGlue.toggleRecordingState();
                        }
                    }

                    @Override
                    protected void onError(Exception ex) {
                        ItvLog.d(TAG, "addRSButtons | mSelectedVideo.getFutureTaskPromise().onError()");
                        mPlayerGlue.setRecordable(false, isRecording, false);
                    }
                });
            } else {
                // Shown as recordable without a fetch. The pending flag makes the next overlay
                // showing or record key fetch the real state.
                mPlayerGlue.setRecordable(true, isRecording, true);
                mIsPendingRSButtonsUpdate = true;
            }
        } else {
            mIsPendingRSButtonsUpdate = false;
            mPlayerGlue.setRecordable(false, false, false);
        }
    }

    public void onSecondaryActionsChanged(){
        tryShowTrickplayForAiOnboarding();
    }

    /**
     * Starts the AI readiness check on the shared handler; checkRunnable then decides on the
     * content update.
     */
    private void setAiCompanionButton() {
        playbackHandler.post(checkRunnable);
    }
    private void toggleRecordingState() {
        // With the state still unknown, the toggle goes through a fetch first, so it acts on the
        // fetched state.
        if (mIsPendingRSButtonsUpdate) {
            addRSButtons(true);
        } else {
            mPlayerGlue.toggleRecordingState();
        }
    }

    /**
     * Needs TV content that is not a smart highlight, a loaded recordings manager, and the
     * recordings manager's own recordability check.
     */
    private boolean isRecordableAsset() {
        return mSelectedVideo instanceof TvProgram && !(mSelectedVideo instanceof ItvSmartHighlightObject)
                && managersHolder != null && managersHolder.recordings_v3 != null
                && RecordingsDataManager_v3.isRecordable(mSelectedVideo);
    }

    /**
     * With thumbnails enabled, media rewind and fast-forward act like D-pad left and right, so
     * they reach the same stepwise seek below.
     */
    private int remapKeys(int keyCode){
        if (CONFIG_USE_THUMBS) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        return keyCode;
    }

    /**
     * Returns true when the key is consumed here. Keys pass through untouched while the error
     * overlay, a guidance fragment or the AI companion is on screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (errorInfoView.isShowing()) {
            return false;
        }
        if (isPlaybackGuidanceFragmentShown()) {
            return false;
        }
        if (isAiCompanionVisible()) {
            return false;
        }

        int keyCode = remapKeys(event.getKeyCode());

        boolean keyIsUp = event.getAction() == KeyEvent.ACTION_UP;

        // Any other key pressed down ends fast-forward or rewind mode. Select, play-pause,
        // fast-forward and rewind are exempt.
        if (!keyIsUp) {
            exitFFWRewindMode(keyCode);
        }

        // Down events of these action keys are consumed here; their action runs on the matching up
        // event in the switch below.
        if (isAdditionalButtonAction(keyCode)) {
            if (!keyIsUp) {
                return true;
            }
        }

        // During a PPV free preview, only the listed media keys are consumed, and none of them
        // acts. All other keys, navigation included, pass through.
        if (isProgramInFreePreview()) {
            return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_RECORD ||
                    keyCode == KeyEvent.KEYCODE_F5 || keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        }

        switch (keyCode) {
            // The stream restarts on the up event; both down and up are consumed.
            case KeyEvent.KEYCODE_F5:
                if (keyIsUp) {
                    mPlayerAdapter.restartStream();
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (keyIsUp) {
                    // When pause is not allowed, as for live TV without network pause, a toast
                    // explains instead.
                    if (isPauseEnabled()) {
                        mPlayerGlue.togglePlayPauseFromKeyCode(getActivity());
                    } else {
                        showInteractionDisabledToast();
                    }
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (keyIsUp) {
                    if (isPauseEnabled()) {
                        mPlayerGlue.pauseFromKeyCode(getActivity());
                    } else {
                        showInteractionDisabledToast();
                    }
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (keyIsUp) {
                    mPlayerGlue.toggleStopFromKeyCode();
                }
                return true;

            case KeyEvent.KEYCODE_CAPTIONS:
                // The captions key is flagged to analytics before the audio and subtitle panel
                // opens, and is ignored while the binge panel or a non-playback screen is in
                // front.
                if (keyIsUp && isPlaybackToFront()
                        && !isBingeVisible()) {
                    if (getActivity() instanceof SingleActivity) {
                        ((SingleActivity)getActivity()).getAnalyticsListener().setRCCaptionsButtonPressed(true);
                    }
                    toggleSubCcSelection();
                }

                return true;
            case KeyEvent.KEYCODE_INFO:
                // On the playback screen, INFO opens the current content's details; elsewhere it
                // opens the focused asset.
                if (keyIsUp && isPlaybackToFront()) {
                    if (!isBingeVisible() && !(mSelectedVideo instanceof ItvSmartHighlightObject)) {
                        showInfo();
                    }
                } else if (keyIsUp) {
                    showFocusedAsset();
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (keyIsUp) {
                    mPlayerGlue.playFromKeyCode(getActivity());
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Rewind and fast-forward act on key down and focus the progress bar first. Up
                // events, or presses off the playback screen, are not consumed here.
                if (isPlaybackToFront() && !keyIsUp && !isBingeVisible()) {
                    focusProgressBar();
                    mPlayerGlue.rewind();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (isPlaybackToFront() && !keyIsUp && !isBingeVisible()) {
                    focusProgressBar();
                    mPlayerGlue.fastForward();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_RECORD:
                if (isRecordableAsset()) {
                    if (keyIsUp) {
                        toggleRecordingState();
                    }
                    return true;
                }
                break;

            // D-pad right seeks only when the overlay is hidden, or when the event is a
            // CustomKeyEvent whose original key was something else. Otherwise the key is left for
            // navigating the visible controls.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isPlaybackToFront()) {
                    // The progressive skip is told whether the key is down or up, on every press
                    // while playback is in front.
                    mPlayerGlue.progressiveSkip.setKeyAction(!keyIsUp);
                    if (!keyIsUp && !isBingeVisible() && !isInSeek()
                            && (!isControlsOverlayVisible() ||
                            (event instanceof CustomKeyEvent && ((CustomKeyEvent)event).getOriginalEventKey() != KeyEvent.KEYCODE_DPAD_RIGHT))) {
                        focusProgressBar();
                        mPlayerGlue.getSeekViewHolder().onForward();
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isPlaybackToFront()) {
                    mPlayerGlue.progressiveSkip.setKeyAction(!keyIsUp);
                    if (!keyIsUp && !isBingeVisible() && !isInSeek()
                            && (!isControlsOverlayVisible() ||
                            (event instanceof CustomKeyEvent && ((CustomKeyEvent)event).getOriginalEventKey() != KeyEvent.KEYCODE_DPAD_LEFT))) {
                        focusProgressBar();
                        mPlayerGlue.getSeekViewHolder().onBackward();
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    /**
     * Leaves fast-forward or rewind mode for any key except select, play-pause, fast-forward and
     * rewind.
     */
    private void exitFFWRewindMode(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                && keyCode != KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (mPlayerAdapter.isInFastForwardRewind()) {
                mPlayerAdapter.exitFastForwardRewind();
            }
        }
    }

    /**
     * Moves focus off the pause button onto the progress bar and shows the overlay without
     * animation, so the seek can be seen.
     */
    private void focusProgressBar() {
        if (isPlaybackToFront()) {
            mPlayerGlue.setFocusPauseButton(false);
            resetFocus();
            showControlsOverlay(false);
        }
    }

    private static boolean isAdditionalButtonAction(int key) {
        return key == KeyEvent.KEYCODE_MEDIA_RECORD || key == KeyEvent.KEYCODE_F5
                || key == KeyEvent.KEYCODE_CAPTIONS
                || isAdditionalButtonActionInBackgroundPlayback(key);
    }

    /**
     * Keys handled even during background playback. It is public and static so other classes can
     * test keys against the same list.
     */
    public static boolean isAdditionalButtonActionInBackgroundPlayback(int key) {
        return key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_STOP
                || key == KeyEvent.KEYCODE_MEDIA_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_PLAY
                || key == KeyEvent.KEYCODE_INFO;
    }

    /**
     * With no subtitle tracks a toast is shown and the controls are hidden, instead of an empty
     * panel.
     */
    private void toggleSubCcSelection() {
        if (mPlayer.hasSubtitleTracks()) {
            displayAudioAndSubtitleOptions();
        } else {
            toast(R.string.msg_no_subtitles, Toast.LENGTH_LONG);
            hideControlsOverlay(false);
        }
    }

    private void setupAdapter() {

    }

    /**
     * Updates the record button, then asks the recordings manager to record. Success and failure
     * both refresh the buttons. An insufficient-quota error opens the quota screen and sets the
     * return path to full screen with the current back-stack depth.
     */
    public void startRecording() {
        showControlsOverlay(false);
        focusOnRecordButton();
        if (managersHolder.recordings_v3 != null) {
            mPlayerGlue.setRecordable(true, false, false);
            Promise<String> recordPromise = managersHolder.recordings_v3.promiseRecord(mSelectedVideo, ongoingRecTask);
            recordPromise.subscribe(new Promise.UICallback<String>(this) {
                @Override
                protected void onArrival(String result) {
                    showConfirmation(R.string.rec_msg_nt_rec_started_fullscreen);
                    ItvLog.d(TAG, "startRecording()." + recordPromise.getTag() + ".onArrival()");
                    refresh();
                }

                @Override
                protected void onError(Exception ex) {
                    ItvLog.d(TAG, "startRecording()." + recordPromise.getTag() + ".onError()");
                    if(ex instanceof InsufficientQuotaException) {
                        InsufficientQuotaFragment.showQuotaFragment((SingleActivity)getActivity(), PlaybackFragment.this,
                                mSelectedVideo, new RecordingsDataManager_v3.RecordParameters());
                        ((SingleActivity)getActivity()).setGoBackToFullscreen(true);
                        ((SingleActivity)getActivity()).setFullscreenBackStackEntryCount(getActivity().getSupportFragmentManager().getBackStackEntryCount());
                    } else {
                        showError(R.string.rec_msg_er_create_recording);
                    }
                    refresh();
                }
            });
        }
    }

    /**
     * Stops the task that addRSButtons last fetched, then refreshes the buttons whether the stop
     * succeeds or fails.
     */
    public void stopRecording() {
        showControlsOverlay(false);
        focusOnRecordButton();
        if (managersHolder.recordings_v3 != null) {
            mPlayerGlue.setRecordable(true, true, false);
            hope(managersHolder.recordings_v3.promiseStopRecording(ongoingRecTask.id)).subscribe(new Promise.UICallback<String>(this) {
                        @Override
                        protected void onArrival(String result) {
                            ItvLog.d(TAG, "stopRecording().promiseStopRecording().onArrival()");
                            showConfirmation(R.string.rec_btn_stop_single_dip);
                            refresh();
                        }

                        @Override
                        protected void onError(Exception ex) {
                            ItvLog.d(TAG, "stopRecording().promiseStopRecording().onError()");
                            showError(R.string.rec_msg_er_stop_recording);
                            refresh();
                        }
                    });
        }
    }

    /**
     * By operator precedence this reads as (player exists and is in trailer mode) or the content
     * is a trailer object, so a trailer object counts even without a player.
     */
    public boolean isTrailer() {
        return mPlayer != null && mPlayer.getMode() == PlayMode.TRAILER || mSelectedVideo instanceof ItvTrailerObject;
    }

    public boolean isLiveTv() {
        return mPlayer != null && mPlayer.getMode() == PlayMode.LIVE;
    }

    /**
     * NPLT mode counts as restart TV here, but only for TV asset content.
     */
    public boolean isRestartTv() {
        return mPlayer != null
                && (mPlayer.getMode() == PlayMode.RESTART_TV || mPlayer.getMode() == PlayMode.NPLT)
                && mSelectedVideo instanceof ItvTvAssetObject;
    }

    public boolean isCatchupTV() {
        return mPlayer != null && mPlayer.getMode() == PlayMode.CUTV
                && mSelectedVideo instanceof ItvTvAssetObject;
    }

    /**
     * Only live TV can be in free preview; the PPV manager decides from the current content.
     */
    public boolean isProgramInFreePreview() {

        if (isLiveTv()) {
            CommonInfo commonInfo = getCurrentPlayback();

            if (commonInfo != null) {
                if (PpvUiMgr.getInstance().getPpvItemStatus(commonInfo) ==
                        Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW) {
                    return true;
                }
            }
        }

        return false;
    }

    public void activateDeactivateInappPip() {
        if(playbackDelegate!=null) {
            playbackDelegate.activateDeactivateInappPip();
        }
    }

    public void onInappPipActivationChanged(boolean isInPip) {
        if (mPlayerGlue != null) {
            mPlayerGlue.onUpdateInappPipState(isInPip);
        }
    }

    /**
     * Runs when a playback request is made. It records the request for retries, hides any earlier
     * error, and, when asked, runs the request-start handling.
     */
    @Override
    public void onVideoUpdated(CommonInfo videoInfo, PlayMode mode, boolean shouldCheckInitialPlaybackRequestedVideo) {
        this.lastPlaybackRequestedVideo = videoInfo;
        this.lastPlaybackRequestedPlayMode = mode;

        errorInfoView.hide(false);

        if (shouldCheckInitialPlaybackRequestedVideo) {
            onPlaybackRequestStart(videoInfo, mode);
        }
    }

    /**
     * Live programs are compared by channel, so a change of program on one channel is not a
     * change. A real change mutes (if the curtain feature is on and sound is not already muted),
     * shows the curtain and, unless disabled, the buffering spinner. onPlaybackStart undoes the
     * mute.
     */
    private void onPlaybackRequestStart(CommonInfo videoInfo, PlayMode mode) {
        if (videoInfo instanceof TvProgram && mode == PlayMode.LIVE) {
            videoInfo = ((TvProgram)videoInfo).getChannel();
        }
        // The comparison is by reference, so an equal but distinct object counts as a change.
        if (lastInitialPlaybackRequestedVideo != videoInfo) {
            lastInitialPlaybackRequestedVideo = videoInfo;
            if (showPlaybackCurtain && !mPlayerAdapter.isMuted()) {
                mIsMutedOnPlaybackChange = true;
                mPlayerAdapter.mute();
            }
            boolean hideBufferSpinner = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.hide_buffer_spinner);
            showCurtain();
            if (!hideBufferSpinner) {
                onBufferingStateChanged(true);
            }
        }
    }

    /**
     * Main entry for new or changed content. It decides between a new playback (full start), a
     * detail update of the running one, and an expedite update that only records the target. It
     * then refreshes the buttons and session metadata for non-null content.
     */
    @Override
    public void updatePlayable(CommonInfo playable, PlayableResource playableResource, PlayMode mode, int position, ExtraStartPlaybackParams extras,Promise<PlayableResource> secondaryResourcePromise, PlaybackOrigin playbackOrigin) {
        if (managersHolder == null) {
            return;
        }
        playbackHandler.cancelParentalCheck();
        // Must run before the fields below are overwritten, because it needs the previous
        // selection.
        addPlayableToRecentlyWatched(mSelectedVideo, playable);
        dismissBinge();
        isBingeAlreadyShown = false;
        Boolean fullScreenInfoForcedVisibility = null;
        boolean forcePlaybackRestart = false;
        boolean isExpediteUpdate = false;
        if (extras != null) {
            fullScreenInfoForcedVisibility = extras.getFullScreenInfoForcedVisibility();
            forcePlaybackRestart = extras.isForcePlaybackRestart();
            isExpediteUpdate = extras.isNewPlaybackExpediteUpdate();
        }
        boolean isNewPlayback = PlaybackUtils.isNewPlayback(playable, mode, position,
                PadinPadoutHelper.getDefaultStartTime(playableResource),
                mLastSelectedVideo, mLastMode);
        ItvLog.d(TAG, "updatePlayable(), isNewPlayback=" + isNewPlayback + ", playableResource=" + playableResource
                + ", mPlayableResource=" + mPlayableResource + ", isExpediteUpdate=" + isExpediteUpdate);
        boolean continuePlay = false;
        // Moving between live, restart and NPLT modes on the same channel is a continuation, which
        // skips the curtain and, unless forced, the schedule info.
        if ((mMode == PlayMode.LIVE || mMode == PlayMode.RESTART_TV || mMode == PlayMode.NPLT) 
                && (mode == PlayMode.LIVE || mode == PlayMode.RESTART_TV || mode == PlayMode.NPLT)) {
            continuePlay = FullScreenPlaybackInfo.isSameChannel(playable, mSelectedVideo);
        }
        if (!isExpediteUpdate) {
            mLastSelectedVideo = playable;
            mLastMode = mode;
        }
        // By precedence this is !continuePlay || (both modes RESTART_TV), with mMode still holding
        // the old mode. Example: LIVE to RESTART_TV on one channel shows no curtain, while
        // RESTART_TV to RESTART_TV on one channel does.
        boolean showCurtain = !continuePlay || mode == PlayMode.RESTART_TV && mMode == PlayMode.RESTART_TV;
        mPosition = position;
        mSelectedVideo = playable;
        mPlayableResource = playableResource;
        mSecondaryResourcePromise = secondaryResourcePromise;
        mMode = mode;

        this.playbackOrigin = playbackOrigin;
        ongoingRecTask = null;
        isRecording = false;
        // Each new playable starts without record state; the buttons fetch it again when shown.
        mIsPendingRSButtonsUpdate = true;
        Intent intent = getActivity().getIntent();
        SingleActivity.setPlayback("updatePlayable()", intent, mSelectedVideo, mPosition, mMode != null ? mMode.name() : null, playbackOrigin);
        if (!isExpediteUpdate) {
            if (isNewPlayback || forcePlaybackRestart) {
                // A new start resets the seek data. Null content resets the adapter's details
                // instead of starting anything.
                if (mSeekProvider != null) {
                    mSeekProvider.onResetPlayback();
                }
                if (playable == null) {
                    mPlayerAdapter.onResetDetails();
                } else {
                    startPlayback(continuePlay, showCurtain, fullScreenInfoForcedVisibility, extras);
                }
            } else if (playable != null) {
                // The same playback continues, so only details change. If the stream has already
                // started, the curtain and spinner left from the request are cleared.
                tryUnmuteIfIsMutedOnPlaybackChange();
                mPlayerAdapter.onUpdateDetails(mSelectedVideo);
                if (playbackDelegate != null && fullScreenInfoForcedVisibility != null && fullScreenInfoForcedVisibility) {
                    playbackDelegate.showScheduleInfo();
                }
                if (isPlaybackStarted() && mCurtain.getVisibility() == View.VISIBLE) {
                    hideCurtain();
                    onBufferingStateChanged(false);
                }
                if (isPlaybackStarted()) {
                    mPlayerAdapter.resetWaitingForNewPlayback();
                }
            }

        } else {
            // An expedite update plays nothing. When its URI differs from both the previous
            // expedite target and the last real playback, the adapter is warned that a new
            // playback is coming.
            if (playable != null && playable.getUri() != null
                    && mLastSelectedVideoExpediteUpdate != null
                    && !playable.getUri().equals(mLastSelectedVideoExpediteUpdate.getUri())
                    && (mLastSelectedVideo != null && !playable.getUri().equals(mLastSelectedVideo.getUri()))
            ) {
                ItvLog.d(TAG, "updatePlayable(), detected that new playback will start");
                mPlayerAdapter.onWillStartNewPlayback();
            }
            mLastSelectedVideoExpediteUpdate = playable;
        }

        if (mSelectedVideo != null && managersHolder != null) {
            mPlayerGlue.setHasRestartLiveAction(!(mSelectedVideo instanceof ItvSmartHighlightObject) && isRestartEnabled());
            mPlayerGlue.setStopVideoAction(mode);
            mPlayerGlue.setHasInfoBtn(!(mSelectedVideo instanceof ItvSmartHighlightObject) && mMode != PlayMode.UNKNOWN);
            boolean hasWwmBtn = WwmHelper.isEnabled(managersHolder.sessionData) &&
                    (mSelectedVideo instanceof ItvVodAssetObject || mSelectedVideo instanceof ItvTvAssetObject);
            mPlayerGlue.setHasWwmBtn(hasWwmBtn);
            // Makes the glue re-read the duration for the new content.
            mPlayerAdapter.getCallback().onDurationChanged(mPlayerAdapter);
            addRSButtons();
            setHasThirdPartyAppBtn();
            setSessionMetadata();
            setAiCompanionButton();
        }

        // The activity background is cleared unless a secondary view is in front.
        if (!(getActivity() instanceof SingleActivity && ((SingleActivity) getActivity()).isSecondaryViewToFront())) {
            ((BaseTvActivity) getActivity()).clearBackground();
        }
    }

    /**
     * In catch-up mode, the restart button depends on catch-up availability; in every other mode,
     * on restart-TV availability.
     */
    public boolean isRestartEnabled() {
        if (mMode == PlayMode.CUTV) {
            return PlaybackUtils.hasCatchupTv(mSelectedVideo);
        } else {
            return PlaybackUtils.hasRestartTv(mSelectedVideo);
        }
    }

    /**
     * Live TV can be paused only with network pause; other modes always allow pause.
     */
    public boolean isPauseEnabled() {
        if (mMode == PlayMode.LIVE) {
            return PlaybackUtils.hasNetworkPauseLiveTv(mSelectedVideo);
        } else {
            return true;
        }
    }

    /**
     * Adds the channel being left to the recently watched list if it was live and has been on
     * screen longer than the manager's threshold since the last live switch. It then restarts the
     * timer when a new live channel begins. Example: with a 10000 ms threshold, leaving after
     * 15000 ms adds the channel, leaving after 5000 ms does not.
     */
    private void addPlayableToRecentlyWatched(CommonInfo oldPlayable, CommonInfo currentPlayable) {
        if(ItvSession.getInstance().getEpg() == null)
            return;

        RecentlyWatchedChannelManager recentlyManager = ItvSession.getInstance().getEpg().getRecentlyWatchedChannelManager();
        TvChannel oldCHannel = FullScreenPlaybackInfo.getChannel(oldPlayable);
        TvChannel currentChannel = FullScreenPlaybackInfo.getChannel(currentPlayable);

        // Channels are compared by reference.
        if (FullScreenPlaybackInfo.isLiveTv(oldPlayable) && oldCHannel != null && oldCHannel != currentChannel) {
            if (lastPlaybackChangeTime > 0 && (System.currentTimeMillis() - lastPlaybackChangeTime) > recentlyManager.getEnterRecentChannelThresholdMillis()) {
                recentlyManager.addChannel(oldCHannel);
                ((SingleActivity) getActivity()).updateRecentlyWatchedFragment();
            }
        }

        if (oldCHannel != currentChannel && FullScreenPlaybackInfo.isLiveTv(currentPlayable) && currentChannel != null) {
            lastPlaybackChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * A suspended player is not active here even if the player itself reports active.
     */
    public boolean isActive() {
        return mPlayer != null && !mIsPlayerSuspended && mPlayer.isActive();
    }

    /**
     * Publishes the title, genre, year and a card image URL to the media session, and resends the
     * playback state with freshly computed actions. It also restarts the parental recheck for the
     * content. Requires mSelectedVideo to be non-null.
     */
    private void setSessionMetadata() {
        ensureMediaSession();
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mSelectedVideo.getTitle());
        if (mSelectedVideo instanceof Genre) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE,
                    ((Genre) mSelectedVideo).getGenre());
        }

        String timeString = null;
        if (mSelectedVideo instanceof VideoDetails) {
            timeString = ((VideoDetails) mSelectedVideo).getYear();
        } else if (mSelectedVideo instanceof TvProgram) {
            timeString = ((TvProgram) mSelectedVideo).getYear();
        }
        // A year that is not a plain number is left out rather than failing the whole metadata
        // build.
        if (!TextUtils.isEmpty(timeString)) {
            try {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, Long.parseLong(timeString));
            } catch (NumberFormatException ignore) {
            }
        }
        // The same dimension is used for width and height, so the card image is requested square.
        int thumbWidth = getResources().getDimensionPixelSize(R.dimen.playback_overlay_height);
        String imageUrl = UIUtils.getCardImageUrl(managersHolder.edge, mSelectedVideo, thumbWidth,
                thumbWidth);
        if (!TextUtils.isEmpty(imageUrl)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imageUrl);
        }
        mSession.setMetadata(builder.build());
        updateMediaSessionPlaybackState(mPlaybackState, getMediaSessionActions());
        playbackHandler.startParentalRecheck(mSelectedVideo, mMode);
    }

    public void exitRealPip() {
        setMediaSessionActive(false);
    }

    /**
     * Creates the session once, with callbacks for media buttons and transport controls, and
     * registers its controller with the activity. Later calls only reactivate it.
     */
    private void ensureMediaSession() {
        if (mSession == null) {
            mSession = new MediaSessionCompat(getActivity(), getResources().getString(R.string.app_name));
            mSession.setCallback(new MediaSessionCompatCallback());
            mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            setMediaSessionActive(true);
            MediaControllerCompat.setMediaController(getActivity(), mSession.getController());
        } else {
            setMediaSessionActive(true);
        }
    }

    /**
     * Reporting starts and stops with the session's active state. Returning early on an unchanged
     * state keeps a second reporting executor from starting.
     */
    private void setMediaSessionActive(boolean active) {

        if (mSession == null) {
            return;
        }

        if (mSession.isActive() == active) {
            return;
        }

        ItvLog.d(TAG, "MediaSession setActive:" + active);

        mSession.setActive(active);

        if(active)
            startPlaybackReportingService();
        else
            stopPlaybackReportingService();
    }

    /**
     * Seek, rewind and fast-forward are offered only when the adapter allows seeking. Previous and
     * next are offered only for VOD with an adjacent episode; the basic transport, search and
     * captions actions are always included.
     */
    private long getMediaSessionActions() {
        long actions = mPlayerAdapter.isSeekEnabled(false)
                ? PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_FAST_FORWARD
                : 0;
        actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_SET_CAPTIONING_ENABLED;
        if (mSelectedVideo instanceof ItvVodAssetObject) {
            ItvVodAssetObject vod = (ItvVodAssetObject) mSelectedVideo;
            if (vod.hasNextEpisode()) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }
            if (vod.hasPrevEpisode()) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }
        }

        return actions;
    }

    /**
     * Sends the playback state to the session every 10 seconds from one background thread, posting
     * the work itself to the main thread. Each call creates a new executor.
     */
    private void startPlaybackReportingService() {

        if (mSession == null) {
            return;
        }

        mScheduledExecutorService = Executors.newScheduledThreadPool(1);
        mScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // This runs on the executor thread and hands the report to the main thread.
                // shutdownNow interrupts it, and the check skips a report once interrupted.
                if (!Thread.currentThread().isInterrupted()) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // A report already queued on the main thread when shutdown happens is
                        // dropped by this check.
                        if (mScheduledExecutorService == null || mScheduledExecutorService.isShutdown()) {
                            return;
                        }
                        // mMediaSessionActions of 0 means no state was set yet, so the actions are
                        // computed now. Otherwise the last state and actions are re-sent.
                        if (mMediaSessionActions == 0)
                            setMediaSessionPlaybackState(mPlaybackState, getMediaSessionActions(), mPlayer.getCurrentPosition());
                        else
                            updateMediaSessionPlaybackState();
                    });
                }
            }
        }, 0, MEDIA_SESSION_REPORTING_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * shutdownNow also interrupts a report in progress, which the interrupt check in the task then
     * skips.
     */
    private void stopPlaybackReportingService() {

        if (mScheduledExecutorService == null) {
            return;
        }

        mScheduledExecutorService.shutdownNow();
    }

    /**
     * Fills in the last stored state and actions, taking the current player position.
     */
    private void updateMediaSessionPlaybackState() {
        updateMediaSessionPlaybackState(mPlaybackState, mMediaSessionActions);
    }

    private void updateMediaSessionPlaybackState(int state) {
        updateMediaSessionPlaybackState(state, mMediaSessionActions);
    }

    /**
     * All three overloads end here and take the position from the player at call time.
     */
    private void updateMediaSessionPlaybackState(int state, long actions) {
        setMediaSessionPlaybackState(state, actions, mPlayer.getCurrentPosition());
    }

    /**
     * The state and actions are stored even without a session, so later reports reuse them. The
     * speed is set to 1 whatever the state.
     */
    private void setMediaSessionPlaybackState(int state, long actions, long position) {
        mPlaybackState = state;
        mMediaSessionActions = actions;
        if (mSession == null) return;
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        playbackStateBuilder.setState(state, position, 1);
        playbackStateBuilder.setActions(actions);
        try {
            mSession.setPlaybackState(playbackStateBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CommonInfo getCurrentPlayback() {
        return mSelectedVideo;
    }

    public PlayMode getCurrentPlayMode() {
        return mPlayer != null ? mPlayer.getMode() : null;
    }

    public void onWatchWitnMeClick() {
        // Watch-with-me needs a session result, a player and selected content; without them the
        // click is ignored.
        if (getActivity() != null && managersHolder.edge.getSessionResult() != null && getPlayer() != null && mSelectedVideo != null) {
            WwmInfo wwmInfo = new WwmInfo(managersHolder.edge.getSessionResult(), (SharedPlayer) getPlayer(), mSelectedVideo);
            ((SingleActivity) getActivity()).requestWatchWithMe(wwmInfo);
        }
    }

    /**
     * For trailers the info button ends the trailer. Otherwise the details open, and the activity
     * is told to return to full screen at the current back-stack depth.
     */
    public void onInfoButtonClick() {
        if (isTrailer()) {
            stopPlayback();
        } else {
            showInfo(mSelectedVideo, true);
            ((SingleActivity) getActivity()).setGoBackToFullscreen(true);
            ((SingleActivity) getActivity()).setFullscreenBackStackEntryCount(getActivity().getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    public void showInfoIfNotTrailer() {
        if (!isTrailer()) {
            showInfo();
        }
    }

    public void showInfo() {
        showInfo(mSelectedVideo, true);
    }

    public void showInfo(CommonInfo videoInfo, boolean fullscreen) {
        SingleActivity.presentDetails(getActivity(), videoInfo, -1, fullscreen);
    }

    /**
     * Series open their details in non-full-screen form; other assets open full screen.
     */
    public void showFocusedAsset() {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            showInfo(activity.getFocusedAsset(),
                    !(activity.getFocusedAsset() instanceof ItvVodSeriesObject));
        }
    }

    private String mThirdPartyAppLink;

    void launchApplication() {
        if (mThirdPartyAppLink != null) {
            TvUtils.startApplication(getActivity(), mThirdPartyAppLink);
        }
    }

    /**
     * Asks the app library whether an app is set up for the current channel, program or VOD in
     * full screen. Only live-link channels get the button, and an auto-launch event starts the app
     * right away.
     */
    private void setHasThirdPartyAppBtn() {
        if (ItvSession.getInstance().getSessionData() != null &&
                ItvSession.getInstance().getSessionData().getAppListPromise() != null) {
            ItvSession.getInstance().getSessionData().getAppListPromise().subscribe(
                    new Promise.AbstractCallback<List<CommonInfo>>() {
                        @Override
                        protected void onArrival(List<CommonInfo> value) {
                            String channelId = null;
                            String programId = null;
                            String vodId = null;
                            // Which ids are set depends on the content: TV programs pass channel
                            // and program, VOD passes only its own id.
                            if (mSelectedVideo instanceof TvProgram) {
                                TvProgram selected = (TvProgram) mSelectedVideo;
                                channelId = String.valueOf(selected.getChannelId());
                                programId = String.valueOf(selected.getContentId());
                                vodId = null;
                            } else if (mSelectedVideo instanceof ItvVodAssetObject) {
                                channelId = null;
                                programId = null;
                                vodId = String.valueOf(
                                        ((ItvVodAssetObject) mSelectedVideo).getContentId());
                            }

                            String appName = null;
                            Pair<AppLibraryItem, AppLibraryItem.AppEvents> needs =
                                    AppLibraryItem.needLaunch(
                                            AppLibraryItem.AppEvents.Source.FullScreen, value, channelId, programId, vodId);
                            TvChannel channel = FullScreenPlaybackInfo.getChannel(mSelectedVideo);
                            if (needs != null && needs.second != null && channel != null && channel.getChannelType() == TvChannelUnit.ChannelType.LIVE_LINK) {
                                if (needs.first != null) {
                                    mThirdPartyAppLink =
                                            AppLibraryItem.constructLinkWithParams(getCurrentPlayback(),
                                                    needs.first, needs.second);

                                    appName = needs.first.getName();
                                    String imageLink = needs.first.getTrickplayImage();
                                    updateThirdPartyIcon(getActivity(), imageLink);
                                    // For auto-launch, the button is set before launching, so it
                                    // already shows when the user comes back.
                                    if (needs.second.isAutoLaunch()) {
                                        mPlayerGlue.setHasThirdPartyAppBtn(mThirdPartyAppLink != null,
                                                appName);
                                        launchApplication();
                                    }
                                }
                            } else {
                                mThirdPartyAppLink = null;
                            }
                            mPlayerGlue.setHasThirdPartyAppBtn(mThirdPartyAppLink != null, appName);
                        }

                        @Override
                        protected void onError(Exception ex) {
                            mPlayerGlue.setHasThirdPartyAppBtn(false, null);
                            ItvLog.d(TAG, "Error: setHasThirdPartyAppBtn failed");
                        }
                    });
        }
    }

    private void updateThirdPartyIcon(Context context, String iconLink) {
        if (!TextUtils.isEmpty(iconLink)) {
            if (Patterns.WEB_URL.matcher(iconLink.toLowerCase()).matches()) {
                ImagePromise bitmapPromise = ImagePromise.forURL(iconLink);
                if (bitmapPromise != null) {
                    bitmapPromise.subscribe(new Promise.UICallback<ImagePromise.Result>(PlaybackFragment.this) {
                        @Override
                        protected void onArrival(ImagePromise.Result result) {
                            if (result.bitmap != null) {
                                Bitmap bitmap = result.bitmap;
                                BitmapDrawable drawableIcon = new BitmapDrawable(getResources(), bitmap);
                                mPlayerGlue.setThirdPartyAppIcon(context, drawableIcon, null);
                            }
                        }

                        @Override
                        protected void onError(Exception ex) {
                            ItvLog.d(TAG, "Download trickplay bar icon failed - link: ");
                            mPlayerGlue.setThirdPartyAppIcon(context, null, null);
                        }
                    });
                }
            } else if (iconLink.startsWith("font://")) {
                try {
                    int hexaValue = Integer.parseInt(iconLink.replace("font://", ""), 16);
                    mPlayerGlue.setThirdPartyAppIcon(context, null, String.valueOf((char) hexaValue));
                } catch (NumberFormatException e) {
                    ItvLog.e(TAG, "Wrong hex value for the trickplay bar font icon ");
                    mPlayerGlue.setThirdPartyAppIcon(context, null, null);
                }
            }
        } else {
            mPlayerGlue.setThirdPartyAppIcon(context, null, null);
        }
    }

    /**
     * Runs the edge call inside a session promise that is held through hope() and poked. Its
     * result is not used.
     */
    @Override
    public void setWatchedStatus(final Playable playable, final int duration, final boolean complete) {
        ItvLog.d(TAG, "Setting watched to " + playable.getPlayableId());
        hope(ItvSession.getInstance().makePromise("Set Watched", new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                managersHolder.edge.setWatched(playable, duration, complete);
                return null;
            }
        })).poke();
    }

    @Override
    public void onOpenFinished() {
        mPlayerGlue.setStopVideoActionState(true);
    }

    /**
     * Keeps the screen on while playing. Ads pause the parental recheck, which restarts for
     * content, and the session reports playing.
     */
    @Override
    public void onPlayerPlay() {
        scheduleSeekStop();
        mPlayerGlue.refreshPlayPauseActionState();

        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (mPlayer.isAdDisplayed()) {
            playbackHandler.cancelParentalCheck();
        } else {
            playbackHandler.startParentalRecheck(mSelectedVideo, mMode);
        }
        updateMediaSessionPlaybackState(
                PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Lets the screen turn off again, stops the parental recheck, clears the stored playback info
     * and reports paused to the session.
     */
    @Override
    public void onPlayerPause() {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (playbackDelegate != null) {
                playbackDelegate.onPlaybackPause();
            }
        }

        playbackHandler.cancelParentalCheck();
        resetPlaybackData();
        updateMediaSessionPlaybackState(
                PlaybackStateCompat.STATE_PAUSED);
    }

    /**
     * Runs when new content starts playing. It clears the curtain, undoes the change mute,
     * refreshes tracks, padding and playback info, reports playing, and may start the AI
     * onboarding.
     */
    @Override
    public void onPlaybackStart() {
        aiOnboardingPlaybackStarted = true;
        setPlaybackStarted(true);
        hideCurtain();
        tryUnmuteIfIsMutedOnPlaybackChange();
        if (playbackDelegate != null) {
            playbackDelegate.onPlaybackStart();
        }
        updateAudioAndSubtitleOptions();
        updatePadinPadout();
        updatePlaybackData();
        updateMediaSessionPlaybackState(
                PlaybackStateCompat.STATE_PLAYING);
        tryShowTrickplayForAiOnboarding();
    }


    public boolean shouldShowAiTrickplayTooltip() {
        return managersHolder != null && managersHolder.itvSession.getAiOnboardingManager() != null &&
                managersHolder.itvSession.getAiOnboardingManager().shouldShowTrickplayTooltip();
    }

    /**
     * Opens the controls and focuses the AI button only when onboarding wants the tooltip and the
     * player is playing the selected content, checked by matching content ids. A tooltip already
     * showing is repositioned either way.
     */
    public void tryShowTrickplayForAiOnboarding() {
        if (shouldShowAiTrickplayTooltip() && isPlaybackToFront() && mPlayerGlue.hasAiButton() && mPlayer.isActive() &&
                aiOnboardingPlaybackStarted && mSelectedVideo != null && getPlayer().getCurrentContent() != null &&
                mSelectedVideo.getContentId().equals(getPlayer().getCurrentContent().getContentId())) {
            ItvLog.i(TAG, "tryShowTrickplayForAiOnboarding()");
            showControlsOverlay(false);
            tickle();
            mPlayerGlue.focusOnAiCompanionButton();
        }

        if (aiOnboardingTooltip != null && aiOnboardingTooltip.isShowing()) {
            ItvLog.i(TAG, "tryShowTrickplayForAiOnboarding(), aiOnboardingTooltip.updatePosition()");
            aiOnboardingTooltip.updatePosition();
        }
    }

    @Override
    public boolean isAiOnboardingInProgress() {
        if (managersHolder != null) {
            if (managersHolder.itvSession.getAiOnboardingManager() != null) {
                AiOnboardingManager aiOnboardingManager = managersHolder.itvSession.getAiOnboardingManager();
                return aiOnboardingManager.shouldShowOnboarding() || aiOnboardingManager.shouldShowTrickplayTooltip() ||
                        aiOnboardingTooltip != null && aiOnboardingTooltip.isShowing();
            }
        }

        return false;
    }

    private void tryUnmuteIfIsMutedOnPlaybackChange() {
        if (mIsMutedOnPlaybackChange) {
            mIsMutedOnPlaybackChange = false;
            mPlayerAdapter.unmute();
        }
    }

    /**
     * Resets the padding to 0 first, so no earlier values remain without a resource. It then
     * divides the fake-progress padding by 1000, so 120000 becomes 120.
     */
    private void updatePadinPadout() {
        if(mPlayerGlue != null)
            mPlayerGlue.setPadinPadout(0, 0);
        if (mPlayableResource != null && mPlayerGlue != null) {
            mPlayer.getDuration();
            int padin = (int) (mPlayerAdapter.getFakeProgressHelper().getPadin() / 1000);
            int padout = (int) (mPlayerAdapter.getFakeProgressHelper().getPadout() / 1000);
            mPlayerGlue.setPadinPadout(padin, padout);
        }
    }

    @Override
    public void onPlaybackComplete() {
        onFinishPlayback(false, null);
        dismissBinge();
        dismissSubtitlesPanel();
        resetPlaybackData();
        hideAiFragment();
        // Position -1 and no actions make up the stopped session state.
        setMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED, 0, -1);
    }

    /**
     * Retries in VOD and trailer modes don't show the curtain; all other known modes do.
     */
    @Override
    public void onPlaybackRetryStart() {
        if (getCurrentPlayMode() != null) {
            switch (getCurrentPlayMode()) {
                case VOD:
                case TRAILER:
                    break;
                default:
                    showCurtain();
                    break;
            }
        }
    }

    /**
     * A suspended player keeps its surface, except that a null surface is always passed on.
     */
    @Override
    public void onSetVideoSurface(Surface surface) {
        mSurface = surface;
        if (mPlayer != null && (!mIsPlayerSuspended || surface == null)) {
            showCurtain();
            mPlayer.setVideoSurface(surface);
        }
    }

    /**
     * Creates the binge lookup only once per content and only for Playable content, passing the
     * current parental lock state.
     */
    @Override
    public void prefetchBinge() {
        if (mBingeDataPromise == null && mPlayer != null && mPlayer.getCurrentContent() instanceof Playable) {
            mBingeDataPromise = managersHolder.edge.createBingePromise(
                    (Playable) mPlayer.getCurrentContent(), managersHolder.parental.isLocked());
            mBingeDataPromise.poke();
        }
    }

    public boolean isPlaybackToFront() {
        FragmentActivity parent = getActivity();
        return parent instanceof SingleActivity && ((SingleActivity) parent).isPlaybackToFront();
    }

    /**
     * The binge panel needs playback in the app and in front, no earlier showing for this
     * playable, no guidance fragment, controls or AI panel on screen, fulfilled home data and
     * Playable content.
     */
    private boolean shouldShowBinge() {
        return !isPlayingOutsideApp() && !isBingeAlreadyShown && !mIsPlayerSuspended
                && isPlaybackToFront() && !isPlaybackGuidanceFragmentShown()
                && !isControlsOverlayVisible()
                && ItvSession.getInstance().home().isFullfilled()
                && !isAiCompanionVisible()
                && mPlayer != null && mPlayer.getCurrentContent() instanceof Playable;
    }

    private boolean isPlayingOutsideApp() {
        return mIsInPictureInPicture || isVisibleBehind();
    }

    @Override
    public void showBinge() {
        DisplayableMessageQueue.getInstance().add(bingeDisplayableMessage);
    }

    @Override
    public void cancelBinge() {
        DisplayableMessageQueue.getInstance().remove(bingeDisplayableMessage);
    }

    /**
     * Returns whether the binge flow started. The conditions are checked again on arrival, because
     * the lookup is asynchronous and the screen may have changed meanwhile.
     */
    private boolean showBingeFromQueue(final long remainingTime) {
        if (!shouldShowBinge()) {
            ItvLog.i(TAG, "showBingeFromQueue: Skip binge showing!");
            return false;
        }
        prefetchBinge();
        mBingeDataPromise.subscribe(new Promise.UICallback<BingeObject>(this) {
            @Override
            protected void onArrival(BingeObject result) {
                if (shouldShowBinge()) {
                    isBingeAlreadyShown = true;
                    presentBinge(result, remainingTime);
                } else {
                    DisplayableMessageQueue.getInstance().remove(bingeDisplayableMessage);
                }
            }

            @Override
            protected void onError(Exception ex) {
                dismissBinge();
                DisplayableMessageQueue.getInstance().remove(bingeDisplayableMessage);
                ItvLog.w(TAG, "onError: Failed getting binge object!", ex);
            }
        });
        return true;
    }

    @Override
    public void scheduleSeekStop() {
        // Without the grid view the glue has no seek controls to stop.
        if (getVerticalGridView() != null) {
            mPlayerGlue.stopSeek();
        }
    }

    @Override
    public boolean isInSeek() {
        return mPlayerGlue.isInSeek();
    }

    @Override
    public void onFastForwardRewindStateChanged(String step, boolean negative) {
        this.mPlayerGlue.onFastForwardRewindStateChanged(step, negative);
    }

    @Override
    public void onFastForwardRewindTick() {
        tickle();
    }

    @Override
    public void onPadinPadoutValuesChanged() {
        updatePadinPadout();
    }

    @Override
    public void onGenericError(CharSequence message) {
        showErrorInfo(-3, message);
    }

    @Override
    public void stopAndShowInfo() {
        if (isPlaybackToFront()) {
            showInfoIfNotTrailer();
        }
        stopPlayback();
    }

    /**
     * Acts only on a change. Enabling reopens the AI companion if it is due on return to full
     * screen, and otherwise shows the controls; disabling hides visible controls.
     */
    @Override
    public void enablePlaybackControls(boolean enablePlaybackControls) {
        if (this.enablePlaybackControls != enablePlaybackControls) {
            this.enablePlaybackControls = enablePlaybackControls;
            boolean isControlsOverlayVisible = isControlsOverlayVisible();
            if (enablePlaybackControls && !isControlsOverlayVisible) {
                SingleActivity activity = (SingleActivity) requireActivity();

                if (activity.isShowAiOnGoBackToFullscreen()) {
                    activity.showAiCompanionFragment(true, false,"RCU_Back");
                } else {
                    showControlsOverlay(false);
                }
            } else if (!enablePlaybackControls && isControlsOverlayVisible) {
                hideControlsOverlay(false);
            }
        }
    }

    /**
     * Drops held promises, view references, the recordings listener, the binge queue entry and the
     * analytics hooks before the view goes away.
     */
    @Override
    public void onDestroyView() {
        ItvLog.d(TAG, "onDestroyView, " + getActivity());
        hopes.drop();
        mCurtain = null;
        mRootView = null;
        if (managersHolder != null && managersHolder.recordings_v3 != null) {
            managersHolder.recordings_v3.unregisterListener(recordingsDataListener);
            recordingsDataListener = null;
        }
        DisplayableMessageQueue.getInstance().remove(bingeDisplayableMessage);
        playerAnalyticsSettings.removeCallbacks(playerAnalyticsSettingsCallbacks);
        clearPlayerAnalyticsListener();
        super.onDestroyView();
    }

    /**
     * Registered in onStart and unregistered in onStop, so HDMI events are handled only while the
     * fragment is started.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);

        if (getActivity() != null) {
            ContextCompat.registerReceiver(getActivity(), mHDMIStateReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        }
    }

    private void unregisterReceivers() {
        if (mHDMIStateReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(mHDMIStateReceiver);
        }
    }

    /**
     * Stops playback, then uninitialises the player only if this fragment still owns it: not
     * suspended (held by the application) and the activity is not restarting.
     */
    @Override
    public void onDestroy() {
        ItvLog.d(TAG, "onDestroy(), " + getActivity());
        stopPlayback();
        boolean isCalledFromSingleActivityOnCreate = getActivity() instanceof SingleActivity
                && ((SingleActivity) getActivity()).isRestartingOrWillRestart();
        if (mPlayer != null && !mIsPlayerSuspended && !isCalledFromSingleActivityOnCreate) {
            ItvLog.d(TAG, "onDestroy, call mPlayer.destroyPlayer()");
            mPlayer.uninitPlayer();
        }
        if (captioningManager != null) {
            captioningManager.removeCaptioningChangeListener(systemCaptionChangeListener);
        }
        super.onDestroy();
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    public void stopPlaybackIfNotLiveTv() {
        if (!isLiveTv()) {
            stopPlayback(false);
        }
    }

    public void stopPlayback() {
        stopPlayback(false);
    }

    @Override
    public void stopPlayback(boolean restricted, ExtraStopPlaybackParams extraStopPlaybackParams) {
        stopPlayback(restricted, false, extraStopPlaybackParams);
    }

    public void stopPlayback(boolean restricted) {
        stopPlayback(restricted, false);
    }

    public void stopPlayback(boolean restricted, boolean playbackFinished) {
        stopPlayback(restricted, playbackFinished, null);
    }

    /**
     * Stops the adapter and pending handler work and reports finish. A restricted stop keeps the
     * session showing a restricted title; any other stop releases it. Without a session, finish is
     * reported only when the params ask for it.
     */
    public void stopPlayback(boolean restricted, boolean playbackFinished, ExtraStopPlaybackParams params) {
        if (isActive()) {
            GuidanceContainerFragment.removeInstance(getActivity());
        }
        if (playbackDelegate != null) {
            playbackDelegate.willStopPlayback();
        }
        setPlaybackStarted(false);
        if (mPlayerAdapter != null) {
            mPlayerAdapter.stopPlayback();
        }
        // Clears everything pending on the shared handler, including the AI polling and content
        // updates posted there.
        playbackHandler.removeCallbacksAndMessages(null);
        if (mSession != null) {
            onFinishPlayback(playbackFinished, params);
            if (restricted && mSession != null) {
                mSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                                getString(R.string.parental_lbl_restricted_content))
                        .build());
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED, 0, -1);
            } else if (mSession != null) {
                mSession.release();
                mSession = null;
            }
        } else if(params != null && params.isFinishPlaybackStop()){
            onFinishPlayback(playbackFinished, params);
        }
        hideControlsOverlay(false);
        stopPlaybackReportingService();
    }

    @Override
    public void stopPlaybackFullScrRemain(boolean restricted) {
        stopPlayback(restricted, true);
    }

    @Override
    public boolean isDisplayingPlaybackControls() {
        return isControlsOverlayVisible();
    }

    @Override
    public boolean isPlaybackStarted() {
        // Requires both an active, unsuspended player and a started flag set by onPlaybackStart.
        return isActive() && isPlaybackStarted;
    }

    public void updateBookmark() {
        if (mPlayer != null) {
            mPlayer.updateBookmark();
        }
    }

    /**
     * Record buttons are rebuilt only when the recordings manager exists.
     */
    private void refresh() {
        if (managersHolder.recordings_v3 != null) {
            addRSButtons();
        }
    }

    private void showConfirmation(@StringRes int msgId) {
        toast(msgId, Toast.LENGTH_SHORT);
    }

    private void showError(@StringRes int msgId) {
        toast(msgId, Toast.LENGTH_LONG);
    }

    private void toast(@StringRes int msgId, int duration) {
        // Messages go through ErrorStringHelper, so the string id is resolved by that helper
        // rather than directly.
        Toast.makeText(getActivity(), ErrorStringHelper.getString(getActivity(), msgId),
                duration).show();
    }

    @Override
    public void onAudioStart() {
        // Fills in the audio and subtitle action only if it has not been set yet.
        if (mPlayerGlue.isAudioAndSubtitlesActionValueNull()) {
            updateAudioAndSubtitleOptions();
        }
    }

    private void updateAudioAndSubtitleOptions() {
        if (mPlayer != null) {
            boolean isAudioAndSubtitlesAction = mPlayer.hasAudioTracks() || mPlayer.hasSubtitleTracks();
            mPlayerGlue.setHadAudioSubtitles(isAudioAndSubtitlesAction);
        }
    }

    public boolean focusOnPlayPauseButton() {
        if (mPlayerGlue != null && isControlsOverlayVisible()) {
            return mPlayerGlue.focusOnPlayPauseButton();
        } else {
            return false;
        }
    }

    /**
     * Asks the playback row presenter to run its reappear step on the first row, which resets
     * focus within the controls.
     */
    @Override
    public void resetFocus() {
        ItemBridgeAdapter.ViewHolder viewHolder = (ItemBridgeAdapter.ViewHolder) getVerticalGridView().findViewHolderForAdapterPosition(0);
        if (viewHolder != null && viewHolder.getPresenter() instanceof PlaybackRowPresenter) {
            PlaybackRowPresenter rowPresenter =
                    (PlaybackRowPresenter) viewHolder.getPresenter();
            rowPresenter.onReappear((RowPresenter.ViewHolder) viewHolder.getViewHolder());
        }
    }

    private void focusOnRecordButton() {
        if (isPlaybackToFront()) {
            mPlayerGlue.focusOnRecordButton();
        }
    }

    /**
     * Resolves at once when the content is not locked. Otherwise it reuses a parental fragment
     * already shown, or posts a new one into the guidance container, and returns that fragment's
     * unlock promise.
     */
    private Promise<CommonInfo> unlockParentalInPlayback(final CommonInfo data) {
        final SingleActivity activity = (SingleActivity) getActivity();
        if (activity == null) {
            return Promise.forError(new RuntimeException("Activity is null"));
        }
        if (!activity.isParentallyLocked(data)) {
            return Promise.forValue(data);
        }
        GuidanceContainerFragment guidanceFragment = (GuidanceContainerFragment) activity.getSupportFragmentManager().findFragmentByTag(GuidanceContainerFragment.TAG);
        Fragment parentalFragment = guidanceFragment != null ? guidanceFragment.getMainContainerFragmentInst() : null;
        if (!(parentalFragment instanceof ParentalFragment)) {
            parentalFragment = ParentalFragment
                    .newInstance(data, getCurrentChannelLineupName());
            final Fragment finalFragment = parentalFragment;
            // The fragment transaction is posted to the root view's queue, so it runs after the
            // current callback finishes.
            mRootView.post(() -> displayPlaybackGuidanceFragmentMainContainer(finalFragment));
        }
        return ((ParentalFragment) parentalFragment).getUnlockPromise();
    }

    protected void displayAudioAndSubtitleOptions() {
        audioSubtitlesHelper.displayAudioAndSubtitleOptions();
    }

    public void closePlaybackTopViews() {
        hideControlsOverlay(false);
        closPlaybackGuidanceFragment();
    }

    /**
     * Pops the guidance fragment's back-stack entry and everything above it, immediately.
     */
    private void closPlaybackGuidanceFragment() {
        FragmentActivity tvActivity = getActivity();
        if (tvActivity != null) {
            tvActivity.getSupportFragmentManager().popBackStackImmediate(
                    GuidanceContainerFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    protected boolean isPlaybackGuidanceFragmentShown() {
        FragmentActivity activity = getActivity();
        return activity != null && activity.getSupportFragmentManager().findFragmentByTag(GuidanceContainerFragment.TAG) != null;
    }

    /**
     * Adds the guidance container on top of what is already in the container; the variant below
     * replaces it instead. Both use the back stack, so back closes them.
     */
    private void displayPlaybackGuidanceFragmentMainContainer(Fragment fragment) {
        GuidanceContainerFragment guidanceFragment = new GuidanceContainerFragment();
        guidanceFragment.setMainContainerFragmentInst(fragment);

        SingleActivity tvActivity = (SingleActivity) getActivity();
        if (tvActivity != null) {
            tvActivity.getSupportFragmentManager().beginTransaction()
                    .add(tvActivity.getPlaybackGuidanceContainerId(), guidanceFragment, GuidanceContainerFragment.TAG)
                    .addToBackStack(GuidanceContainerFragment.TAG)
                    .commit();
        }
    }

    protected void displayPlaybackGuidanceFragment(int leftFragmentTitleResId, Fragment rightFragment) {
        GuidanceContainerFragment guidanceFragment = new GuidanceContainerFragment();
        guidanceFragment.setGuidanceTitleString(leftFragmentTitleResId);
        guidanceFragment.setRightContainerFragmentInst(rightFragment);

        SingleActivity tvActivity = (SingleActivity) getActivity();
        if (tvActivity != null) {
            tvActivity.getSupportFragmentManager().beginTransaction()
                    .replace(tvActivity.getPlaybackGuidanceContainerId(), guidanceFragment, GuidanceContainerFragment.TAG)
                    .addToBackStack(GuidanceContainerFragment.TAG)
                    .commit();
        }
    }

    protected void onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onForward() {
        mPlayerGlue.onForward();
    }

    @Override
    public void onBackward() {
        mPlayerGlue.onBackward();
    }

    @Override
    public long getLastUserPosition() {
        return mPlayerGlue.getLastUserPosition();
    }

    public void onAutotuneLiveOptionChanged() {
        mPlayerGlue.updateStopAction();
    }

    public VideoPlayerGlue getVideoPlayerGlue() {
        return mPlayerGlue;
    }

    /**
     * Restarts the last requested content from the current position in seconds, in the last
     * requested mode.
     */
    public void retryPlayback() {
        if (lastPlaybackRequestedVideo != null) {
            ItvLog.d(TAG, "retryPlayback mode: " + lastPlaybackRequestedPlayMode + ", video: " + lastPlaybackRequestedVideo);
            SingleActivity.startPlayback(getActivity(),
                    lastPlaybackRequestedVideo, getCurrentPosition(), lastPlaybackRequestedPlayMode,
                    false, -1, true, null);
        }
    }

    /**
     * Stores the chosen audio and subtitle tracks with the playback URL for the current content;
     * nothing happens without a resource.
     */
    public void updatePlaybackData(int audioIndex, int subtitleIndex) {
        if (mPlayableResource != null) {
            TvUtils.updatePlaybackInfoObject(getPlayer().getAudioOptions(),
                    getPlayer().getSubtitleOptions(), audioIndex, subtitleIndex,
                    mSelectedVideo, managersHolder.sessionData, getContext(),
                    mPlayableResource.getPlaybackUrl());
        }
    }

    private void updatePlaybackData() {
        updatePlaybackData(getPlayerAdapter().getCurrentSelectedAudioIndex(),
                getPlayerAdapter().getCurrentSelectedSubtitleIndex());
    }

    private void resetPlaybackData() {
        TvUtils.resetPlaybackInfoObject();
    }

    public boolean isInFastForwardRewind() {
        return mPlayerAdapter.isInFastForwardRewind();
    }

    public void showInteractionDisabledToast() {
        mPlayerAdapter.showInteractionDisabledToast();
    }

    public void onAiCompanionButtonClick() {
        hideControlsOverlay(false);
        FragmentActivity activity = getActivity();

        if (activity instanceof SingleActivity) {
            ((SingleActivity) activity).showAiCompanionFragment(false, false,"Soft_AI_Companion");
        }
    }

    /**
     * Closes the AI companion only if it is showing, tagging the close as automatic.
     */
    private void hideAiFragment() {
        FragmentActivity activity = getActivity();

        if (activity instanceof SingleActivity) {
            SingleActivity singleActivity = (SingleActivity) activity;
            if (singleActivity.isAiCompanionVisible()) {
                singleActivity.hideAiCompanionFragment("Automatic", false);
            }
        }
    }

    /** Whether the error overlay shows over the playback. */
    public boolean isErrorInfoShowing() {
        return errorInfoView != null && errorInfoView.isShowing();
    }

    private boolean isAiCompanionVisible() {
        FragmentActivity activity = getActivity();

        return activity instanceof SingleActivity && ((SingleActivity) activity).isAiCompanionVisible();
    }

    /**
     * Gives focus to the ad controls only while playback controls are disabled and an ad
     * controller exists.
     */
    private boolean focusAd() {
        if (!enablePlaybackControls && getAdsPlayerController() != null) {
            boolean adsRequestResult = getAdsPlayerController().focusAd();
            ItvLog.d(TAG, "focusAd requested result: " + adsRequestResult);
            return adsRequestResult;
        } else {
            return false;
        }
    }

    private AdsPlayerController getAdsPlayerController() {
        SingleActivity singleActivity = ((SingleActivity)getActivity());
        return singleActivity != null ? singleActivity.getAdsPlayerController() : null;
    }

    /**
     * Reopens the AI companion once after an error had closed it, then clears the flag.
     */
    public void showAIScreen() {
        if(startPlaybackWithActiveAI) {
            SingleActivity activity = (SingleActivity) getActivity();
            if (activity != null) {
                activity.showAiCompanionFragment(false, true,"Automatic");
            }
            startPlaybackWithActiveAI = false;
        }
    }
    /**
     * Reports the error only when the player holds an error code and the content is Playable
     * inside SingleActivity.
     */
    private void analyticsReportPlaybackError() {
        SharedPlayer sharedPlayer = (SharedPlayer)getPlayer();
        if(sharedPlayer.hasPlaybackErrorCode() && getActivity() instanceof SingleActivity && mSelectedVideo instanceof Playable){
            ((SingleActivity) getActivity()).getAnalyticsListener().onPlaybackError(sharedPlayer,(Playable)mSelectedVideo,mPlayableResource);
        }
    }

    public void setUpdateAiWithDelay(boolean updateAiWithDelay) {
        this.updateAiWithDelay = updateAiWithDelay;
    }

    /**
     * Holds the arguments of one start request for the deferred adapter start.
     */
    private static class StagingRequest {
        CommonInfo selectedVideo;
        PlayableResource playableResource;
        PlayMode mode;
        int positionSec;
        boolean continuePlay;
        boolean forcePlaybackRestart;
        Promise<PlayableResource> secondaryResourcePromise;

        StagingRequest(CommonInfo selectedVideo, PlayableResource playableResource,
                       PlayMode mode, int positionSec, boolean continuePlay, boolean forcePlaybackRestart,Promise<PlayableResource> secondaryResourcePromise) {
            this.selectedVideo = selectedVideo;
            this.playableResource = playableResource;
            this.mode = mode;
            this.positionSec = positionSec;
            this.continuePlay = continuePlay;
            this.forcePlaybackRestart = forcePlaybackRestart;
            this.secondaryResourcePromise = secondaryResourcePromise;
        }
    }

    /**
     * Turns system media commands into the same adapter, key and binge paths that the remote uses.
     */
    private class MediaSessionCompatCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPause() {
            ItvLog.d(TAG, "MediaSessionCompatCallback.onPause ");
            mPlayerAdapter.pause();
            // A session pause of non-live content is marked as an HDMI pause, so a later HDMI plug
            // event resumes it.
            if (!isLiveTv()) {
                hdmiPlugState.setPausedByHdmi();
            }
        }

        @Override
        public void onPlay() {
            ItvLog.d(TAG, "MediaSessionCompatCallback.onPlay ");
            mPlayerAdapter.play();
        }

        @Override
        public void onFastForward() {
            if (isPlaybackToFront()) {
                ItvLog.d(TAG, "MediaSessionCompatCallback.onFastForward ");
                // Built as a key-down event and passed through the remote key transformers, so it
                // gets the same handling as a remote key.
                dispatchKeyEvent(BrandingRemoteKeyTransformer.transform(RemoteControllerKeyHandler.getKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))));
            }
        }

        @Override
        public void onRewind() {
            if (isPlaybackToFront()) {
                ItvLog.d(TAG, "MediaSessionCompatCallback.onRewind ");
                dispatchKeyEvent(BrandingRemoteKeyTransformer.transform(RemoteControllerKeyHandler.getKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND))));
            }
        }

        @Override
        public void onSeekTo(long position) {
            if (isPlaybackToFront()) {
                ItvLog.d(TAG, "MediaSessionCompatCallback.onSeekTo " + position);
                mPlayerAdapter.seekTo(position);
            }
        }

        /**
         * Instead of switching directly, shows the binge panel with SKIP_TO_NEXT_DELAY_TIME as the
         * remaining time.
         */
        @Override
        public void onSkipToNext() {
            ItvLog.d(TAG, "MediaSessionCompatCallback.onSkipToNext");
            updateMediaSessionPlaybackState(
                    PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
            hideControlsOverlay(true);
            showBingeFromQueue(SKIP_TO_NEXT_DELAY_TIME);
        }

        /**
         * Fetches the episode at offset -1, wraps it as a binge object, and shows it through the
         * binge panel as skip-next does. A failure sets the error state. Non-VOD content ignores
         * the command.
         */
        @Override
        public void onSkipToPrevious() {
            ItvLog.d(TAG, "MediaSessionCompatCallback.onSkipToPrevious");
            if (mSelectedVideo instanceof ItvVodAssetObject) {
                updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS);
                ((ItvVodAssetObject) mSelectedVideo).getAdjacentEpisode(-1)
                        .alsoPromise(object -> managersHolder.edge.createPresentInfoPromise(object))
                        .subscribe(new Promise.UICallback<CommonInfo>(PlaybackFragment.this) {
                            @Override
                            protected void onArrival(CommonInfo result) {
                                hideControlsOverlay(true);
                                mBingeDataPromise = Promise.forValue(new BingeObject(result));
                                showBingeFromQueue(SKIP_TO_NEXT_DELAY_TIME);
                            }

                            @Override
                            protected void onError(Exception ex) {
                                updateMediaSessionPlaybackState(
                                        PlaybackStateCompat.STATE_ERROR);
                            }
                        });
            }
        }

        @Override
        public void onStop() {
            ItvLog.d(TAG, "MediaSessionCompatCallback.onStop");
            stopPlayback();
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            SearchResultResolveActivity.startSearch(getActivity(), query);
        }

        @Override
        public void onSetCaptioningEnabled(boolean enabled){
            // Captions go fully on or off; no other caption mode is chosen here.
            mPlayerAdapter.setShowText(enabled? TrackUtils.ShowText.ccON:TrackUtils.ShowText.OFF);
        }
    }
}
