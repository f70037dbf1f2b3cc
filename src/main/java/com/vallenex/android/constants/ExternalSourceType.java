package com.vallenex.android.constants;

/** Where a playable's content comes from. */
public enum ExternalSourceType {
    BACKOFFICE, NETWORK_RECORDING;

    /** The source of the name (any case); none or an unknown one is the back office. */
    public static ExternalSourceType parse(String name) {
        for (ExternalSourceType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return BACKOFFICE;
    }
}
