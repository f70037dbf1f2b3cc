/*
 * Wraps a suspend lambda as an EpgDataManager.SuspendRunnable whose suspendRun simply awaits it.
 */
package com.vallenex.android.backoffice.tv

class SuspendRunnableCreateFunction(private val function: suspend () -> Unit) : EpgDataManager.SuspendRunnable() {
    override suspend fun suspendRun() = function()
}
