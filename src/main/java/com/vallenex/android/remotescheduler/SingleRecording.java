package com.vallenex.android.remotescheduler;

import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;

/** A recording of one program, as the recordings' lists give it; an episode's season recording is its parent. */
public interface SingleRecording extends TvProgram, TvRecording, Episodic {
    /** The season recording that holds the episode, or null. */
    SeasonRecording getParentSeason();

    void setParentSeason(SeasonRecording season);

    /** The guide's program that was recorded. */
    TvProgram getSchedule();

    /** The analytics id of the resource that plays. */
    void setAnalyticsSubobjectId(String analyticsSubobjectId);
}
