package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A recording schedule as the `rs` answers give it: a program's single schedule or a series'
 * schedule, with the scheduled program and, for a series, the episodes left out of it. Its content
 * id is the schedule's id.
 */
public class ScheduleBrowse extends ItvCommonObject {
    private String mProgramId = "";
    private String mSeriesId = "";
    private String mChannelId = "";
    private long mStartDateTime;
    private List<String> mExcludedEpisodes = new ArrayList<>();
    private JSONObject mJsonObject;
    private CommonInfo mDetails;

    public ScheduleBrowse(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ScheduleBrowse(Parcel in) {
        super(in);
        mProgramId = in.readString();
        mSeriesId = in.readString();
        mChannelId = in.readString();
        mStartDateTime = in.readLong();
        mExcludedEpisodes = in.createStringArrayList();
        mJsonObject = parseJson(in.readString());
        mDetails = in.readParcelable(ScheduleBrowse.class.getClassLoader());
    }

    @Override
    public void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        super.parse(parser, json, mapper);
        mJsonObject = json;
        mProgramId = mapper.valueFor(parser, json, "TvAssetUnit.metadata_id", "");
        mSeriesId = mapper.valueFor(parser, json, "TvAssetUnit.series_id", "");
        mChannelId = mapper.valueFor(parser, json, "TvProgramUnit.channel_id", "");
        mStartDateTime = mapper.valueFor(parser, json, "TvProgramUnit.start_date_time", 0L);
        mExcludedEpisodes = new ArrayList<>();
        JSONArray excluded = json.optJSONArray("excludedEpisodes");
        for (int i = 0; excluded != null && i < excluded.length(); i++) {
            mExcludedEpisodes.add(excluded.optString(i));
        }
        JSONObject program = json.optJSONObject("program");
        if (program != null) {
            try {
                mDetails = (CommonInfo) ItvJSONParser.parse(program, false);
            } catch (InstantiationException e) {
                mDetails = null;
            }
        }
    }

    private static JSONObject parseJson(String text) {
        try {
            return text != null ? new JSONObject(text) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** A schedule is of a TV programme, whose details it opens. */
    @Override
    public ItvObjectType getType() {
        return ItvObjectType.TV_SCHEDULE;
    }

    /** The schedule's title, else its program's (the rs answers give a schedule none; its program and tasks carry it). */
    @Override
    public String getTitle() {
        String title = super.getTitle();
        return TextUtils.isEmpty(title) && mDetails != null ? mDetails.getTitle() : title;
    }

    public String getProgramId() {
        return mProgramId;
    }

    /** The series of a series schedule; empty for a program's single schedule. */
    public String getSeriesId() {
        return mSeriesId;
    }

    public String getChannelId() {
        return mChannelId;
    }

    /** The start of the scheduled program, in ms. */
    public long getStartDateTime() {
        return mStartDateTime;
    }

    /** The content ids of the programs that a series schedule does not record. */
    public List<String> getExcludedEpisodes() {
        return mExcludedEpisodes;
    }

    /** The answer that the schedule was read from; the series options are read from it. */
    public JSONObject getJsonObject() {
        return mJsonObject;
    }

    public void setJsonObject(JSONObject json) {
        mJsonObject = json;
    }

    /** The scheduled program, which the details screen shows for the schedule; null if the answer has none. */
    public CommonInfo getDetails() {
        return mDetails;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mProgramId);
        dest.writeString(mSeriesId);
        dest.writeString(mChannelId);
        dest.writeLong(mStartDateTime);
        dest.writeStringList(mExcludedEpisodes);
        dest.writeString(mJsonObject != null ? mJsonObject.toString() : null);
        dest.writeParcelable(mDetails, flags);
    }

    public static final Parcelable.Creator<ScheduleBrowse> CREATOR = new Parcelable.Creator<ScheduleBrowse>() {
        @Override
        public ScheduleBrowse createFromParcel(Parcel in) {
            return new ScheduleBrowse(in);
        }

        @Override
        public ScheduleBrowse[] newArray(int size) {
            return new ScheduleBrowse[size];
        }
    };

    private RecordingsDataManager_v3.RecordChunk mRsTask;
    private RecordingsDataManager_v3.RecordParameters mRecordParameters;

    /** The task of the program that the schedule was looked up for; null if it has none. */
    public RecordingsDataManager_v3.RecordChunk getRsTask() {
        return mRsTask;
    }

    public void setRsTask(RecordingsDataManager_v3.RecordChunk task) {
        mRsTask = task;
    }

    /** A series schedule's options (RecordParameters.createSeriesRecParamsFromJSON of its answer); null for a single one. */
    public RecordingsDataManager_v3.RecordParameters getRecordParameters() {
        return mRecordParameters;
    }

    public void setRecordParameters(RecordingsDataManager_v3.RecordParameters parameters) {
        mRecordParameters = parameters;
    }
}
