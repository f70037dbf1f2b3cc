package com.vallenex.android.interfaces;

/** An item of an episode list: the airing that it stands for. */
public interface EpisodeItem extends CommonInfo {
    TvProgram getMainSource();
}
