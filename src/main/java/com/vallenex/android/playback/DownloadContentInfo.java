package com.vallenex.android.playback;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayableResource;

/** Content that the player's downloader keeps on the device: the resource it downloads from. */
public interface DownloadContentInfo extends CommonInfo {
    PlayableResource getDownloadPlayableResource();
}
