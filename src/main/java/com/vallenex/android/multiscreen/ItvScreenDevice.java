package com.vallenex.android.multiscreen;

import androidx.annotation.NonNull;

import java.util.Objects;

/** A screen of the household that the multiscreen service knows: its device id, type and name. */
public class ItvScreenDevice {
    private final String identifier;
    private final String type;
    private final String name;

    public ItvScreenDevice(String identifier, String type, String name) {
        this.identifier = identifier;
        this.type = type;
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** Devices are the same when their ids are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ItvScreenDevice && Objects.equals(getIdentifier(), ((ItvScreenDevice) o).getIdentifier());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getIdentifier());
    }

    @NonNull
    @Override
    public String toString() {
        return getName() + " (" + getIdentifier() + ")";
    }
}
