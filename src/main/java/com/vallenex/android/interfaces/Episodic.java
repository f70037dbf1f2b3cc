package com.vallenex.android.interfaces;

/** An episode of a series. */
public interface Episodic {
    int getSeasonNumber();

    int getEpisodeNumber();

    String getEpisodeTitle();

    /** The id of the episode's series (a TV asset's series id); "" when the episode doesn't know it. */
    default String getEpisodeSeriesId() {
        return this instanceof TvAssetUnit ? ((TvAssetUnit) this).getSeriesId() : "";
    }
}
