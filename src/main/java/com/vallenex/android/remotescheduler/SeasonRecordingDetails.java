package com.vallenex.android.remotescheduler;

import com.vallenex.android.interfaces.VideoDetails;

/** A season recording with its details. */
public interface SeasonRecordingDetails extends SeasonRecording, VideoDetails {
    /** The id of the season of the series that the recordings belong to. */
    String getEpisodeSeasonId();
}
