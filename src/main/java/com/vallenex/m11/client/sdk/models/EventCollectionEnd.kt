/*
 * Models the event that ends a collection run, adding duration, result data and a success flag to
 * the shared event fields, and flattens it to a string-keyed map.
 */
package com.vallenex.m11.client.sdk.models

data class EventCollectionEnd(
    override val key: String,
    override val type: String,
    override val requestId: String,
    override val timestamp: Long,
    val duration: Long,
    override val trace: List<Any?>,
    override val options: Map<String, Any?>?,
    val data: Any?,
    val success: Boolean
) : BaseExecutionEvent {
    /**
     * Null options or data still get a key.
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
            "data" to data,
            "success" to success
        )
    }
}
