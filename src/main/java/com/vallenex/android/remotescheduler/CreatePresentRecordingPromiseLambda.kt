/*
 * Adapts a nullable array of record-task futures to createPresentRecordingPromiseCall, forwarding
 * the program, manager holder and callback unchanged.
 */
package com.vallenex.android.remotescheduler

import com.vallenex.android.ManagerHolder
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.utils.async.Promise
import java.util.concurrent.Future

internal suspend fun RecordingsDataManager_v3.createPresentRecordingPromiseLambda(recordTasks: Array<Future<Any>>?, program: CommonInfo, managerHolder: ManagerHolder, callback: RecordingInfoBundleObject): Promise<RecordingInfoBundleObject> {
    // A null recordTasks throws NullPointerException here, before the call is made.
    return createPresentRecordingPromiseCall(recordTasks!!,
            program,
            managerHolder,
            callback)
}
