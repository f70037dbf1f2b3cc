package com.vallenex.android.constants;

/** What a program's recording state is, for the EPG. */
public enum Task {
    UNSCHEDULED, SINGLE_RECORDING, SERIES_RECORDING, SINGLE_ASSET, SERIES_ASSET
}
