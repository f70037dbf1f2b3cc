package com.vallenex.android.constants;

/** The content types that the backend names (its contentType values). */
public enum ItvObjectType {
    ASSET, CATEGORY, DVR, EPISODE, LIVE_CHANNEL, LIVE_TV, MOVIE, MOVIE_RATING, SEASON, SINGLE_RECORDING,
    TRAILER, TV_CHANNEL, TV_SCHEDULE, VOD, VOD_SERIES;

    /** Whether the content is linear TV: a channel, a scheduled program or a recording of one. */
    public boolean isTVObject() {
        switch (this) {
            case LIVE_CHANNEL:
            case LIVE_TV:
            case TV_CHANNEL:
            case TV_SCHEDULE:
            case SINGLE_RECORDING:
            case DVR:
                return true;
            default:
                return false;
        }
    }

    /** The class whose objects the backend's JSON of this type becomes. */
    public Class<?> getDefaultClass() {
        switch (this) {
            case TV_CHANNEL:
            case LIVE_CHANNEL:
                return com.vallenex.android.backoffice.tv.ItvChannelObject.class;
            case TV_SCHEDULE:
            case LIVE_TV:
                return com.vallenex.android.backoffice.tv.ItvTvAssetObject.class;
            case CATEGORY:
                return com.vallenex.android.ItvCategoryObject.class;
            case SINGLE_RECORDING:
                return com.vallenex.android.remotescheduler.RecAsset.class;
            case DVR:
                return com.vallenex.android.remotescheduler.SeasonRecAsset.class;
            case MOVIE:
            case VOD:
            case ASSET:
            case EPISODE:
                return com.vallenex.android.backoffice.vod.ItvVodAssetObject.class;
            case SEASON:
                return com.vallenex.android.backoffice.vod.ItvVodSeasonObject.class;
            case VOD_SERIES:
                return com.vallenex.android.backoffice.vod.ItvVodSeriesObject.class;
            default:
                return com.vallenex.android.ItvCommonObject.class;
        }
    }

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
