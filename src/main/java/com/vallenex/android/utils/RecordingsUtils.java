package com.vallenex.android.utils;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;

public final class RecordingsUtils {
    private static final String TAG = "RecordingsUtils";

    private RecordingsUtils() {
    }

    /**
     * The recording that another screen names by its memorized id, read from the backend; null
     * when it cannot be had.
     */
    public static CommonInfo getMemorizedObject(String memorizedId, String sourceType, RecordingsDataManager_v3 recordings) {
        try {
            return recordings.getMemorizedObject(memorizedId);
        } catch (Exception e) {
            ItvLog.e(TAG, "Can't get %s content %s", sourceType, memorizedId, e);
            return null;
        }
    }
}
