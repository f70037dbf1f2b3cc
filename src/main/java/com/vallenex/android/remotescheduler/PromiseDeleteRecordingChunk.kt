package com.vallenex.android.remotescheduler

import com.vallenex.android.utils.async.Promise

// Past chunks are single recordings, all others are record tasks
internal suspend fun RecordingsDataManager_v3.deleteRecordChunkPromise(recordChunk: RecordingsDataManager_v3.RecordChunk): Promise<String?> {
    return Promise.forValue(
            if (recordChunk !is RecordingsDataManager_v3.PastRecordChunk) {
                deleteRecordingTask(recordChunk.id)
            } else {
                deleteSingleRecording(recordChunk.id)
            })
}
