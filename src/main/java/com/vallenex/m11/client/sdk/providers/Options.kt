package com.vallenex.m11.client.sdk.providers

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/** A service definition, or a part of one. */
typealias Definition = Map<String, Any?>

/**
 * A provider's settings from the service's "options"; [host] and [baseUrl] override the
 * configured address after a redirect or a host switch.
 */
class Options(
    val timeout: Double,
    val rememberRedirects: Boolean,
    val protocol: String?,
    val pingInterval: Long,
    val backoff: Map<String, Any?>,
) {
    val host = MutableStateFlow<String?>(null)
    val baseUrl = MutableStateFlow<String?>(null)
}

/** A pending request and its [options]; [timeoutJob] fails it when no answer comes in time. */
class DeferredTask<T>(deferred: CompletableDeferred<T>, val options: Map<String, Any?>?) : CompletableDeferred<T> by deferred {
    var timeoutJob: Job = Job()
}
