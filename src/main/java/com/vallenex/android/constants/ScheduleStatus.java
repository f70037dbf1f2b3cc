package com.vallenex.android.constants;

/** The state of a recording task. */
public enum ScheduleStatus {
    INVALID, ONGOING, ASSET_FULL, TASK_DISABLED
}
