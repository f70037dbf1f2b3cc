/*
 * Event handler whose eval passes each event's name, args and opts to the suspending fn, supplying
 * scope to AbstractEE.
 */
package com.vallenex.m11.client.sdk

import kotlinx.coroutines.CoroutineScope

open class SuspendEE(
    once: Boolean,
    override val scope: CoroutineScope,
    val fn: suspend (String, Any?, Any?) -> Unit,
): AbstractEE(once) {
    override suspend fun eval(event: Event) = fn(event.event, event.args, event.opts)
}
