/*
 * Passes every argument, unchanged and in order, to launchRestore.
 */
package com.vallenex.m11.client.sdk

import kotlinx.coroutines.CompletableDeferred

/**
 * Launch the session restore.
 */
private suspend fun Session.restoreLaunch(phases: Any, keys: String, options: Map<String, Any>, requestResponse: Map<String, Any>, wait: CompletableDeferred<Any?>, originLock: CompletableDeferred<Any?>) {
    // Exceptions from launchRestore propagate to the caller; its result is discarded.
    this.launchRestore(phases, keys, options, requestResponse, wait, originLock)
}
