/*
 * Holds one recording read from a recordings answer. The superclass supplies the recorded
 * program's fields, and this class adds the recording's status, lock, task, schedule id and start,
 * episode numbers and scheduled program. parse always reads through the shared RECORDING_MAPPER,
 * whose key table adds the recording names and converts status and protocolInfo strings before
 * they are stored. The scheduled program falls back to the recording itself, which the parcel
 * writes as null and reads back as this. The parent season and analytics id are set from outside
 * after parsing, and only the analytics id is parcelled.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * A recording of one program, as the recordings' lists (collection recordings.*) and the recorded
 * assets of the remote scheduler (rs.listRecordings) give it: the recorded program, and the
 * recording's state, protection, task and schedule.
 */
public class RecAsset extends ItvProgramObject implements SingleRecordingDetails, DetailsPromised {
    /** The recordings' keys: the program's, with the remote scheduler's names and value forms. */
    protected static class RecordingDataMapper extends DataMapper {
        /**
         * Starts from the superclass's table, then adds or replaces keys, so the program's own
         * keys stay readable under their earlier names.
         */
        @Override
        protected void initResponseMap(HashMap<String, String[]> map) {
            super.initResponseMap(map);
            map.put("TvProgramUnit.start_date_time", new String[]{"startDateTime", "programStartDateTime"});
            // The schedule start takes the same two answer names as the program start above, but
            // listed in the opposite order.
            map.put("TvRecordingUnit.schedule_start_date_time", new String[]{"programStartDateTime", "startDateTime"});
            map.put("TvRecordingUnit.status", new String[]{"status", "state"});
            map.put("TvRecordingUnit.lockAsset", new String[]{"isProtected", "lockAsset"});
            map.put("TvRecordingUnit.srs_task_id", new String[]{"srsRecordTaskId", "taskId"});
            map.put("TvRecordingsUnit.rec_schedule_id", new String[]{"scheduleId"});
            map.put("TvRecordingUnit.program", new String[]{"program"});
            map.put("SeasonRecordingUnit.season_id", new String[]{"seasonId"});
            map.put("SeasonRecordingUnit.recordings", new String[]{"recordings"});
            map.put("PlayableResource.resource_encryption", new String[]{"protocolInfo"});
            // The encryption step gives null when protocolInfo has no colon (for example "HLS"),
            // and the fallback set after it turns that null into "None".
            setTransformation("PlayableResource.resource_encryption", new ResourceEncryptionTransformation());
            setTransformation("PlayableResource.resource_encryption", new ResourceEncryptionFallbackTransformation());
            setTransformation("PlayableResource.resource_protocol", new ResourceProtocolTransformation());
            // An unknown state such as "ENABLED" becomes INVALID, "DISABLED" becomes
            // TASK_DISABLED, and any status name matches in any case.
            setTransformation("TvRecordingUnit.status", new ScheduleStatusTransformation(ScheduleStatus.INVALID));
        }
    }

    /**
     * One instance is shared by every RecAsset, since parse ignores the mapper it is passed.
     */
    protected static final ResponseDataMapper RECORDING_MAPPER = new RecordingDataMapper();

    private ScheduleStatus mStatus = ScheduleStatus.INVALID;
    private boolean mProtected;
    private String mSrsRecordTaskId = "";
    private String mScheduleId = "";
    private long mScheduleStartDateTime;
    private int mSeasonNumber;
    private int mEpisodeNumber;
    private String mEpisodeTitle = "";
    /**
     * Defaults to the recording itself, so getSchedule never returns null for an object built
     * here.
     */
    private TvProgram mSchedule = this;
    private SeasonRecording mParentSeason;
    private String mAnalyticsSubobjectId;

    public RecAsset(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected RecAsset(Parcel in) {
        super(in);
        // Fields must be read in exactly the order writeToParcel writes them. valueOf expects the
        // name() string written there.
        mStatus = ScheduleStatus.valueOf(in.readString());
        mProtected = in.readByte() != 0;
        mSrsRecordTaskId = in.readString();
        mScheduleId = in.readString();
        mScheduleStartDateTime = in.readLong();
        mSeasonNumber = in.readInt();
        mEpisodeNumber = in.readInt();
        mEpisodeTitle = in.readString();
        // Null here means the schedule was the recording itself when it was written (see
        // writeToParcel).
        TvProgram schedule = in.readParcelable(RecAsset.class.getClassLoader());
        mSchedule = schedule != null ? schedule : this;
        mAnalyticsSubobjectId = in.readString();
    }

    /** Read with the recordings' keys, whatever mapper is given. */
    @Override
    public void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        // Passes RECORDING_MAPPER rather than the given mapper, so the superclass also reads the
        // recording's key names.
        super.parse(parser, json, RECORDING_MAPPER);
        mStatus = RECORDING_MAPPER.valueFor(parser, json, "TvRecordingUnit.status", ScheduleStatus.INVALID);
        mProtected = RECORDING_MAPPER.valueFor(parser, json, "TvRecordingUnit.lockAsset", false);
        mSrsRecordTaskId = RECORDING_MAPPER.valueFor(parser, json, "TvRecordingUnit.srs_task_id", "");
        mScheduleId = RECORDING_MAPPER.valueFor(parser, json, "TvRecordingsUnit.rec_schedule_id", "");
        mScheduleStartDateTime = RECORDING_MAPPER.valueFor(parser, json, "TvRecordingUnit.schedule_start_date_time", 0L);
        mSeasonNumber = RECORDING_MAPPER.valueFor(parser, json, "EpisodicUnit.season_number", 0);
        mEpisodeNumber = RECORDING_MAPPER.valueFor(parser, json, "EpisodicUnit.episode_number", 0);
        mEpisodeTitle = RECORDING_MAPPER.valueFor(parser, json, "EpisodicUnit.episode_title", "");
        // A missing program yields the empty default, whose length of 0 selects the self-fallback
        // below.
        JSONObject program = RECORDING_MAPPER.valueFor(parser, json, "TvRecordingUnit.program", new JSONObject());
        if (program.length() > 0) {
            try {
                // A failed parse leaves the recording as its own schedule instead of leaving the
                // old value or null.
                mSchedule = ItvJSONParser.parse(ItvProgramObject.class, program);
            } catch (InstantiationException e) {
                mSchedule = this;
            }
        } else {
            mSchedule = this;
        }
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.SINGLE_RECORDING;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // A recording with no default resource reports itself not playable, whatever its status.
        return getDefaultPlayableResource() != null;
    }

    @Override
    public String getId() {
        // The recording's id is its content id, so the two never differ for this type.
        return getContentId();
    }

    @Override
    public ScheduleStatus getStatus() {
        return mStatus;
    }

    @Override
    public boolean isProtected() {
        return mProtected;
    }

    @Override
    public String getSrsRecordTaskId() {
        return mSrsRecordTaskId;
    }

    public String getScheduleId() {
        return mScheduleId;
    }

    @Override
    public long getScheduleStartDateTime() {
        return mScheduleStartDateTime;
    }

    /** The recording's length with the pads that its resource records before and after the program (s). */
    @Override
    public int getDurationWithPads() {
        // For example, 1800 s of program plus 120 s pad-in plus 300 s pad-out gives 2220.
        return getDuration() + getPadin() + getPadout();
    }

    @Override
    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    @Override
    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }

    @Override
    public String getEpisodeTitle() {
        return mEpisodeTitle;
    }

    @Override
    public TvProgram getSchedule() {
        return mSchedule;
    }

    /** The season that holds the episode; not parcelled, as the season parcels its recordings. */
    @Override
    public SeasonRecording getParentSeason() {
        return mParentSeason;
    }

    @Override
    public void setParentSeason(SeasonRecording season) {
        mParentSeason = season;
    }

    @Override
    public CommonInfo getSeasonObject() {
        // Falls back to the superclass's season object when no parent season has been set.
        return mParentSeason != null ? mParentSeason : super.getSeasonObject();
    }

    @Override
    public String getAnalyticsSubObjectId() {
        // Only null falls back. An empty id that was set is returned as it stands.
        return mAnalyticsSubobjectId != null ? mAnalyticsSubobjectId : super.getAnalyticsSubObjectId();
    }

    @Override
    public void setAnalyticsSubobjectId(String analyticsSubobjectId) {
        mAnalyticsSubobjectId = analyticsSubobjectId;
    }

    @Override
    public String toString() {
        // For example, RecAsset(42, News, INVALID).
        return getClass().getSimpleName() + "(" + getId() + ", " + getTitle() + ", " + mStatus + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mStatus.name());
        dest.writeByte((byte) (mProtected ? 1 : 0));
        dest.writeString(mSrsRecordTaskId);
        dest.writeString(mScheduleId);
        dest.writeLong(mScheduleStartDateTime);
        dest.writeInt(mSeasonNumber);
        dest.writeInt(mEpisodeNumber);
        dest.writeString(mEpisodeTitle);
        // The self-reference is written as null, because parcelling the object into itself would
        // recurse. The constructor maps null back to this.
        dest.writeParcelable(mSchedule != this ? mSchedule : null, flags);
        // May be null when no analytics id was set, and it is read back as null.
        dest.writeString(mAnalyticsSubobjectId);
    }

    /**
     * Parcelable requires this creator. It rebuilds the recording through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<RecAsset> CREATOR = new Parcelable.Creator<RecAsset>() {
        @Override
        public RecAsset createFromParcel(Parcel in) {
            return new RecAsset(in);
        }

        @Override
        public RecAsset[] newArray(int size) {
            return new RecAsset[size];
        }
    };

    /** The recording's details as the backend gives them now (a season's: its recordings). */
    @Override
    public Promise<VideoDetails> getDetailsPromise(ManagerHolder managers) {
        // The edge manager resolves the details, and then the result is cast to VideoDetails for
        // callers of this interface.
        return managers.edge.getDetailsPromise(this).then(details -> (VideoDetails) details);
    }
}
