package com.vallenex.android.interfaces;

/** Something placed in the program guide: on a channel, from a start time (ms). */
public interface EpgProgram extends CommonInfo {
    TvChannel getChannel();

    String getChannelId();

    TvChannelUnit.ChannelType getChannelType();

    long getStartDateTime();

    /** The program's id in the guide. */
    String getProgramId();

    /** The price of a pay-per-view airing; 0 when it is not sold. */
    default double getPrice() {
        return this instanceof PurchasableUnit ? ((PurchasableUnit) this).getPrice() : 0;
    }

    /** The airing's times. */
    default EpgProgram getTvProgramUnit() {
        return this;
    }
}
