package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONArray;
import org.json.JSONObject;

/** A schedule of the remote scheduler (rs.findSchedule, rs.listSchedules), which cancelling deletes by its id. */
public class RsSchedule extends ScheduleBrowse {
    public RsSchedule(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected RsSchedule(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RsSchedule> CREATOR = new Parcelable.Creator<RsSchedule>() {
        @Override
        public RsSchedule createFromParcel(Parcel in) {
            return new RsSchedule(in);
        }

        @Override
        public RsSchedule[] newArray(int size) {
            return new RsSchedule[size];
        }
    };

    /** The first of the answer's recordingTasks: the task of the program asked for; null if there is none. */
    public static RecordingsDataManager_v3.RecordChunk parseRecordingTask(JSONObject json) throws InstantiationException {
        JSONArray tasks = json.optJSONArray("recordingTasks");
        JSONObject task = tasks != null ? tasks.optJSONObject(0) : null;
        return task != null ? ItvJSONParser.parse(RecordingsDataManager_v3.RecordChunk.class, task) : null;
    }
}
