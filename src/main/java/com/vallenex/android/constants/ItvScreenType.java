package com.vallenex.android.constants;

/** The kinds of screen of the multiscreen household; this device announces one of them. */
public final class ItvScreenType {
    public static final String STB = "STB";
    public static final String STATIONARY = "STATIONARY";
    public static final String TABLET = "TABLET";
    public static final String PHONE = "PHONE";

    private ItvScreenType() {
    }

    /** The screen type of a device type (DeviceFollowData.DeviceType): its set-top box, tablet and phone, else stationary. */
    public static String getLocalScreenType(Enum<?> deviceType) {
        switch (deviceType.name()) {
            case "ANDROID_TV_STB":
                return STB;
            case "TABLET":
                return TABLET;
            case "PHONE":
                return PHONE;
            default:
                return STATIONARY;
        }
    }
}
