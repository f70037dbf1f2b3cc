package com.vallenex.android.remotescheduler;

import com.vallenex.android.interfaces.DetailsPromised;

import java.util.List;

/** The recordings of one season of a series, as the recordings' lists give them. */
public interface SeasonRecording extends SingleRecording, DetailsPromised {
    List<SingleRecording> getRecordings();

    /** The recording that the season's details offer first. */
    void setSuggestedEpisodeIdx(int index);
}
