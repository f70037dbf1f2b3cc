package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import java.util.List;

/**
 * The guide's programs as they are collected, per channel of the lineup (its index): which time windows are
 * collected or being asked for, the programs of a window, and the work that collects a window. Times are in
 * milliseconds, spans in seconds.
 */
public interface EpgCacheProvider {
    /** Work that collects the channel's programs for the window (run on the guide's executor). */
    Runnable getChannelBrowseRunnable(TvChannel channel, long start, int spanSeconds, Class<? extends TvProgram> clazz);

    /** Every collected program of the channel, by start time. */
    ItvList<TvProgram> getChannelEpg(int channelNum);

    /** The collected programs that overlap the window. */
    List<TvProgram> getCollectedEpg(int channelIndex, long start, int spanSeconds);

    ItvList<TvProgram> getTimeSpan(int channelNum, long start, int timeSpanSeconds);

    /** The start of the channel's last collected program, 0 when none. */
    long getLastProgramStartTime(int channelNum);

    /** When the program after the one airing now starts, 0 when unknown. */
    long getNextProgramStartTime(TvChannel channel);

    /** The earliest start after the given time of a collected program on any channel: when the guide changes. */
    long getNextEpgUpdateTime(long currentTime);

    /** The channel's guide ends before maxTime or starts after minTime: nothing more to ask. */
    boolean isEndOfEpgReached(int channelNum);

    boolean isEpgBeingRequestedFor(int channelIndex, long start, int spanSeconds);

    void setEpgBeingRequestedFor(int channelIndex, long start, int spanSeconds);

    boolean isEpgCollected(int channelIndex, long start, int spanSeconds);

    /** Puts the program (a more detailed copy) in place of the collected one with its uri; true when it did. */
    boolean setSchedule(TvProgram schedule);
}
