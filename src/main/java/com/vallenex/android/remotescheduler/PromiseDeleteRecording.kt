/*
 * Deletes one TV recording and wraps the result in Promise.forValue, picking the deletion path
 * from the recording's schedule status and record-task id.
 */
package com.vallenex.android.remotescheduler

import android.text.TextUtils
import com.vallenex.android.constants.ScheduleStatus
import com.vallenex.android.interfaces.TvRecording
import com.vallenex.android.utils.async.Promise

// Ongoing recordings that have a record task are deleted through that task
internal suspend fun RecordingsDataManager_v3.deleteRecordingPromise(recording: TvRecording): Promise<String?> {
    return Promise.forValue(
            if (recording.status != ScheduleStatus.ONGOING || TextUtils.isEmpty(recording.srsRecordTaskId)) {
                deleteRecording(recording)
            } else {
                deleteRecordingTask(recording.srsRecordTaskId)
            })
}
