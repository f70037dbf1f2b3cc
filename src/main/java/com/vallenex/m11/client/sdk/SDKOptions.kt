package com.vallenex.m11.client.sdk

import com.vallenex.m11.client.sdk.storage.Storage

/**
 * Every field is optional, so SDKOptions() is valid. Because this is a data class, equality
 * compares the handler lambda by reference.
 */
data class SDKOptions(
    val device: Map<String, Any?>? = null,
    val state: Map<String, Any?>? = null,
    val configOptions: SDKConfigOptions? = null,
    val extraConfigOptions: SDKConfigOptions? = null,
    /** Optional request options. */
    val requestOptions: RequestOptions? = null,
    /** Optional handler that supplies request options for a request context. */
    val requestOptionsHandler: ((RequestContext) -> RequestOptions)? = null,
    /**
     * Whether to emit unauthorized events.
     */
    val emitUnauthorized: Boolean? = null,
    /**
     * Optional custom storage provider.
     */
    val storage: Storage? = null
)
