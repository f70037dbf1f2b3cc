package com.vallenex.android.remotescheduler;

import android.content.Context;
import android.text.TextUtils;

import com.vallenex.android.R;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the details screen knows of the recording of the content it shows
 * (RecordingsDataManager_v3.createPresentRecordingPromise): its task, its recorded asset, its
 * schedules and season recordings, and from them the choices of its recording menu.
 */
public class RecordingInfoBundleObject {
    /** The recording button's label: Record when nothing is recorded or scheduled, else the menu. */
    public enum RecordingButtonState { RECORDING, EDIT }

    /** Choice ids of VideoDetailsFragment: the series option menus, and a series episode's task. */
    static final int RECORD_SERIES_SOURCE = -100;
    static final int RECORD_SERIES_EPISODES_TYPE = -200;
    static final int RECORD_SERIES_KEEP_TYPE = -300;
    static final int ENABLE_EPISODE_RECORDING = -401;
    static final int DISABLE_EPISODE_RECORDING = -402;

    private CommonInfo selectedAsset;
    private RecordingButtonState buttonState = RecordingButtonState.RECORDING;
    private RecordingsDataManager_v3.RecordParameters recordParameters = new RecordingsDataManager_v3.RecordParameters(false);
    private RecordingsDataManager_v3.RecordChunk recordingTask;
    private RecordingsDataManager_v3.RecordChunk recordingAsset;
    private ScheduleBrowse recordingSchedule;
    private ScheduleBrowse seriesRecordingSchedule;
    private SingleRecording singleRecording;
    private List<RsSchedule> rsSchedules = Collections.emptyList();
    private List<SeasonRecording> seasonRecordings = Collections.emptyList();
    private Map<String, SeasonRecording> recDetails = new HashMap<>();
    private final ArrayList<ChoiceDefinition> atvChoice = new ArrayList<>();

    /**
     * The season recording of the episode among the seasons: the one of its series and season
     * number; null if none.
     */
    public static SeasonRecording getSeasonRecording(Episodic episode, List<SeasonRecording> seasons) {
        String seriesId = RecordingsDataManager_v3.getSeriesId((CommonInfo) episode);
        for (SeasonRecording season : seasons) {
            if (!TextUtils.isEmpty(seriesId) && seriesId.equals(season.getSeriesId())
                    && season.getSeasonNumber() == episode.getSeasonNumber()) {
                return season;
            }
        }
        return null;
    }

    /** The season recording of the episode, from the seasons' details first, then from the seasons. */
    public SeasonRecording getSeasonRecording(Episodic episode) {
        SeasonRecording details = recDetails.get(RecordingsDataManager_v3.getSeriesId((CommonInfo) episode) + "_" + episode.getSeasonNumber());
        return details != null ? details : getSeasonRecording(episode, seasonRecordings);
    }

    /**
     * Builds the choices of the recording menu from what is recorded and scheduled:
     * a program recording now can be stopped, a scheduled one cancelled and a recorded one deleted;
     * an episode of a series can also be recorded with its series, or, when the series is
     * scheduled, have its own task turned off or on again and the series' options updated or the
     * series cancelled; recorded seasons can be deleted. No flags are defined yet: callers pass 0.
     */
    public void generateRecordingOptions(EpgDataManager epg, int flags, Context context) {
        atvChoice.clear();
        boolean series = !TextUtils.isEmpty(RecordingsDataManager_v3.getSeriesId(selectedAsset));
        RecordingsDataManager_v3.RecordChunk task = recordingTask;
        boolean ongoing = task != null && task.status == ScheduleStatus.ONGOING;
        boolean taskEnabled = task != null && task.status != ScheduleStatus.TASK_DISABLED;

        if (ongoing) {
            atvChoice.add(new ChoiceDefinition(R.string.rec_btn_stop_single_dip));
        } else if (recordingAsset != null || singleRecording != null) {
            atvChoice.add(new ChoiceDefinition(R.string.rec_btn_delete_single));
        }
        if (seriesRecordingSchedule != null) {
            if (!ongoing && task != null) {
                atvChoice.add(taskEnabled
                        ? new ChoiceDefinition(DISABLE_EPISODE_RECORDING).titleId(R.string.rec_btn_cancel_episode)
                        : new ChoiceDefinition(ENABLE_EPISODE_RECORDING).titleId(R.string.rec_btn_rec_episode));
            }
            atvChoice.add(new ChoiceDefinition(R.string.rec_btn_update_options_long));
            addSeriesOptions();
            atvChoice.add(new ChoiceDefinition(R.string.rec_btn_cancel_series));
        } else {
            if (!ongoing && recordingAsset == null && singleRecording == null) {
                if (recordingSchedule != null && taskEnabled) {
                    atvChoice.add(new ChoiceDefinition(series ? R.string.rec_btn_cancel_episode : R.string.rec_btn_cancel_single));
                } else if (RecordingsDataManager_v3.isRecordable(selectedAsset)) {
                    atvChoice.add(new ChoiceDefinition(series ? R.string.rec_btn_rec_episode : R.string.rec_btn_record_dip));
                }
            }
            if (series && RecordingsDataManager_v3.isRecordable(selectedAsset)) {
                atvChoice.add(new ChoiceDefinition(R.string.rec_btn_record_series));
                addSeriesOptions();
            }
        }
        if (!seasonRecordings.isEmpty()) {
            if (selectedAsset instanceof Episodic && getSeasonRecording((Episodic) selectedAsset) != null) {
                atvChoice.add(new ChoiceDefinition(R.string.rec_btn_delete_season_long));
            }
            atvChoice.add(new ChoiceDefinition(R.string.rec_btn_delete_series_long));
        }
    }

    private void addSeriesOptions() {
        atvChoice.add(new ChoiceDefinition(RECORD_SERIES_EPISODES_TYPE));
        atvChoice.add(new ChoiceDefinition(RECORD_SERIES_KEEP_TYPE));
        atvChoice.add(new ChoiceDefinition(RECORD_SERIES_SOURCE));
    }

    /** The choices that generateRecordingOptions built. */
    public ArrayList<ChoiceDefinition> getAtvChoice() {
        return atvChoice;
    }

    /** The channel of the selected content, whose series episodes "record from this channel" keeps. */
    public String getMatchingChannelId() {
        return selectedAsset instanceof EpgProgram ? ((EpgProgram) selectedAsset).getChannelId()
                : selectedAsset instanceof ScheduleBrowse ? ((ScheduleBrowse) selectedAsset).getChannelId() : "";
    }

    /** The call sign of that channel, or "" if the lineup has none with its id. */
    public String getChannelCallsign(EpgDataManager epg) {
        String channelId = getMatchingChannelId();
        TvChannel channel = epg == null || TextUtils.isEmpty(channelId) ? null : epg.getChannelWithId(channelId);
        return channel != null ? channel.getCallSign() : "";
    }

    public String addBoldHTMLtags(String text) {
        return "<b>" + (text != null ? text : "") + "</b>";
    }

    /** The title of the season of the selected episode, else of the selected content. */
    public String getSeasonTitle() {
        SeasonRecording season = selectedAsset instanceof Episodic ? getSeasonRecording((Episodic) selectedAsset) : null;
        return season != null ? season.getTitle() : selectedAsset != null ? selectedAsset.getTitle() : "";
    }

    /** The recording's (else the selected content's) title in bold, for the confirmation texts. */
    public String getSingleRecordingDisplayTitle(Context context) {
        CommonInfo info = singleRecording != null ? singleRecording : selectedAsset;
        return addBoldHTMLtags(info != null ? info.getTitle() : "");
    }

    public boolean seasonHasProtectedEpisodes() {
        SeasonRecording season = selectedAsset instanceof Episodic ? getSeasonRecording((Episodic) selectedAsset) : null;
        return season != null && hasProtected(season);
    }

    public boolean seriesHasProtectedEpisodes() {
        for (SeasonRecording season : seasonRecordings) {
            if (hasProtected(season)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasProtected(SeasonRecording season) {
        for (SingleRecording recording : season.getRecordings()) {
            if (recording.isProtected()) {
                return true;
            }
        }
        return false;
    }

    public boolean isRestricted() {
        return selectedAsset != null && selectedAsset.isRestricted();
    }

    public CommonInfo getSelectedAsset() {
        return selectedAsset;
    }

    public void setSelectedAsset(CommonInfo selectedAsset) {
        this.selectedAsset = selectedAsset;
    }

    public RecordingButtonState getButtonState() {
        return buttonState;
    }

    public void setButtonState(RecordingButtonState buttonState) {
        this.buttonState = buttonState;
    }

    /** The series options of the series schedule when there is one, else those the user picks. */
    public RecordingsDataManager_v3.RecordParameters getRecordParameters() {
        return recordParameters;
    }

    public void setRecordParameters(RecordingsDataManager_v3.RecordParameters recordParameters) {
        this.recordParameters = recordParameters;
    }

    public RecordingsDataManager_v3.RecordChunk getRecordingTask() {
        return recordingTask;
    }

    public void setRecordingTask(RecordingsDataManager_v3.RecordChunk recordingTask) {
        this.recordingTask = recordingTask;
    }

    public RecordingsDataManager_v3.RecordChunk getRecordingAsset() {
        return recordingAsset;
    }

    public void setRecordingAsset(RecordingsDataManager_v3.RecordChunk recordingAsset) {
        this.recordingAsset = recordingAsset;
    }

    public ScheduleBrowse getRecordingSchedule() {
        return recordingSchedule;
    }

    public void setRecordingSchedule(ScheduleBrowse recordingSchedule) {
        this.recordingSchedule = recordingSchedule;
    }

    public ScheduleBrowse getSeriesRecordingSchedule() {
        return seriesRecordingSchedule;
    }

    /** A series schedule brings its options (RecordingsDataManager_v3 reads them from its answer). */
    public void setSeriesRecordingSchedule(ScheduleBrowse seriesRecordingSchedule) {
        this.seriesRecordingSchedule = seriesRecordingSchedule;
        if (seriesRecordingSchedule != null && seriesRecordingSchedule.getRecordParameters() != null) {
            recordParameters = seriesRecordingSchedule.getRecordParameters();
        }
    }

    public void setSingleRecording(SingleRecording singleRecording) {
        this.singleRecording = singleRecording;
    }

    public void setRsSchedules(List<RsSchedule> rsSchedules) {
        this.rsSchedules = rsSchedules;
    }

    public List<SeasonRecording> getSeasonRecordings() {
        return seasonRecordings;
    }

    public void setSeasonRecordings(List<SeasonRecording> seasonRecordings) {
        this.seasonRecordings = seasonRecordings;
    }

    /** The seasons' details by series id and season number ("S1_2"). */
    public void setRecDetails(Map<String, SeasonRecording> recDetails) {
        this.recDetails = recDetails;
    }
}
