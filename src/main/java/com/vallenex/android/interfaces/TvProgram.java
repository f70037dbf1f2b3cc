package com.vallenex.android.interfaces;

import com.vallenex.android.constants.Task;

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
}
