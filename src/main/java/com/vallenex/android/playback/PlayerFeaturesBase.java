package com.vallenex.android.playback;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * Base class whose hooks are all no-ops. Subclasses override only the hooks they need.
 */
public class PlayerFeaturesBase {
    public static final String TAG = "com.vallenex.android.playback.PlayerFeaturesBase";

    /**
     * Public, static and not final, so one value is shared by every instance and any code may
     * reassign it.
     */
    public static String CONFIG_AGAMA_SERVER_IP;

    public static String CONFIG_AGAMA_OPERATOR_ID;

    public static String CONFIG_BUILD_DATE_TIME;


    /**
     * Frees player features; does nothing by default. Following methods will be subclassed.
     */
    public void shutdown() {
    }

    /**
     * Set next playback stream data
     *
     * @param video
     */
    public void setStreamingAsset(CommonInfo video) {
    }

    /**
     * Set tuned streaming asset
     *
     * @param video
     */
    public void setStreamingAssetTuned(CommonInfo video, long restartPosition) {
    }


}
