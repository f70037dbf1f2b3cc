package com.vallenex.android.interfaces;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** The data of a playable: its id and the resources it streams from, the first being the default. */
public interface PlayableUnit extends Parcelable {
    String getPlayableId();

    List<PlayableResource> getPlayableResources();

    PlayableResource getDefaultPlayableResource();

    /** Every resource of the playable (one per protocol or encryption), not only the default one. */
    default ArrayList<PlayableResource> getMultiplePlayableResources() {
        return new ArrayList<>(getPlayableResources());
    }
}
