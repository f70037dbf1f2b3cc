// Stand-in for the device vendor's platform interface (a set-top box maker's system API, which can't be had):
// what the vendor's platform says about the device. There is no vendor platform here, so it knows no MAC address
// and no serial number, and DeviceFollowData falls back to the network interfaces and ANDROID_ID.
package com.vallenex.android.vendors;

import android.content.Context;

public final class VendorInfo {
    private VendorInfo() {
    }

    public static String getMac(Context context) {
        return null;
    }

    public static String getSerialNumber(Context context) {
        return null;
    }
}
