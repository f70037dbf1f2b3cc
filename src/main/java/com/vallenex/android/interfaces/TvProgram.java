package com.vallenex.android.interfaces;

import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.Task;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.async.Promise;

/** A scheduled program of the guide; times are in ms. */
public interface TvProgram extends TvAsset {
    void setChannel(TvChannel channel);

    long getEndDateTime();

    boolean isCurrentlyRunning();

    boolean isNdvrEnabled();

    boolean isCatchupTrickplayEnabled();

    boolean isRestartTrickplayEnabled();

    boolean isNetworkPauseLtvEnabled();

    boolean isNetworkPauseLtvTrickplayEnabled();

    boolean isHD();

    boolean isRepeat();

    String getRating();

    String getYear();

    /** What recording is set for the program. */
    Task isScheduled();

    /** Sets what recording is set for the program. */
    void scheduleForRecording(Task task);

    /** The recording task set for the program (its schedule's task), null when there is none. */
    default Promise<RecordingsDataManager_v3.RecordChunk> getFutureTaskPromise() {
        return ItvSession.getInstance().home().alsoPromise(managers -> managers.recordings_v3 != null
                ? managers.recordings_v3.getRecordingTask(this)
                : Promise.forValue(null));
    }
}
