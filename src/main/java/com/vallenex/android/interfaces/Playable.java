package com.vallenex.android.interfaces;

/** Content that plays: its resource, and the position, duration and pads in seconds. */
public interface Playable extends CommonInfo, PlayableUnit {
    int getDuration();

    int getEndCreditsDuration();

    int getPadin();

    int getPadout();

    int getPosition();

    void setPosition(int position);

    boolean isWatched();

    void setIsWatched(boolean watched);
}
