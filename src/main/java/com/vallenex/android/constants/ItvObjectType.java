package com.vallenex.android.constants;

/** The content types that the backend names (its contentType values). */
public enum ItvObjectType {
    ASSET, CATEGORY, DVR, EPISODE, LIVE_CHANNEL, LIVE_TV, MOVIE, MOVIE_RATING, SEASON, SINGLE_RECORDING,
    TV_CHANNEL, TV_SCHEDULE, VOD, VOD_SERIES;

    /** The type of the name, or null for none or an unknown one. */
    public static ItvObjectType valueOfOpt(String name) {
        if (name != null) {
            for (ItvObjectType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return null;
    }
}
