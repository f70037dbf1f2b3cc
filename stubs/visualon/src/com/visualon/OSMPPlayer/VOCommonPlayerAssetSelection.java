// Stand-in for the VisualOn player SDK's VOCommonPlayerAssetSelection (a vendor engine that can't be had): the members the app calls.
package com.visualon.OSMPPlayer;

/** The tracks (assets) of what the player plays. */
public interface VOCommonPlayerAssetSelection {
    /** The indexes of the assets being played, or null. */
    VOOSMPAssetIndex getPlayingAsset();

    /** The properties of the video asset at the index, or null. */
    VOOSMPAssetProperty getVideoProperty(int index);

    interface VOOSMPAssetIndex {
        /** The index of the video asset being played, negative when there is none. */
        int getVideoIndex();
    }

    interface VOOSMPAssetProperty {
        int getPropertyCount();

        Object getValue(int index);
    }
}
