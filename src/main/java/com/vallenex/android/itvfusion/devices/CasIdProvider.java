package com.vallenex.android.itvfusion.devices;

import com.vallenex.android.backoffice.session.DeviceFollowData;

/** The CAS (conditional access) id the device is known by: here the one derived from the device's uuid. */
public class CasIdProvider {
    public String getCasId(DeviceFollowData device) {
        return device.getDefaultClientCasId();
    }
}
