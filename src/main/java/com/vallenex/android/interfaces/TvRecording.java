package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ScheduleStatus;

/** A network recording. */
public interface TvRecording extends Playable {
    /** The recorded asset's id, which deleting and protecting it name. */
    String getId();

    /** The start of the recorded program as the guide scheduled it (ms), which the task start may precede. */
    long getScheduleStartDateTime();

    String getSrsRecordTaskId();

    ScheduleStatus getStatus();

    int getDurationWithPads();

    int getSeasonNumber();

    boolean isProtected();
}
