package com.vallenex.android.interfaces;

/** An episode of a series. */
public interface Episodic {
    int getSeasonNumber();

    int getEpisodeNumber();

    String getEpisodeTitle();
}
