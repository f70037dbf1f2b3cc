/*
 * Collects EPG pages from a flow and asks the recordings manager to mark their programs for
 * recording, notifying for an update only when marking returns true; any Exception is logged
 * rather than rethrown.
 */
package com.vallenex.android.remotescheduler

import com.vallenex.android.backoffice.tv.EpgPage
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.Promise
import kotlinx.coroutines.flow.FlowCollector

internal class LaunchMarkForRecordingsCollector(private val manager: RecordingsDataManager_v3) : FlowCollector<EpgPage> {
    suspend override fun emit(value: EpgPage) {
        try {
            if (manager.markForRecording(value)) {
                manager.notifyForUpdate(null, null)
            }
        } catch (e: Exception) {
            ItvLog.d(RecordingsDataManager_v3.TAG, "Can't mark recording programs!", Promise.unwrap(e))
        }
    }
}
