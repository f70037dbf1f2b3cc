package com.vallenex.android.interfaces;

import android.os.Parcelable;

/** A channel's data: ids, number, type and the recording features it allows. */
public interface TvChannelUnit extends Parcelable {
    enum ChannelType {
        UNKNOWN, LIVE, PPV, EAS, LIVE_LINK;

        /** The type of the name (any case); an unknown one is UNKNOWN. */
        public static ChannelType parse(String name) {
            for (ChannelType t : values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return UNKNOWN;
        }

        /** Whether the content is an emergency alert channel. */
        public static boolean isEasChannel(Object content) {
            return content instanceof TvChannelUnit && ((TvChannelUnit) content).getChannelType() == EAS;
        }
    }

    String getChannelId();

    String getCallSign();

    String getChannelNumber();

    int getChannelIntNumber();

    boolean isCatchupEnabled();

    boolean isNDVREnabled();

    ChannelType getChannelType();
}
