package com.vallenex.android.interfaces;

/** Something placed in the program guide: on a channel, from a start time (ms). */
public interface EpgProgram extends CommonInfo {
    TvChannel getChannel();

    String getChannelId();

    TvChannelUnit.ChannelType getChannelType();

    long getStartDateTime();
}
