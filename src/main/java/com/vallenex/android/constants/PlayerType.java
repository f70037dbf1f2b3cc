package com.vallenex.android.constants;

/** The player engine that plays a resource: the platform's own, or the player library. */
public enum PlayerType {
    NATIVE, LIBRARY
}
