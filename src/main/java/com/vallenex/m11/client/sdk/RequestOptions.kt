package com.vallenex.m11.client.sdk

/** Optional transport-level request options.
 *
 *  - `headers` — extra request headers.
 *  - `timeout` — request timeout.
 *  - `requestId` — request correlation id.
 *  - `noCache` — whether to bypass caching.
 */
data class RequestOptions(
    val headers: Map<String, String>? = null,
    val timeout: Long? = null,
    val requestId: String? = null,
    val noCache: Boolean = false,
) {
    /**
     * The whole object, noCache included, travels under the single "requestOptions" key.
     */
    internal fun asOptionsMap(): Map<String, Any?> = mapOf("requestOptions" to this)

    /**
     * Only headers, timeout and requestId are exposed to events; noCache is left out.
     */
    internal fun toEventOptionsMap(): Map<String, Any?> = mapOf(
        "headers" to headers,
        "timeout" to timeout,
        "requestId" to requestId,
    )
}
