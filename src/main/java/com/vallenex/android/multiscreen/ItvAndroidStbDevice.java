package com.vallenex.android.multiscreen;

/** This device, a managed Android set-top box. */
public class ItvAndroidStbDevice extends ItvAndroidStationaryDevice {
    public ItvAndroidStbDevice() {
        super("stb");
    }
}
