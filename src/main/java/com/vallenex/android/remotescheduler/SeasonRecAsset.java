/*
 * Holds one season's recordings as a DVR item, built either from the backend's JSON through parse
 * or from a Parcel through the protected constructor and CREATOR. Both paths fill the recordings
 * list and then point each recording back at this season, because that parent link is not written
 * into the parcel. The season's status and protection are worked out from its recordings on each
 * call rather than stored. writeToParcel and the Parcel constructor must keep the same field
 * order: base fields, season id, suggested index, then the list.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The recordings of one season of a series (contentType DVR in the recordings' lists): its
 * series, its season, and its recordings, each of which has it as its parent season.
 */
public class SeasonRecAsset extends RecAsset implements SeasonRecordingDetails {
    private List<SingleRecording> mRecordings = new ArrayList<>();
    private String mEpisodeSeasonId = "";
    /**
     * parse never sets this, so it changes only through setSuggestedEpisodeIdx and the Parcel
     * constructor.
     */
    private int mSuggestedEpisodeIdx;

    public SeasonRecAsset(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected SeasonRecAsset(Parcel in) {
        super(in);
        mEpisodeSeasonId = in.readString();
        mSuggestedEpisodeIdx = in.readInt();
        mRecordings = new ArrayList<>();
        // The list is read with RecAsset's class loader, matching the RecAsset items that parse
        // puts into it.
        in.readList(mRecordings, RecAsset.class.getClassLoader());
        // Each unparcelled recording gets this season as its parent again, so getParentSeason
        // works after the trip.
        for (SingleRecording recording : mRecordings) {
            recording.setParentSeason(this);
        }
    }

    @Override
    public void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        super.parse(parser, json, mapper);
        mEpisodeSeasonId = RECORDING_MAPPER.valueFor(parser, json, "SeasonRecordingUnit.season_id", "");
        // A fresh list means a repeated parse replaces the recordings instead of appending to
        // them.
        mRecordings = new ArrayList<>();
        JSONArray recordings = RECORDING_MAPPER.valueFor(parser, json, "SeasonRecordingUnit.recordings", new JSONArray());
        for (int i = 0; i < recordings.length(); i++) {
            JSONObject item = recordings.optJSONObject(i);
            // Array entries that are not JSON objects come back null from optJSONObject and are
            // skipped.
            if (item != null) {
                try {
                    RecAsset recording = ItvJSONParser.parse(RecAsset.class, item);
                    recording.setParentSeason(this);
                    mRecordings.add(recording);
                } catch (InstantiationException e) {
                    // An item that is no recording is left out.
                }
            }
        }
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.DVR;
    }

    @Override
    public List<SingleRecording> getRecordings() {
        return mRecordings;
    }

    /**
     * ONGOING while any of its recordings is being made, else ASSET_FULL once any is recorded,
     * else the season's own state.
     */
    @Override
    public ScheduleStatus getStatus() {
        ScheduleStatus status = super.getStatus();
        // ONGOING wins at once, wherever it is in the list: with statuses [ASSET_FULL, ONGOING]
        // the result is ONGOING, and with [ASSET_FULL, other] it is ASSET_FULL.
        for (SingleRecording recording : mRecordings) {
            if (recording.getStatus() == ScheduleStatus.ONGOING) {
                return ScheduleStatus.ONGOING;
            }
            if (recording.getStatus() == ScheduleStatus.ASSET_FULL) {
                status = ScheduleStatus.ASSET_FULL;
            }
        }
        return status;
    }

    /** A season is protected when all its recordings are: deleting it then deletes none. */
    @Override
    public boolean isProtected() {
        for (SingleRecording recording : mRecordings) {
            if (!recording.isProtected()) {
                return false;
            }
        }
        // An empty season is reported as not protected.
        return !mRecordings.isEmpty();
    }

    @Override
    public String getEpisodeSeasonId() {
        return mEpisodeSeasonId;
    }

    public int getSuggestedEpisodeIdx() {
        return mSuggestedEpisodeIdx;
    }

    @Override
    public void setSuggestedEpisodeIdx(int index) {
        mSuggestedEpisodeIdx = index;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mEpisodeSeasonId);
        dest.writeInt(mSuggestedEpisodeIdx);
        dest.writeList(mRecordings);
    }

    public static final Parcelable.Creator<SeasonRecAsset> CREATOR = new Parcelable.Creator<SeasonRecAsset>() {
        @Override
        public SeasonRecAsset createFromParcel(Parcel in) {
            return new SeasonRecAsset(in);
        }

        @Override
        public SeasonRecAsset[] newArray(int size) {
            return new SeasonRecAsset[size];
        }
    };
}
