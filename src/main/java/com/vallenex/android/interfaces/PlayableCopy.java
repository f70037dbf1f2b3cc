package com.vallenex.android.interfaces;

/** A snapshot of what was played, for analytics: the playable and how long it played (s). */
public interface PlayableCopy extends Playable {
    int getPlaybackDuration();
}
