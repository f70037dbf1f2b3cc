/*
 * Gives request events a common shape and one concrete kind, the start of a collection request.
 * Listeners read an event's fields through toMap rather than through its class.
 */
package com.vallenex.m11.client.sdk.models

/** A request event of a collection or a service, as listeners receive it through toMap. */
interface BaseExecutionEvent {
    val key: String
    val type: String
    val requestId: String
    val timestamp: Long
    val trace: List<Any?>
    val options: Map<String, Any?>?

    fun toMap(): Map<String, Any?>
}

data class EventCollectionStart(
    override val key: String,
    override val type: String,
    override val requestId: String,
    override val timestamp: Long,
    override val trace: List<Any?>,
    override val options: Map<String, Any?>?,
    val args: Map<String, Any?>?,
) : BaseExecutionEvent {
    /**
     * Null options and args stay in the map as keys with null values rather than being dropped.
     */
    override fun toMap(): Map<String, Any?> = mapOf(
        "key" to key, "type" to type, "requestId" to requestId, "timestamp" to timestamp,
        "trace" to trace, "options" to options, "args" to args,
    )
}
