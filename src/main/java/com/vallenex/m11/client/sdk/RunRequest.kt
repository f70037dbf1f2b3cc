/*
 * Sends the request named by op, then always releases the collection lock for op and attribs.
 */
package com.vallenex.m11.client.sdk

private suspend fun Session.runRequest(op: Any?, attribs: Any?, options: Map<String, Any>, sessionErrorResponse: Map<String, Any>?): Any? {

    var options = options
    if (sessionErrorResponse != null) {
        // Pass the error response along with the request options
        options = LinkedHashMap(options)
        // Copying first keeps the caller's map unchanged.
        options["sessionErrorResponse"] = sessionErrorResponse
    }

    try {
        return m11Context.request(op as String, mapOf<String,Any>(), options, null, false, m11Context.suspendSupervisedContext()).await()
    } finally {
        // Runs even when the cast or awaited request throws.
        unlockCollection(this, op, attribs)
    }
}
