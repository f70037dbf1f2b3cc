/*
 * Runs a Runnable as a suspend call by casting it to EpgDataManager.SuspendRunnable and awaiting
 * suspendRun. A different Runnable throws ClassCastException.
 */
package com.vallenex.android.backoffice.tv

import kotlinx.coroutines.CoroutineScope

internal class ExecuteRunnableLambda(val runnable: Runnable) {
    suspend operator fun invoke(scope: CoroutineScope) {
        (runnable as EpgDataManager.SuspendRunnable).suspendRun()
    }
}
