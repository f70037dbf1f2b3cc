package com.vallenex.android.interfaces;

/** An episode shown on TV: the program that airs it. */
public interface TvEpisode extends CommonInfo {
    TvProgram getSource();
}
