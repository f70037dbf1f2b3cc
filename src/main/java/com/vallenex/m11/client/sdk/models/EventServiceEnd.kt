/*
 * Models the event that ends a service call, pairing the sent request with a nullable response
 * plus duration and success flag, and flattens it to a string-keyed map.
 */
package com.vallenex.m11.client.sdk.models

data class EventServiceEnd(
    override val key: String,
    override val type: String,
    override val requestId: String,
    override val timestamp: Long,
    val duration: Long,
    override val trace: List<Any?>,
    override val options: Map<String, Any?>?,
    val request: Map<String, Any?>,
    val response: Map<String, Any?>?,
    val success: Boolean,
) : BaseExecutionEvent {
    /**
     * Every property becomes one entry, so a null response or options still appears under its key.
     */
    override fun toMap(): Map<String, Any?> {
        return mapOf(
            "key" to key,
            "type" to type,
            "requestId" to requestId,
            "timestamp" to timestamp,
            "duration" to duration,
            "trace" to trace,
            "options" to options,
            "request" to request,
            "response" to response,
            "success" to success
        )
    }
}
