package com.vallenex.android.interfaces;

import android.os.Parcelable;

import java.util.List;

/** The data of a playable: its id and the resources it streams from, the first being the default. */
public interface PlayableUnit extends Parcelable {
    String getPlayableId();

    List<PlayableResource> getPlayableResources();

    PlayableResource getDefaultPlayableResource();
}
