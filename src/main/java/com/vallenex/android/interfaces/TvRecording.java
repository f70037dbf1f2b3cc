package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ScheduleStatus;

/** A network recording. */
public interface TvRecording extends Playable {
    String getSrsRecordTaskId();

    ScheduleStatus getStatus();

    int getDurationWithPads();

    int getSeasonNumber();

    boolean isProtected();
}
