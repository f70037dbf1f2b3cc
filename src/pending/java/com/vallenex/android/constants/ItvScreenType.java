package com.vallenex.android.constants;

import com.vallenex.android.backoffice.session.DeviceFollowData;

/** The multiscreen device type that this device announces. */
public final class ItvScreenType {
    public static final String STB = "STB";
    public static final String STATIONARY = "STATIONARY";
    public static final String TABLET = "TABLET";
    public static final String PHONE = "PHONE";

    private ItvScreenType() {
    }

    public static String getLocalScreenType(DeviceFollowData.DeviceType deviceType) {
        switch (deviceType) {
            case ANDROID_TV_STB:
                return STB;
            case TABLET:
                return TABLET;
            case PHONE:
                return PHONE;
            default:
                return STATIONARY;
        }
    }
}
