/*
 * Models the event that starts a service call, carrying the outgoing request and optional args
 * but, unlike the end events, no duration or success flag.
 */
package com.vallenex.m11.client.sdk.models

data class EventServiceStart(
    override val key: String,
    override val type: String,
    override val requestId: String,
    override val timestamp: Long,
    override val trace: List<Any?>,
    override val options: Map<String, Any?>?,
    val args: Map<String, Any?>?,
    val request: Map<String, Any?>
) : BaseExecutionEvent {
    /**
     * Emits the shared event keys plus args and request; a null args still appears as a key.
     */
    override fun toMap(): Map<String, Any?> {
        return mapOf(
            "key" to key,
            "type" to type,
            "requestId" to requestId,
            "timestamp" to timestamp,
            "trace" to trace,
            "options" to options,
            "args" to args,
            "request" to request,
        )
    }
}
