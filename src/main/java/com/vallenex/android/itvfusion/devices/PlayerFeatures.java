package com.vallenex.android.itvfusion.devices;

import com.vallenex.android.playback.PlayerFeaturesBase;

/**
 * The player library's features on this device. The library (a vendor's engine, see stubs/visualon) is not part of
 * this build, so it has no native code to load: the platform's player plays.
 */
public class PlayerFeatures extends PlayerFeaturesBase {
    /** Loads the player library's native code, off the start's critical path; none here. */
    public static void loadNativeLibs() {
    }
}
