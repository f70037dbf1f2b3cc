/*
 * Customizes the leanback playback transport row for the player. It builds the primary and
 * secondary buttons, sends clicks and remote keys to the PlaybackFragment and the
 * CustomPlayerAdapter, and keeps the multi-state buttons (play/pause, stop/live, record) in step
 * with playback. Primary buttons are inserted into the adapter following a fixed order list.
 * Secondary buttons are switched through an insertion-ordered map, where a null value means
 * hidden, and the full list is then pushed to the adapter. The nested row presenter creates the
 * view holder that the glue keeps; it handles focus, auto-stop of seeking after key release,
 * progressive skip speed, pad-in/pad-out markers and the seek-time thumbnail overlay. Reflection
 * reaches two private leanback members, and a failure there is only logged.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.DiffCallback;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackRowPresenter;
import androidx.leanback.widget.PlaybackTransportRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SeekBar;

import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.playback.ConfigSeekForwardRewind;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.widget.OutlineSpan;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.GuidanceContainerFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SeekDataProvider;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.EmptyPresenter;
import com.vallenex.itvfusion.tv.yourtv.widget.SeekSpeedIndicatorView;
import com.vallenex.itvfusion.tv.yourtv.widget.ThumbSeekDirectionView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages customizing leanback playback transport controls.
 */
public class VideoPlayerGlue extends PlaybackTransportControlGlue<CustomPlayerAdapter> {

    private static final String TAG = "VideoPlayerGlue";

    /**
     * Indices into the MultiAction state arrays: play/pause for PlayPauseAction, stop/live for
     * StopVideoAction and start/stop for StartStopRecordingAction. The last two add 2 to reach
     * their dimmed variants. INDEX_PLAY is also used as an adapter position in
     * onCreatePrimaryActions.
     */
    private static final int INDEX_PLAY = 0;
    private static final int INDEX_PAUSE = 1;
    private static final int INDEX_STOP_VIDEO = 0;
    private static final int INDEX_RESTART_LIVE = 1;
    private static final int INDEX_START_RECORD = 0;
    private static final int INDEX_STOP_RECORD = 1;

    /**
     * Delay after the last seek key release before the seek is stopped automatically.
     * scheduleStopSeek only posts when this is above zero, so zero or a negative value turns the
     * auto-stop off.
     */
    private final int mAutoSeekDelayMillis;

    private final PlayerAnalyticsAction playerAnalyticsAction;
    private final AudioAndSubtitlesAction audioAndSubtitlesAction;
    private final WatchWithMeAction watchWithMeAction;

    private final PipAction mPipAction;

    private final ThirdPartyAppAction mThirdPartyAppAction;
    private final InfoAction mInfoAction;
    private final AiCompanionAction mAiCompanionAction;
    private final PlayPauseAction mPlayPauseAction;
    private final StopVideoAction mStopVideoAction;
    private final RestartLiveAction mRestartLiveAction;
    private final StartStopRecordingAction mRecordAction;

    /**
     * Host fragment. Most button clicks and all state queries (live, catch-up, restart, trailer,
     * free preview) are answered by it.
     */
    private final PlaybackFragment playbackFragment;
    /**
     * Whether the stop/live button is in its enabled states. toggleRestartLiveAction ignores
     * clicks while it is false, and updateStopAction reapplies it when refreshing the button.
     */
    private boolean mRestartLiveActionEnabled;

    private final InappPipAction inappPipAction;

    /**
     * Shared with the view holder: started on each forward or backward step, stopped in stopSeek,
     * and its multiplier scales every seek interval.
     */
    public ProgressiveSkipHelper progressiveSkip;

    /**
     * Cached reflective handle to leanback's private mInSeek flag. It is kept on the glue, so the
     * lookup happens once. mInSeekFieldFailed records a failed lookup so it is not retried on
     * every call.
     */
    private Field mInSeekField;
    private boolean mInSeekFieldFailed;
    /**
     * Provider installed on the glue only while the adapter reports that seeking is enabled; see
     * onSeekDataChanged.
     */
    private SeekDataProvider mSeekProviderOnSeekEnabled;

    private boolean isToastInteractionDisabledVisible;
    private Toast toastInteractionDisabled;

    // If true, the first button of the controls row gets the focus when the row reappears.
    private boolean focusPauseButton = true;

    /**
     * The row view holder, assigned in createRowViewHolder. It stays null until the row view
     * exists, which is why most callers check it first.
     */
    private AutoStopSeekPlaybackTransportRowPresenter.AutoCancelSeekViewHolder mSeekViewHolder;

    /**
     * Fixed left-to-right order of the optional primary buttons.
     * findButtonIndexInPrimaryActionAdapter places a newly shown action right after its nearest
     * predecessor in this list that is already present.
     */
    private final List<PlaybackControlsRow.MultiAction> PRIMARI_BUTTONS_ORDER = new ArrayList<>();
    /**
     * Secondary slots keyed by action id. A null value hides that button. The keys are put in the
     * constructor, and re-putting an existing key keeps its original position in a LinkedHashMap,
     * so the display order stays fixed whatever order the setters run in.
     */
    private final LinkedHashMap<Long, Action> secondaryActionsMap = new LinkedHashMap<>();
    /**
     * Reused list that getAvailableSecondaryActions rebuilds. The same instance is handed to
     * setItems each time.
     */
    private final List<Action> secondaryActions = new ArrayList<>();

    /**
     * Items match only by identity, and their contents are always reported as changed. Every
     * action that stays visible is therefore rebound, so label or icon changes on it show up.
     */
    private DiffCallback actionsDuffCallbacks = new DiffCallback() {
        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return false;
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return oldItem == newItem;
        }
    };

    /**
     * Builds the visible secondary actions in map order, skipping null values. Example: with only
     * Info and Pip set, the result is [Info, Pip], even if Pip was set first.
     */
    private List<Action> getAvailableSecondaryActions() {
        secondaryActions.clear();
        for (Map.Entry<Long, Action> entry : secondaryActionsMap.entrySet()) {
            Action action = entry.getValue();
            if (action != null) {
                secondaryActions.add(action);
            }
        }
        return secondaryActions;
    }


    /**
     * Must run after every primary action field is assigned, because the list stores those
     * references; the constructor calls it only after creating them.
     */
    private void initPrimaryButtonsOrderList() {
        PRIMARI_BUTTONS_ORDER.add(mThirdPartyAppAction);
        PRIMARI_BUTTONS_ORDER.add(mPlayPauseAction);
        PRIMARI_BUTTONS_ORDER.add(mStopVideoAction);
        PRIMARI_BUTTONS_ORDER.add(mRestartLiveAction);
        PRIMARI_BUTTONS_ORDER.add(mRecordAction);
    }


    /**
     * Each action is created once here and identified later by its resource id in onActionClicked.
     * The glue's context is later cast to FragmentActivity, so it must be one.
     */
    VideoPlayerGlue(Activity context, CustomPlayerAdapter impl, PlaybackFragment playbackFragment) {
        super(context, impl);


        this.playbackFragment = playbackFragment;

        mPipAction = new PipAction(context);

        inappPipAction = new InappPipAction(context);

        mRestartLiveAction = new RestartLiveAction(context);

        playerAnalyticsAction = new PlayerAnalyticsAction(context);
        audioAndSubtitlesAction = new AudioAndSubtitlesAction(context);
        watchWithMeAction = new WatchWithMeAction(context);
        mInfoAction = new InfoAction(context);
        mAiCompanionAction = new AiCompanionAction(context);

        mRecordAction = new StartStopRecordingAction(context);
        mPlayPauseAction = new PlayPauseAction(context);
        mStopVideoAction = new StopVideoAction(context);


        mThirdPartyAppAction = new ThirdPartyAppAction(context);

        // Read once. A later change to the preference only affects glues built afterwards.
        mAutoSeekDelayMillis = PreferenceSetting.AUTO_SEEK_DELAY_MILLIS.getValueAsInt(context);

        this.progressiveSkip = new ProgressiveSkipHelper();

        initPrimaryButtonsOrderList();

        // Every secondary slot starts hidden. The put order fixes the display order: AI companion,
        // watch with me, analytics, audio/subtitles, info, PiP, in-app PiP.
        secondaryActionsMap.put(mAiCompanionAction.getId(), null);
        secondaryActionsMap.put(watchWithMeAction.getId(), null);
        secondaryActionsMap.put(playerAnalyticsAction.getId(), null);
        secondaryActionsMap.put(audioAndSubtitlesAction.getId(), null);
        secondaryActionsMap.put(mInfoAction.getId(), null);
        secondaryActionsMap.put(mPipAction.getId(), null);
        secondaryActionsMap.put(inappPipAction.getId(), null);
    }

    /**
     * Metadata and play-state changes both re-evaluate seeking, because the adapter's seek-enabled
     * answer can change with either.
     */
    @Override
    protected void onMetadataChanged() {
        super.onMetadataChanged();
        onSeekDataChanged();
    }

    @Override
    protected void onPlayStateChanged() {
        super.onPlayStateChanged();
        onSeekDataChanged();
    }

    /**
     * Seeking and the seek provider are switched together. When seeking is disabled the provider
     * is cleared, so no seek data is requested for a row that cannot seek.
     */
    private void onSeekDataChanged() {
        boolean isSeekEnabled = getPlayerAdapter().isSeekEnabled();
        setSeekEnabled(isSeekEnabled);
        setSeekProvider(isSeekEnabled ? mSeekProviderOnSeekEnabled : null);
    }

    @Override
    protected PlaybackRowPresenter onCreateRowPresenter() {
        // The same empty presenter serves as the details presenter, which the view holder needs,
        // and as the description presenter, so the row shows no description.
        final EmptyPresenter detailsPresenter = new EmptyPresenter();

        AutoStopSeekPlaybackTransportRowPresenter playbackTransportRowPresenter =
                new AutoStopSeekPlaybackTransportRowPresenter(detailsPresenter);

        playbackTransportRowPresenter.setDescriptionPresenter(detailsPresenter);

        // The view holder does not exist yet, so this call only records the colors;
        // createRowViewHolder applies them once the holder is built.
        playbackTransportRowPresenter.setSeekBarColors(
                ContextCompat.getColor(getContext(), R.color.seekbar_background),
                ContextCompat.getColor(getContext(), R.color.seekbar_progress),
                ContextCompat.getColor(getContext(), R.color.seekbar_progress_no_focus),
                ContextCompat.getColor(getContext(), R.color.seekbar_secondary_progress),
                ContextCompat.getColor(getContext(), R.color.seekbar_divider)
        );

        return playbackTransportRowPresenter;
    }

    @Override
    protected void onCreateSecondaryActions(ArrayObjectAdapter secondaryActionsAdapter) {
        super.onCreateSecondaryActions(secondaryActionsAdapter);

        // PiP visibility is decided here from device support, while the other secondary slots keep
        // whatever their setters last stored.
        secondaryActionsMap.put(mPipAction.getId(), TvUtils.supportsPictureInPicture(getContext()) ? mPipAction : null);

        // Replaces whatever the superclass added with the map-derived list, so only actions with
        // non-null map values appear.
        secondaryActionsAdapter.setItems(getAvailableSecondaryActions(), actionsDuffCallbacks);
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        super.onCreatePrimaryActions(primaryActionsAdapter);

        // We're overriding a default of play/pause button and will handle primary actions depending
        // on different states.
        primaryActionsAdapter.replace(INDEX_PLAY, mPlayPauseAction);
    }

    @Override
    public void onActionClicked(Action action) {
        // The cast requires the glue to be built with a FragmentActivity.
        FragmentActivity activity = (FragmentActivity) getContext();

        // During a free preview, restart-live, record, play/pause and stop clicks fall through
        // every branch and do nothing; the other buttons still work.
        boolean isProgramInFreeTrial = playbackFragment.isProgramInFreePreview();

        // Dispatch compares ids and the first matching branch wins. The instanceof check also
        // catches leanback's own PlayPauseAction should one be clicked.
        if (action.getId() == inappPipAction.getId()) {
            playbackFragment.activateDeactivateInappPip();
        } else if (action.getId() == mPipAction.getId()) {
            activity.enterPictureInPictureMode();
        } else if (action.getId() == audioAndSubtitlesAction.getId()) {
            playbackFragment.displayAudioAndSubtitleOptions();
        } else if (action.getId() == mRestartLiveAction.getId() && !isProgramInFreeTrial) {
            // The analytics flag is raised before the state change it triggers, so that change is
            // not reported as a playback tune-in.
            AnalyticsEventListenerImpl.setPreventPlaybackTuneInEvent(true);
            toggleRestartLiveAction();
        } else if (action.getId() == watchWithMeAction.getId()) {
            playbackFragment.onWatchWitnMeClick();
        } else if (action.getId() == mInfoAction.getId()) {
            playbackFragment.onInfoButtonClick();
        } else if (action.getId() == mRecordAction.getId() && !isProgramInFreeTrial) {
            toggleRecordingState();
        } else if ((action.getId() == mPlayPauseAction.getId()
                || action instanceof PlaybackControlsRow.PlayPauseAction) && !isProgramInFreeTrial) {
            AnalyticsEventListenerImpl.setPreventPlaybackTuneInEvent(true);
            togglePlayPause(action);
        } else if (action.getId() == mStopVideoAction.getId() && !isProgramInFreeTrial) {
            toggleStopActionState();
        } else if (action.getId() == mThirdPartyAppAction.getId()) {
            playbackFragment.launchApplication();
        } else if (action.getId() == playerAnalyticsAction.getId()) {
            playbackFragment.onPlayerAnalyticsButtonClick();
        } else if (action.getId() == mAiCompanionAction.getId()) {
            playbackFragment.onAiCompanionButtonClick();
        }
    }

    /**
     * Only acts when the stop/live button was last set enabled. After asking the adapter to
     * restart, the button moves to its dimmed states until setStopVideoActionState(true) is called
     * again.
     */
    public void toggleRestartLiveAction() {
        if (!mRestartLiveActionEnabled) {
            return;
        }
        getPlayerAdapter().playRestartTv();
        setStopVideoActionState(false);
    }

    /**
     * Focuses the play/pause button unless the playback is covered.
     *
     * @return Returns if a focus request was applied successfully.
     */
    public boolean focusOnPlayPauseButton() {
        // Focus is only requested when the fragment reports the playback in front and no guidance
        // fragment is showing, so covering UI keeps its focus.
        if (mSeekViewHolder != null && !isPlaybackCovered(playbackFragment.getActivity())) {
            return mSeekViewHolder.focusAndSelectFirstButton();
        }
        return false;
    }

    /**
     * Uses the same toggle as a click, passing no action, then returns focus to the first control
     * so the row reflects the key press.
     */
    public void togglePlayPauseFromKeyCode(FragmentActivity activity) {
        togglePlayPause(null);

        focusOnPlayPauseButton();
    }

    /**
     * Only toggles when not already playing, so repeated play keys never pause.
     */
    public void playFromKeyCode(FragmentActivity activity) {
        if (!isPlaying()) {
            togglePlayPauseFromKeyCode(activity);
        }
    }

    /**
     * Only toggles when playing, so repeated pause keys never resume.
     */
    public void pauseFromKeyCode(FragmentActivity activity) {
        if (isPlaying()) {
            togglePlayPauseFromKeyCode(activity);
        }
    }

    /**
     * While playing, pausing depends on the fragment allowing it; otherwise the fragment's
     * interaction-disabled toast is shown and playback continues. In every case the button index
     * is recomputed from isPlaying afterwards and only its row is rebound.
     */
    private void togglePlayPause(Action action) {
        if (isPlaying()) {
            if (playbackFragment.isPauseEnabled()) {
                pause();
            } else {
                playbackFragment.showInteractionDisabledToast();
            }
        } else {
            play();
            ItvLog.d(TAG, "[PLAY] getCurrentPosition()=" + getCurrentPosition());
        }
        mPlayPauseAction.setIndex(getPlayPauseState());
        notifyActionChanged(mPlayPauseAction, getPrimaryActionsAdapter());
    }

    private boolean isPlayingCatchupOrRestart() {
        return playbackFragment.isRestartTv() || playbackFragment.isCatchupTV();
    }

    private boolean isTrailer() {
        return playbackFragment.isTrailer();
    }

    /**
     * Returns to live when playing restart TV, or catch-up with live autotune enabled, then
     * refocuses the first control. Every other case, for example catch-up with autotune off, VOD
     * or recording, asks the fragment to stop and show info.
     */
    private void toggleStopActionState() {
        if ((playbackFragment.isRestartTv())
                || (playbackFragment.isCatchupTV()
                && LiveAutotuneHelper.Companion.enabled())) {
            getPlayerAdapter().playLiveTv();
            focusOnPlayPauseButton();
        } else {
            playbackFragment.stopAndShowInfo();
        }
    }

    /**
     * Chooses start or stop from the button's current index. The dimmed indices 2 and 3 match
     * neither case, so a click on a dimmed button only rebinds it.
     */
    public void toggleRecordingState() {
        switch (mRecordAction.getIndex()) {
            case INDEX_START_RECORD:
                playbackFragment.startRecording();
                break;
            case INDEX_STOP_RECORD:
                playbackFragment.stopRecording();
                break;
        }
        notifyActionChanged(mRecordAction, getPrimaryActionsAdapter());
    }

    /**
     * Handles the stop key. It acts when the stop button is shown, when the restart-live button is
     * shown while playing catch-up or restart, or when the current playback is a smart highlight.
     * The return value tells the caller whether the key was consumed.
     */
    public boolean toggleStopFromKeyCode() {
        boolean success = false;

        ArrayObjectAdapter adapter = getPrimaryActionsAdapter();
        int stopVideoIndex = adapter != null ? adapter.indexOf(mStopVideoAction) : -1;
        int restartLiveIndex = adapter != null ? adapter.indexOf(mRestartLiveAction) : -1;

        if (stopVideoIndex >= 0) {
            toggleStopActionState();
            success = true;
        } else if (restartLiveIndex >= 0 && isPlayingCatchupOrRestart()) {
            toggleStopActionState();
            success = true;
        } else {
            // support smart highlights
            CommonInfo commonInfo = playbackFragment.getCurrentPlayback();
            if (commonInfo != null && commonInfo instanceof ItvSmartHighlightObject) {
                toggleStopActionState();
                success = true;
            }
        }

        return success;
    }

    /**
     * The parameter shadows the field and is stored into it. The index is 0 for stop or 1 for
     * live, plus 2 when disabled. Example: catch-up with autotune on, not live and disabled gives
     * 1 + 2 = 3, the dimmed live state.
     */
    void setStopVideoActionState(boolean mRestartLiveActionEnabled) {
        this.mRestartLiveActionEnabled = mRestartLiveActionEnabled;
        int stateIndex = getStopVideoState();
        if (!mRestartLiveActionEnabled) {
            // disabled states follow the enabled ones
            stateIndex += 2;
        }
        mStopVideoAction.setIndex(stateIndex);
        notifyActionChanged(mStopVideoAction, getPrimaryActionsAdapter());
    }

    /**
     * Refreshes the stop/live label for the current playback only when that button is shown,
     * keeping the stored enabled flag.
     */
    void updateStopAction() {
        if (getPrimaryActionsAdapter().indexOf(mStopVideoAction) >= 0) {
            setStopVideoActionState(mRestartLiveActionEnabled);
        }
    }

    public void stopSeek() {
        if (mSeekViewHolder != null) {
            mSeekViewHolder.stopSeek();
        }
    }

    /**
     * False before the holder exists.
     */
    public boolean isInSeek() {
        return mSeekViewHolder != null && mSeekViewHolder.isInSeek();
    }

    /**
     * Resyncs the play/pause icon with isPlaying without toggling anything, for state changes that
     * do not come through togglePlayPause.
     */
    public void refreshPlayPauseActionState() {
        mPlayPauseAction.setIndex(getPlayPauseState());
        notifyActionChanged(mPlayPauseAction, getPrimaryActionsAdapter());
    }

    /**
     * The action's position in the primary adapter is used as its child position in the controls
     * row.
     */
    public boolean focusOnRecordButton() {
        int index = getPrimaryActionsAdapter().indexOf(mRecordAction);
        if (index >= 0 && mSeekViewHolder != null) {
            return mSeekViewHolder.requestFocusInControlsRow(index);
        }
        return false;
    }

    /**
     * Same approach as the record button, but on the secondary row.
     */
    public boolean focusOnAiCompanionButton() {
        int index = getSecondaryActionsAdapter().indexOf(mAiCompanionAction);
        if (index >= 0 && mSeekViewHolder != null) {
            return mSeekViewHolder.requestFocusInSecondaryControlsRow(index);
        }
        return false;
    }

    /**
     * False when the secondary adapter has not been created yet or the AI button is hidden.
     */
    public boolean hasAiButton() {
        ArrayObjectAdapter secondaryActionsAdapter = getSecondaryActionsAdapter();
        return secondaryActionsAdapter != null && secondaryActionsAdapter.indexOf(mAiCompanionAction) >= 0;
    }

    /**
     * Default text drawable: white text on the common background. The alpha overload below is used
     * for the dimmed button states, with 130 out of 255.
     */
    private static TextDrawable createTextDrawable(Context context, String text) {
        return createTextDrawable(context, text, R.color.white_text, R.color.common_background);
    }

    private static TextDrawable createTextDrawable(Context context, String text,
                                                   int textColorId, int backgroundColorId) {
        return new TextDrawable(context, text, textColorId, backgroundColorId);
    }

    private static TextDrawable createTextDrawable(Context context, String text,
                                                   int textColorId, int backgroundColorId,
                                                   int alpha) {
        TextDrawable drawable = createTextDrawable(context, text, textColorId, backgroundColorId);
        drawable.setAlpha(alpha);

        return drawable;
    }

    /**
     * While playing the button offers pause (index 1); otherwise it offers play (index 0).
     */
    private int getPlayPauseState() {
        return isPlaying() ? INDEX_PAUSE : INDEX_PLAY;
    }

    /**
     * Playback counts as covered when the fragment is not in front or a GuidanceContainerFragment
     * is found by its tag.
     */
    private boolean isPlaybackCovered(FragmentActivity activity) {
        return !playbackFragment.isPlaybackToFront()
                || activity.getSupportFragmentManager().findFragmentByTag(GuidanceContainerFragment.TAG)
                != null;
    }

    /**
     * Returns INDEX_RESTART_LIVE only when none of these hold: catch-up with autotune off, live
     * TV, VOD or recording, trailer, smart highlight. Example: restart TV gives the live label,
     * while a recording gives stop.
     */
    private int getStopVideoState() {
        CommonInfo currentPlayback = playbackFragment.getCurrentPlayback();

        boolean isLive = playbackFragment.isLiveTv();

        boolean isSh = currentPlayback instanceof ItvSmartHighlightObject;

        return !shouldStopBecauseOfAutotuneSetting() && !isLive && !PlaybackUtils.isVodOrRecording(currentPlayback)
                && !isTrailer() && !isSh
                ? INDEX_RESTART_LIVE
                : INDEX_STOP_VIDEO;
    }

    /**
     * Catch-up with autotune off is treated as a stop, matching the else branch of
     * toggleStopActionState.
     */
    private boolean shouldStopBecauseOfAutotuneSetting() {
        return !LiveAutotuneHelper.Companion.enabled()
                && playbackFragment.isCatchupTV();
    }

    /**
     * Before the restart-live button is removed, focus moves to the first control if the button
     * holds it, so focus does not vanish with the removed view.
     */
    void setHasRestartLiveAction(boolean hasButton) {
        ArrayObjectAdapter primaryAdapter = getPrimaryActionsAdapter();

        if (hasButton) {
            addPrimaryAction(mRestartLiveAction);
        } else {
            if (mSeekViewHolder != null && mSeekViewHolder.isViewFocusedInControlsRow(
                    primaryAdapter.indexOf(mRestartLiveAction))) {
                mSeekViewHolder.focusAndSelectFirstButton();
            }
            primaryAdapter.remove(mRestartLiveAction);
        }
    }

    /**
     * Same pattern as the other secondary setters: update the slot, push the whole list, then tell
     * the fragment the secondary row changed.
     */
    void setHadAudioSubtitles(boolean hadAudioSubtitles) {
        ArrayObjectAdapter secondaryActionsAdapter = getSecondaryActionsAdapter();
        secondaryActionsMap.put(audioAndSubtitlesAction.getId(), hadAudioSubtitles ? audioAndSubtitlesAction : null);
        secondaryActionsAdapter.setItems(getAvailableSecondaryActions(), actionsDuffCallbacks);
        notifySecondaryActionsChanged();
    }

    /**
     * True when the audio/subtitles button is currently hidden.
     */
    public boolean isAudioAndSubtitlesActionValueNull() {
        return secondaryActionsMap.get(audioAndSubtitlesAction.getId()) == null;
    }

    void setShowPlayerAnalyticsButton(boolean hasButton) {
        ArrayObjectAdapter secondaryActionsAdapter = getSecondaryActionsAdapter();
        secondaryActionsMap.put(playerAnalyticsAction.getId(), hasButton ? playerAnalyticsAction : null);
        secondaryActionsAdapter.setItems(getAvailableSecondaryActions(), actionsDuffCallbacks);
        notifySecondaryActionsChanged();
    }

    /**
     * The stop button is shown for RESTART_TV, VOD, NPLT, RECORDING and TRAILER. For CUTV it is
     * shown only when the current playback is a TV asset, VOD asset or smart highlight. Every
     * other case, including a null mode, reaches the removal at the end.
     */
    void setStopVideoAction(PlayMode playMode) {
        if (playMode != null) {
            switch (playMode) {
                case CUTV:
                    if (playbackFragment.getCurrentPlayback() instanceof ItvTvAssetObject
                            || playbackFragment.getCurrentPlayback() instanceof VodAsset
                            || playbackFragment.getCurrentPlayback() instanceof ItvSmartHighlightObject) {
                        addPrimaryAction(mStopVideoAction);
                        return;
                    }
                    break;
                case RESTART_TV:
                case VOD:
                case NPLT:
                case RECORDING:
                case TRAILER:
                    addPrimaryAction(mStopVideoAction);
                    return;
                default:
                    break;
            }
        }
        removePrimaryAction(mStopVideoAction);
    }

    /**
     * Index 0 means start and 1 means stop, plus 2 when stopping is not allowed. Example:
     * recording with stop disabled gives 1 + 2 = 3, the dimmed stop icon. The index is set before
     * adding, so both a fresh insert and the rebind of an existing button show the new state.
     */
    void setRecordable(boolean isRecordable, boolean isRecording,
                       boolean enableStopRecording) {


        if (isRecordable) {
            int index = INDEX_START_RECORD;
            if (isRecording) {
                index = INDEX_STOP_RECORD;
            }

            int stateIndex = index;
            if (!enableStopRecording) {
                stateIndex += 2;
            }
            mRecordAction.setIndex(stateIndex);
            addPrimaryAction(mRecordAction);
        } else {
            removePrimaryAction(mRecordAction);
        }
    }


    /**
     * Shows or hides the third party app button.
     **/
    public void setHasThirdPartyAppBtn(boolean hasThirdPartyApp, String label) {
        ArrayObjectAdapter primaryAdapter = getPrimaryActionsAdapter();

        if (hasThirdPartyApp) {
            mThirdPartyAppAction.setLabel1(label);
            addPrimaryAction(mThirdPartyAppAction);
        } else {
            removePrimaryAction(mThirdPartyAppAction);
        }
    }


    /**
     * The casts rely on the controls row holding ArrayObjectAdapter instances for both action
     * rows.
     */
    private ArrayObjectAdapter getPrimaryActionsAdapter() {
        return (ArrayObjectAdapter) getControlsRow().getPrimaryActionsAdapter();
    }

    private ArrayObjectAdapter getSecondaryActionsAdapter() {
        return (ArrayObjectAdapter) getControlsRow().getSecondaryActionsAdapter();
    }

    /**
     * Inserts only when absent, at the position derived from PRIMARI_BUTTONS_ORDER. The rebind
     * always runs, so a changed index or label on an already present action is shown.
     */
    private void addPrimaryAction(PlaybackControlsRow.MultiAction action) {
        ArrayObjectAdapter primaryActionsAdapter = getPrimaryActionsAdapter();
        int actionIndex = primaryActionsAdapter.indexOf(action);
        if (actionIndex == -1) {
            int indexToInsert = findButtonIndexInPrimaryActionAdapter(action);
            primaryActionsAdapter.add(indexToInsert, action);
        }
        notifyActionChanged(action, primaryActionsAdapter);
    }

    private void removePrimaryAction(PlaybackControlsRow.MultiAction action) {
        getPrimaryActionsAdapter().remove(action);
    }

    /**
     * Rebinds just that one item. It does nothing when the adapter is null or the action is not in
     * it.
     */
    private void notifyActionChanged(PlaybackControlsRow.MultiAction action, ArrayObjectAdapter adapter) {
        if (adapter != null) {
            int index = adapter.indexOf(action);
            if (index >= 0) {
                adapter.notifyArrayItemRangeChanged(index, 1);
            }
        }
    }

    /**
     * Watch-with-me slot, set the same way as the other secondary buttons.
     */
    void setHasWwmBtn(boolean hasButton) {
        ArrayObjectAdapter secondaryActionsAdapter = getSecondaryActionsAdapter();
        secondaryActionsMap.put(watchWithMeAction.getId(), hasButton ? watchWithMeAction : null);
        secondaryActionsAdapter.setItems(getAvailableSecondaryActions(), actionsDuffCallbacks);

        notifySecondaryActionsChanged();
    }

    /**
     * Info slot, set the same way as the other secondary buttons.
     */
    void setHasInfoBtn(boolean hasButton) {
        ArrayObjectAdapter secondaryActionsAdapter = getSecondaryActionsAdapter();
        secondaryActionsMap.put(mInfoAction.getId(), hasButton ? mInfoAction : null);
        secondaryActionsAdapter.setItems(getAvailableSecondaryActions(), actionsDuffCallbacks);

        notifySecondaryActionsChanged();
    }

    /**
     * AI companion slot. It is first in the map order, so when shown it always leads the secondary
     * row.
     */
    void setAiCompanionButton(boolean hasButton) {
        ArrayObjectAdapter secondaryActionsAdapter = getSecondaryActionsAdapter();
        secondaryActionsMap.put(mAiCompanionAction.getId(), hasButton ? mAiCompanionAction : null);
        secondaryActionsAdapter.setItems(getAvailableSecondaryActions(), actionsDuffCallbacks);

        notifySecondaryActionsChanged();
    }

    /**
     * Only stored here. It reaches the glue at the next metadata or play-state change, through
     * onSeekDataChanged.
     */
    public void setSeekProviderOnSeekEnabled(SeekDataProvider mSeekProviderOnSeekEnabled) {
        this.mSeekProviderOnSeekEnabled = mSeekProviderOnSeekEnabled;
    }

    /**
     * Set the icon of the third party app button, text type drawable
     * has priority over image type drawable
     *
     * @param context    Context use to initialize the drawable
     * @param drawable   the image drawable when there isn't text type drawable, will exchange the origin default image
     * @param textDrawId the text type drawable id
     */
    public void setThirdPartyAppIcon(Context context, Drawable drawable, String textDrawId) {


        if (mThirdPartyAppAction != null) {
            Drawable replaceDrawable = drawable;
            // The text id wins when the device supports it. A given but unsupported text id falls
            // back to the default glyph even if an image drawable was passed. With no text id, the
            // image is used, or the default glyph when it is null.
            if (textDrawId != null) {
                // When it doesn't support the text icid, will set the third party icon as default
                if (TextDrawable.isSupported(context, textDrawId)) {
                    replaceDrawable = createTextDrawable(context, textDrawId);
                } else {
                    replaceDrawable = createTextDrawable(context, "\ue9b9");
                }
            }

            if (replaceDrawable == null) {
                // init the default text drawable
                replaceDrawable = createTextDrawable(context, "\ue9b9");
            }

            mThirdPartyAppAction.setIcon(replaceDrawable);
        }
        // Rebinds the button so the new icon shows if it is currently in the row.
        ArrayObjectAdapter primaryActionsAdapter = getPrimaryActionsAdapter();
        notifyActionChanged(mThirdPartyAppAction, primaryActionsAdapter);
    }

    /**
     * Called after every secondary-row change so the fragment is informed.
     */
    public void notifySecondaryActionsChanged() {
        playbackFragment.onSecondaryActionsChanged();
    }

    /**
     * Pad values are in seconds. They are ignored before the holder exists.
     */
    public void setPadinPadout(int padin, int padout) {
        if (mSeekViewHolder != null) {
            mSeekViewHolder.setPadinPadout(padin, padout);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The library handles the key first. Each seek key press cancels the pending auto-stop,
        // and each release re-arms it, so the seek ends a fixed delay after the last release. Keys
        // may also arrive from the host before the holder was created, so mSeekViewHolder may
        // still be null here.
        boolean res = super.onKey(v, keyCode, event);
        if (mSeekViewHolder != null && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_PLUS)) {
            // Only press and release matter; other key actions are ignored. The library's result
            // is returned unchanged, so this block only adds the auto-stop timing.
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    mSeekViewHolder.cancelStopSeek();
                    break;
                case KeyEvent.ACTION_UP:
                    mSeekViewHolder.scheduleStopSeek();
                    break;
            }
        }
        return res;
    }

    /**
     * The speed text is always passed on. An empty label means fast-forward or rewind has ended,
     * so seek-time mode is left and the seek is stopped; a non-empty label enters seek-time mode.
     */
    public void onFastForwardRewindStateChanged(String label, boolean isFastForward) {
        if (mSeekViewHolder != null) {
            mSeekViewHolder.setSeekSpeedText(label, isFastForward);
            if (TextUtils.isEmpty(label)) {
                mSeekViewHolder.exitShowSeekTimeMode();
                mSeekViewHolder.stopSeek();
            } else {
                mSeekViewHolder.enterShowSeekTimeMode();
            }
        }
    }

    /**
     * Uses the adapter's own rewind mode, unlike onBackward, which steps the seek bar through the
     * holder.
     */
    public void rewind() {
        getPlayerAdapter().rewind();
    }

    /**
     * Uses the adapter's own fast-forward mode, unlike onForward, which steps the seek bar.
     */
    public void fastForward() {
        getPlayerAdapter().fastForward();
    }

    /**
     * Step seek through the holder, which applies the blocking checks and progressive skip.
     */
    public void onForward() {
        mSeekViewHolder.onForward();
    }

    public void onBackward() {
        mSeekViewHolder.onBackward();
    }

    /**
     * Read by the row presenter's onReappear to decide whether the first button is refocused.
     */
    public void setFocusPauseButton(boolean doFocus) {
        focusPauseButton = doFocus;
    }

    public boolean isFocusPauseButton() {
        return focusPauseButton;
    }

    public AutoStopSeekPlaybackTransportRowPresenter.AutoCancelSeekViewHolder getSeekViewHolder() {
        return mSeekViewHolder;
    }

    /**
     * Finds the insert position of the action: right after the closest preceding action
     * (in the primary buttons order) that is already in the adapter.
     */
    public int findButtonIndexInPrimaryActionAdapter(PlaybackControlsRow.MultiAction action) {
        // Example: order [third party, play/pause, stop, live, record] and adapter [play/pause,
        // record]. Adding stop finds play/pause at 0 and returns 1. Adding the third-party button
        // has no predecessor and returns 0. An action missing from the order list makes the loop
        // start below 0, so it also returns 0.
        ArrayObjectAdapter primaryActionsAdapter = getPrimaryActionsAdapter();
        for (int i = PRIMARI_BUTTONS_ORDER.indexOf(action) - 1; i >= 0; i--) {
            if (primaryActionsAdapter.indexOf(PRIMARI_BUTTONS_ORDER.get(i)) > -1) {
                return primaryActionsAdapter.indexOf(PRIMARI_BUTTONS_ORDER.get(i)) + 1;
            }
        }
        return 0;
    }

    public void onUpdateInappPipState(boolean isActive) {
    }

    /**
     * Row presenter that builds the custom view holder, wires the glue as the row's key listener
     * and remembers the seek bar colors for holders created later.
     */
    class AutoStopSeekPlaybackTransportRowPresenter extends PlaybackTransportRowPresenter {

        /**
         * Kept because createRowViewHolder builds the holder itself and must pass the details
         * presenter on.
         */
        private final Presenter detailsPresenter;
        private int seekbarBackgroundColor;
        private int seekbarProgressColor;
        private int seekbarProgressColorNoFocus;
        private int seekbarSecondaryProgressColor;
        private int seekbarDividerColor;

        AutoStopSeekPlaybackTransportRowPresenter(Presenter presenter) {
            detailsPresenter = presenter;
        }

        /**
         * When focusPauseButton is set and the row still has focus, the first button is refocused
         * instead of the library restoring the previous focus. Otherwise the library default runs.
         */
        @Override
        public void onReappear(RowPresenter.ViewHolder rowViewHolder) {
            if (isFocusPauseButton()) {
                if (rowViewHolder.view.hasFocus() && mSeekViewHolder != null) {
                    // Ensure correct button on focused on controls row refocus.
                    mSeekViewHolder.focusAndSelectFirstButton();
                }
            } else {
                super.onReappear(rowViewHolder);
            }
        }

        @Override
        protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
            // After the library binds, the holder is seeded with the adapter's current position.
            // The glue becomes the key listener so onKey sees the row's keys.
            super.onBindRowViewHolder(vh, item);
            if (vh instanceof AutoCancelSeekViewHolder) {
                ((AutoCancelSeekViewHolder) vh).setCurrentPosition(getPlayerAdapter().getCurrentPosition());
            }

            vh.setOnKeyListener(VideoPlayerGlue.this);
        }

        @Override
        protected void onUnbindRowViewHolder(RowPresenter.ViewHolder vh) {
            super.onUnbindRowViewHolder(vh);
            // The listener is cleared on unbind so a recycled row no longer reports to this glue.
            vh.setOnKeyListener(null);
        }


        @Override
        protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.lb_playback_transport_controls_row, parent, false);
            mSeekViewHolder = new AutoCancelSeekViewHolder(v, detailsPresenter);
            initRowPrivate(mSeekViewHolder);
            setSeekBarColors(seekbarBackgroundColor, seekbarProgressColor,
                    seekbarProgressColorNoFocus, seekbarSecondaryProgressColor, seekbarDividerColor);
            return mSeekViewHolder;
        }

        // Calls the library's private initRow() through reflection.
        private void initRowPrivate(ViewHolder viewHolder) {
            try {
                Class<PlaybackTransportRowPresenter> aClass = PlaybackTransportRowPresenter.class;
                Method method = aClass.getDeclaredMethod("initRow", ViewHolder.class);
                method.setAccessible(true);
                method.invoke(this, viewHolder);
            } catch (Exception e) {
                ItvLog.d("TransportRowPresenter", "Can't invoke initRow()", e);
            }
        }

        /**
         * Stores the colors for later holders and applies them at once to the current holder when
         * one exists.
         */
        public void setSeekBarColors(int background, int progressColor,
                                     int fadeProgressColor, int secondaryProgressColor, int dividerColor) {

            seekbarBackgroundColor = background;
            seekbarProgressColor = progressColor;
            seekbarProgressColorNoFocus = fadeProgressColor;
            seekbarSecondaryProgressColor = secondaryProgressColor;
            seekbarDividerColor = dividerColor;

            if (mSeekViewHolder != null) {
                mSeekViewHolder.setSeekBarColors(background, progressColor,
                        fadeProgressColor, secondaryProgressColor, dividerColor);
            }
        }

        /**
         * Row view holder that receives seek state callbacks from CustomPlaybackTransportRowView
         * and adds the overlay, markers and auto-stop behavior.
         */
        class AutoCancelSeekViewHolder extends PlaybackTransportRowPresenter.ViewHolder implements
                CustomPlaybackTransportRowView.Callbacks {

            /**
             * Read once per holder. It controls whether thumbnails start hidden and whether
             * stepping is allowed during fast-forward or rewind.
             */
            private final boolean CONFIG_USE_THUMBS;

            /**
             * True while the seek-time overlay is shown; the enter and exit methods use it to stay
             * idempotent.
             */
            private boolean showingSeekTime;
            /**
             * Set from the duration so position labels use the same hour field as the duration
             * label.
             */
            private boolean durationHasHours;

            /**
             * Reused builder filled by TvUtils.formatTime for both labels.
             */
            private StringBuilder tempBuilder = new StringBuilder();

            /**
             * Starts with all values at zero. The duration label sets its max, and setPadinPadout
             * sets the pads in milliseconds.
             */
            private PadinPadoutHelper padHelper = new PadinPadoutHelper(0, 0, 0);

            /**
             * Reused span and builder that draw an outline around the overlay's time text.
             */
            private final OutlineSpan mOutlineSpan = new OutlineSpan();
            private final SpannableStringBuilder mSpanBuilder = new SpannableStringBuilder();

            private SeekBar seekBar;

            private CustomPlaybackTransportRowView customPlaybackTransportRowView;

            private SeekSpeedIndicatorView seekSpeedIndicatorView;

            // thumbnail seek time view (background, time text and thumbnail image view)
            private View seekTimeParent;
            private View thumbnailImageView;
            private TextView seekTime;
            private ThumbSeekDirectionView thumbSeekDirectionIndication;

            /**
             * Position label text captured on entering seek-time mode. It is shown in place of
             * live values while the overlay is up.
             */
            private String positionStringBeforeShowSeekTime;


            private View controlsDock;
            private View secondaryControlsDock;
            private View mRootView;
            /**
             * A single Runnable instance, so removeCallbacks can find the one that
             * scheduleStopSeek posted.
             */
            private Runnable stopSeekRunnable = this::stopSeek;

            public AutoCancelSeekViewHolder(View view, Presenter presenter) {
                super(view, presenter);

                CONFIG_USE_THUMBS = ConfigSeekForwardRewind.useThumbnails();

                mRootView = view;

                seekBar = (SeekBar) mRootView.findViewById(R.id.playback_progress);
                seekSpeedIndicatorView = (SeekSpeedIndicatorView) mRootView.findViewById(R.id.seek_speed_indicator);
                seekTimeParent = mRootView.findViewById(R.id.seek_thumbnail_view_parent);
                seekTime = (TextView) mRootView.findViewById(R.id.seek_time);
                thumbSeekDirectionIndication = (ThumbSeekDirectionView) mRootView.findViewById(R.id.thumb_seek_direction_indication);

                controlsDock = mRootView.findViewById(R.id.controls_dock);
                secondaryControlsDock = mRootView.findViewById(R.id.secondary_controls_dock);
                customPlaybackTransportRowView = (CustomPlaybackTransportRowView) mRootView.findViewById(R.id.transport_row);

                Resources res = mRootView.getResources();
                mOutlineSpan.setOutlineColor(res.getColor(R.color.seekbar_thumbnail_time_text_outline_color));
                mOutlineSpan.setOutlineStrokeWidth(res.getDimension(R.dimen.seekbar_thumbnail_time_text_outline_stroke_width));

                // Without this view in the layout, seek state callbacks never arrive and the focus
                // helpers all return false.
                if (customPlaybackTransportRowView != null) {
                    customPlaybackTransportRowView.setCallbacks(this);
                }

                initSeekTime(CONFIG_USE_THUMBS);
            }

            /**
             * When thumbnails are disabled they are hidden from the start; otherwise onForward and
             * onBackward drive their visibility.
             */
            private void initSeekTime(boolean useThumbs) {
                thumbnailImageView = seekTimeParent != null
                        ? seekTimeParent.findViewById(R.id.seek_thumbnail_view) : null;
                if (!useThumbs) {
                    hideThumbnails();
                }
            }

            @Override
            public void setCurrentPosition(long currentPosition) {
                super.setCurrentPosition(currentPosition);
            }

            // Reads the library's private mInSeek flag through reflection.
            public boolean isInSeek() {
                if (mInSeekField == null && !mInSeekFieldFailed) {
                    try {
                        Class<ViewHolder> aClass = ViewHolder.class;
                        mInSeekField = aClass.getDeclaredField("mInSeek");
                        mInSeekField.setAccessible(true);
                    } catch (NoSuchFieldException e) {
                        ItvLog.e("TransportRowPresenter", "Can't get mInSeekField", e);
                        mInSeekFieldFailed = true;
                    }
                }
                if (mInSeekField != null) {
                    try {
                        return (boolean) mInSeekField.get(this);
                    } catch (IllegalAccessException e) {
                        ItvLog.e("TransportRowPresenter", "Can't get mInSeekField value", e);
                    }
                }
                return false;
            }

            /**
             * Progressive skip is stopped first, so the next seek starts at its base speed. The
             * library's stopSeek is called with false as its cancelled flag, so the seek is
             * finished, not cancelled.
             */
            public void stopSeek() {
                ItvLog.d("TransportRowPresenter", "stopSeek()");
                progressiveSkip.stopProgressiveSkip();
                super.stopSeek(false);
            }

            /**
             * Removes a pending auto-stop, if any.
             */
            void cancelStopSeek() {
                mRootView.removeCallbacks(stopSeekRunnable);
            }

            /**
             * Any earlier pending stop is removed first, so at most one is queued. Example with a
             * 2000 ms delay: release at 0 s, press at 1.5 s cancels, release at 1.8 s schedules
             * the stop for 3.8 s.
             */
            void scheduleStopSeek() {
                if (mAutoSeekDelayMillis > 0) {
                    cancelStopSeek();
                    mRootView.postDelayed(stopSeekRunnable, mAutoSeekDelayMillis);
                }
            }

            public boolean isViewFocusedInControlsRow(int index) {
                return customPlaybackTransportRowView != null
                        && customPlaybackTransportRowView.isViewFocusedInControlsRow(index);
            }

            public boolean requestFocusInControlsRow(int index) {
                return customPlaybackTransportRowView != null
                        && customPlaybackTransportRowView.requestFocusInControlsRow(index);
            }

            public boolean requestFocusInSecondaryControlsRow(int index) {
                return customPlaybackTransportRowView != null
                        && customPlaybackTransportRowView.requestFocusInSecondaryControlsRow(index);
            }

            /**
             * The first button is position 0 of the primary row. onRequestFocusInDescendants
             * reuses it so focus entering the row lands there.
             */
            public boolean focusAndSelectFirstButton() {
                return requestFocusInControlsRow(0);
            }

            @Override
            public boolean onRequestFocusInDescendants() {
                return focusAndSelectFirstButton();
            }

            /**
             * Example: 3,600,000 ms divided by HOUR_IN_MILLIS gives 1, so hours are shown; 59
             * minutes gives 0. The label shows the pad helper's program duration, not the raw
             * total, and the pad markers are then rescaled to the new max.
             */
            @Override
            protected void onSetDurationLabel(long totalTimeInMs) {
                durationHasHours = totalTimeInMs / DateUtils.HOUR_IN_MILLIS > 0;
                padHelper.setMax(totalTimeInMs);
                if (getDurationView() != null) {
                    TvUtils.formatTime(padHelper.getProgramDuration(), tempBuilder, false);
                    getDurationView().setText(tempBuilder.toString());
                }
                updateSeekBarPadinPadout();
            }

            @Override
            protected void onSetCurrentPositionLabel(long currentTimeMs) {
                // The position is formatted relative to the pad helper with its sign prefix.
                // INDEX_PAUSE means playback is running, so the label only changes while playing.
                // While the overlay is up, the label keeps its snapshot and the live text goes to
                // the overlay instead.
                if (getCurrentPositionView() != null) {
                    TvUtils.formatTime(padHelper.getCurrentTime(currentTimeMs), tempBuilder, durationHasHours);
                    tempBuilder.insert(0, padHelper.getCurrentTimeSign(currentTimeMs));
                    // Hide updating of the Current Position Label on Pause Button press or on Seek stop action
                    if (VideoPlayerGlue.this.getPlayPauseState() == INDEX_PAUSE) {
                        getCurrentPositionView().setText(showingSeekTime ? positionStringBeforeShowSeekTime : tempBuilder.toString());
                    }
                    if (showingSeekTime) {
                        mSpanBuilder.replace(0, mSpanBuilder.length(), tempBuilder.toString());
                        mSpanBuilder.setSpan(mOutlineSpan, 0, mSpanBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        seekTime.setText(mSpanBuilder, TextView.BufferType.SPANNABLE);
                        // Posted so the overlay is repositioned after the new text has been
                        // measured and laid out.
                        seekTimeParent.post(this::updateSeekTextPosition);
                    }
                }
            }



            /**
             * Applies the colors only when the layout has a seek bar.
             */
            public void setSeekBarColors(int background, int progressColor,
                                         int fadeProgressColor, int secondaryProgressColor, int dividerColor) {
                if (seekBar != null) {
                    seekBar.setColors(background, progressColor,
                            fadeProgressColor, secondaryProgressColor, dividerColor);
                }
            }

            /**
             * Seconds are converted to milliseconds in long arithmetic, so large values cannot
             * overflow int. Re-running the duration label with the current max refreshes both the
             * label and the markers.
             */
            public void setPadinPadout(int padin, int padout) {
                padHelper.setPadin(padin * (long) 1000);
                padHelper.setPadout(padout * (long) 1000);
                onSetDurationLabel(padHelper.getMax());
                updateSeekBarPadinPadout();
            }

            /**
             * Passes the speed label and direction to the indicator view when the layout has one.
             */
            public void setSeekSpeedText(String label, boolean isFastForward) {
                if (seekSpeedIndicatorView != null) {
                    seekSpeedIndicatorView.setData(label, isFastForward);
                }
            }


            /**
             * Points the overlay's direction marker the same way as the last successful step.
             */
            public void updateThumbSeekDirectionIndication(boolean isForward) {
                thumbSeekDirectionIndication.updateDirection(isForward);
            }

            /**
             * Only switches when the visibility actually differs, so stepping repeatedly does not
             * redo the background changes.
             */
            public void enableOrDisableThumbnailsIfNeeded(boolean enable) {
                if (thumbnailImageView != null) {
                    int targetVisibility = enable ? View.VISIBLE : View.GONE;
                    if (targetVisibility != thumbnailImageView.getVisibility()) {
                        if (enable) {
                            showThumbnails();
                        } else {
                            hideThumbnails();
                        }
                    }
                }
            }

            /**
             * With thumbnails on, the overlay gets a black backdrop and its own time background.
             */
            private void showThumbnails() {
                if (thumbnailImageView != null) {
                    thumbnailImageView.setVisibility(View.VISIBLE);
                    seekTimeParent.setBackgroundColor(seekTimeParent.getContext().getResources().getColor(android.R.color.black));
                }
                if (thumbSeekDirectionIndication != null) {
                    thumbSeekDirectionIndication.setVisibility(View.VISIBLE);
                }
                if (seekTime != null) {
                    seekTime.setBackgroundColor(seekTime.getContext().getResources().
                            getColor(R.color.seekbar_thumbnail_time_background));
                }
            }

            /**
             * With thumbnails off, the overlay drops its backdrop and the time text uses a
             * translucent background.
             */
            private void hideThumbnails() {
                if (thumbnailImageView != null) {
                    thumbnailImageView.setVisibility(View.GONE);
                    seekTimeParent.setBackground(null);
                }
                if (thumbSeekDirectionIndication != null) {
                    thumbSeekDirectionIndication.setVisibility(View.GONE);
                }
                if (seekTime != null) {
                    seekTime.setBackgroundColor(seekTime.getContext().getResources().
                            getColor(R.color.common_background_alpha_20));
                }
            }

            /**
             * Markers are scaled against Integer.MAX_VALUE. Example: max 3,600,000 ms and pad-in
             * 300,000 ms give 1/12 of 2,147,483,647, about 178,956,970. When max is 0 or the pads
             * together reach the max, both markers are cleared to 0.
             */
            private void updateSeekBarPadinPadout() {
                if (seekBar != null && padHelper.getMax() > 0 && padHelper.getPadin() + padHelper.getPadout() < padHelper.getMax()) {
                    double padinRatio = ((double) padHelper.getPadin() / padHelper.getMax()) * Integer.MAX_VALUE;
                    double padoutRatio = ((double) padHelper.getPadout() / padHelper.getMax()) * Integer.MAX_VALUE;
                    seekBar.setPadinPadout((int) padinRatio, (int) padoutRatio);
                } else if (seekBar != null) {
                    seekBar.setPadinPadout(0, 0);
                }
            }


            /**
             * Indicate that seek state is changed.
             */
            @Override
            public void seekStateChanged(boolean seek) {
                if (seek) {
                    enterShowSeekTimeMode();
                } else {
                    exitShowSeekTimeMode();
                }
            }

            /**
             * INVISIBLE keeps the docks' layout space, so the row does not jump. The current label
             * is snapshotted before the overlay takes over.
             */
            private void enterShowSeekTimeMode() {
                if (!showingSeekTime) {
                    showingSeekTime = true;
                    controlsDock.setVisibility(View.INVISIBLE);
                    secondaryControlsDock.setVisibility(View.INVISIBLE);
                    seekTime.setVisibility(View.VISIBLE);
                    seekTimeParent.setVisibility(View.VISIBLE);

                    TextView currentPositionView = getCurrentPositionView();
                    positionStringBeforeShowSeekTime = (currentPositionView != null)
                            ? currentPositionView.getText().toString() : "";

                    updateSeekTextPosition();
                }

            }

            /**
             * After restoring the docks, the label is recomputed from the glue's current position.
             * showingSeekTime is already false, so the label is updated and the overlay is left
             * alone.
             */
            private void exitShowSeekTimeMode() {
                if (showingSeekTime) {
                    showingSeekTime = false;
                    controlsDock.setVisibility(View.VISIBLE);
                    secondaryControlsDock.setVisibility(View.VISIBLE);
                    seekTime.setVisibility(View.INVISIBLE);
                    seekTimeParent.setVisibility(View.INVISIBLE);
                    onSetCurrentPositionLabel(VideoPlayerGlue.this.getCurrentPosition());
                }
            }

            /**
             * Centers the overlay over the thumb position and clamps it inside the bar. Example:
             * bar 1000, text 200, progress 0.5 gives 500 - 100 = 400; progress 0.95 gives 850,
             * clamped to 800. A max of 0 is treated as the end of the bar.
             */
            private void updateSeekTextPosition() {
                if (seekTimeParent != null && seekBar != null) {
                    int textWidth = seekTimeParent.getWidth();
                    int seekBarWidth = seekBar.getWidth();
                    int progress = seekBar.getProgress();
                    int max = seekBar.getMax();
                    float position = (max != 0 ? (float) progress / (float) max : 1f) * seekBarWidth;
                    position -= textWidth / 2f;
                    position = Math.max(0f, position);
                    float maxPosition = (float) seekBarWidth - textWidth;
                    position = Math.min(maxPosition, position);
                    seekTimeParent.setTranslationX(position);
                }
            }

            /**
             * Use progressive skip to speed up skipping
             *
             * @param isForward the seek direction
             */
            @Override
            protected long getSeekInterval(boolean isForward) {

                // The library's base interval is multiplied by the current progressive multiplier;
                // for example, a 10 s base with multiplier 3 seeks 30 s per step.
                final long interval = super.getSeekInterval(isForward);
                final int progressiveSkipMultiplier = progressiveSkip.getSpeedMultiplier();

                ItvLog.d("TransportRowPresenter", "getSeekInterval(), forward=" + isForward
                        + ", interval=" + interval
                        + ", progressiveSkipMultiplier=" + progressiveSkipMultiplier
                );

                return interval * progressiveSkipMultiplier;
            }

            @Override
            public boolean onForward() {
                // Refused when the adapter blocks forward seeking at the current position, or when
                // thumbnails are off while the adapter is in fast-forward or rewind.
                if (getPlayerAdapter().shouldBlockSeeking(false, mCurrentTimeInMs)) {
                    return false;
                }
                if (getPlayerAdapter().isInFastForwardRewind() && !CONFIG_USE_THUMBS) {
                    return false;
                }

                // Steps only while the position is below the adapter's max seek position.
                // Progressive skip starts before the library step so getSeekInterval already sees
                // it. Thumbnail visibility then follows the adapter on every step.
                if (getPlayerAdapter().getCurrentMaxSeekPosition() > mCurrentTimeInMs) {
                    progressiveSkip.startProgressiveSkip(true);
                    boolean success = super.onForward();
                    if (success) {
                        updateThumbSeekDirectionIndication(true);
                    }
                    boolean showThumbnails = getPlayerAdapter().showThumbnails();
                    enableOrDisableThumbnailsIfNeeded(showThumbnails);
                    return success;
                }
                return false;
            }

            @Override
            public boolean onBackward() {
                // Backward has no upper-bound check; only shouldBlockSeeking and the library limit
                // how far back it goes.
                if (getPlayerAdapter().shouldBlockSeeking(true, mCurrentTimeInMs)) {
                    return false;
                }

                if (getPlayerAdapter().isInFastForwardRewind() && !CONFIG_USE_THUMBS) {
                    return false;
                }
                progressiveSkip.startProgressiveSkip(false);
                boolean success = super.onBackward();
                if (success) {
                    updateThumbSeekDirectionIndication(false);
                }
                boolean showThumbnails = getPlayerAdapter().showThumbnails();
                enableOrDisableThumbnailsIfNeeded(showThumbnails);
                return success;
            }


        }
    }


    /**
     * Each action below takes its own resource id, and onActionClicked dispatches on that id.
     */
    private static class PipAction extends Action {
        PipAction(Context context) {
            super(R.id.picture_in_picture_action);
            setLabel1(context.getString(R.string.picture_in_picture));
            setIcon(createTextDrawable(context, "\ue9d9"));
        }
    }

    /**
     * Two states share the same icon; only the second label differs, prefixed with a dash.
     */
    private static class InappPipAction extends PlaybackControlsRow.MultiAction {
        InappPipAction(Context context) {
            super(R.id.inapp_pip_mode_action);
            Drawable current = createTextDrawable(context, "\ue9d9");
            Drawable video = createTextDrawable(context, "\ue9d9");
            Drawable[] drawables = new Drawable[]{current, video};
            String[] labels = new String[]{context.getString(R.string.inapp_button_label), "-"
                    + context.getString(R.string.inapp_button_label)};
            setDrawables(drawables);
            setLabels(labels);
        }
    }

    /**
     * Single-state button, added and removed by setHasRestartLiveAction.
     */
    private static class RestartLiveAction extends PlaybackControlsRow.MultiAction {
        RestartLiveAction(Context context) {
            super(R.id.restart_live_action);

            Drawable restartLive = createTextDrawable(context, "\ue960");
            setLabel1(context.getString(R.string.playback_btn_restart));
            setIcon(restartLive);
        }
    }

    private static class PlayerAnalyticsAction extends Action {
        PlayerAnalyticsAction(Context context) {
            super(R.id.playback_analytics_action);
            setLabel1(context.getString(R.string.playback_btn_analytics_playback_fullscreen));
            setIcon(createTextDrawable(context, "\ue98d"));
        }
    }

    private static class AudioAndSubtitlesAction extends Action {
        AudioAndSubtitlesAction(Context context) {
            super(R.id.audio_and_subtitles_action);
            setLabel1(context.getString(R.string.playback_btn_audioandsubs_fullscreen));
            setIcon(createTextDrawable(context, "\ue96d"));
        }
    }

    private static class WatchWithMeAction extends Action {
        WatchWithMeAction(Context context) {
            super(R.id.wwm_action);
            setLabel1(context.getString(R.string.wwm_btn_start_fullscreen));
            // Loaded without a theme, unlike the AI companion icon, which uses the context theme.
            Drawable wwmIcon = ResourcesCompat.getDrawable(context.getResources(),
                    R.drawable.watch_with_me_button, null);
            setIcon(wwmIcon);
        }
    }

    private static class InfoAction extends Action {
        InfoAction(Context context) {
            super(R.id.playback_preferences_action);
            setLabel1(context.getString(R.string.playback_action_info));
            setIcon(createTextDrawable(context, "\ue90f"));
        }
    }

    private static class AiCompanionAction extends Action {
        AiCompanionAction(Context context) {
            super(R.id.playback_ai_companion_action);
            setLabel1(context.getString(R.string.ai_companion_playback_action));
            Drawable wwmIcon = ResourcesCompat.getDrawable(context.getResources(),
                    R.drawable.ai_avatar, context.getTheme());
            setIcon(wwmIcon);
        }
    }

    /**
     * State order: 0 record, 1 stop in the error color, then both again at alpha 130. The order
     * must match INDEX_START_RECORD, INDEX_STOP_RECORD and the +2 offset in setRecordable.
     */
    private static class StartStopRecordingAction extends PlaybackControlsRow.MultiAction {
        StartStopRecordingAction(Context context) {
            super(R.id.start_stop_recording_action);
            Drawable recordAction = createTextDrawable(context, "\ue950", R.color.white_text, R.color.common_background);
            Drawable stopRecordAction = createTextDrawable(context, "\ue950",
                    R.color.error_message_background_color, R.color.error_message_background_color);

            Drawable recordDisabled = createTextDrawable(context, "\ue950", R.color.white_text,
                    R.color.common_background, 130);
            Drawable stopRecordDisabled = createTextDrawable(context, "\ue950",
                    R.color.error_message_background_color, R.color.error_message_background_color, 130);

            Drawable[] drawables = new Drawable[]{recordAction, stopRecordAction, recordDisabled, stopRecordDisabled};
            String[] labels = new String[]{context.getString(R.string.rec_btn_record_dip),
                    context.getString(R.string.rec_btn_stop_single_dip),
                    context.getString(R.string.rec_btn_record_dip),
                    context.getString(R.string.rec_btn_stop_single_dip)
            };

            setDrawables(drawables);
            setLabels(labels);
        }
    }

    /**
     * Labels and icons follow INDEX_PLAY and INDEX_PAUSE order.
     */
    private static class PlayPauseAction extends PlaybackControlsRow.MultiAction {
        PlayPauseAction(Context context) {
            super(R.id.play_pause_action);

            setLabels(new String[]{context.getString(R.string.generic_btn_play),
                    context.getString(R.string.generic_btn_pause)});

            setDrawables(new Drawable[]{
                    createTextDrawable(context, "\ue9b4"),
                    createTextDrawable(context, "\ue9b0")});
            // By default we show the pause button.
            setIndex(INDEX_PAUSE);
        }
    }

    /**
     * Four states share one glyph and only the labels tell stop from live; the last two are
     * dimmed. The order matches INDEX_STOP_VIDEO, INDEX_RESTART_LIVE and the +2 offset in
     * setStopVideoActionState.
     */
    private static class StopVideoAction extends PlaybackControlsRow.MultiAction {
        StopVideoAction(Context context) {
            super(R.id.stop_video_action);
            Drawable stopVideo = createTextDrawable(context, "\ue9b2", R.color.white_text,
                    R.color.common_background);
            Drawable restartLive = createTextDrawable(context, "\ue9b2", R.color.white_text,
                    R.color.common_background);

            Drawable stopVideoDisabled = createTextDrawable(context, "\ue9b2", R.color.white_text,
                    R.color.common_background, 130);
            Drawable restartVideoDisabled = createTextDrawable(context, "\ue9b2", R.color.white_text,
                    R.color.common_background, 130);

            Drawable[] drawables = new Drawable[]{stopVideo, restartLive, stopVideoDisabled, restartVideoDisabled};
            String[] labels = new String[]{context.getString(R.string.playback_btn_stop),
                    context.getString(R.string.default_ui_lbl_nav_item_name_livetv),
                    context.getString(R.string.playback_btn_stop),
                    context.getString(R.string.default_ui_lbl_nav_item_name_livetv)};

            setDrawables(drawables);
            setLabels(labels);
        }
    }

    /**
     * Third Party App Action
     */
    private static class ThirdPartyAppAction extends PlaybackControlsRow.MultiAction {
        /**
         * Starts with the default glyph; setHasThirdPartyAppBtn sets the label and
         * setThirdPartyAppIcon may replace the icon.
         */
        ThirdPartyAppAction(Context context) {
            super(R.id.third_party_app_action);
            setIcon(createTextDrawable(context, "\ue9b9"));
        }
    }
}
