package com.vallenex.m11.client.sdk

/** What the request options handler is told about a request. */
data class RequestContext(
    val service: String,
    val operation: String,
    val collection: String,
    val args: Map<String, Any?>,
    val requestOptions: RequestOptions?,
    val debug: Map<String, Any?>,
    val requestId: String?,
    val traceNode: List<Any?>?,
)
