/*
 * Wraps one Ktor HttpClient for REST calls. The client is built through the shared
 * httpClientFactory with timeouts, redirects, cookies, optional disk-backed HTTP caching and debug
 * logging. The caller's setup block runs last so it can change any of these. Requests go through
 * get or request, which execute an HttpStatement on that client. The same file defines the default
 * httpClientFactory, which falls back to OkHttp, and ottPlatformUtils.
 */
package com.vallenex.m11.client.sdk.connector.ktor

import android.os.Looper
import com.vallenex.m11.client.sdk.storage.PermanentStore
import com.vallenex.m11.client.sdk.storage.SDKStorage
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRedirect
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.cache.HttpCache
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit

class KtorRestConnector(
    engineFactory: HttpClientEngineFactory<*>?,
    pingInterval: Duration = 0.milliseconds,
    enableHttpCache: Boolean = false,
    expectSuccess: Boolean = true,
    setupHttpClient: (HttpClientConfig<*>.() -> Unit)? = null
) {
    val client = httpClientFactory.createHttpClient(engineFactory, pingInterval) {
        install(HttpTimeout)

        this.expectSuccess = expectSuccess

        install(HttpRedirect) {
            // Redirects are followed for every method, not only GET and HEAD.
            this.checkHttpMethod = false
        }

        if (enableHttpCache) {
            install(HttpCache) {
                // Without permanent storage the cache plugin keeps its default storage.
                if (PermanentStore.available) {
                    this.privateStorage(SDKStorage.privateHttpCacheStorage)
                    this.publicStorage(SDKStorage.publicHttpCacheStorage)
                }
            }
        }

        install(HttpCookies)

        if (ottPlatformUtils.isDebugBuild) {
            install(Logging) {
                this.level = LogLevel.ALL
            }
        }

        // Runs after the plugins above, so caller settings override them.
        setupHttpClient?.invoke(this)
    }

    suspend inline fun get(url: String): HttpResponse = HttpStatement(HttpRequestBuilder().apply { url(url); method = HttpMethod.Get }, client).execute()

    suspend inline fun request(builder: HttpRequestBuilder): HttpResponse {
        // Only DELETE, POST and PUT get a JSON Accept header; other methods keep whatever the
        // builder set.
        if (builder.method == HttpMethod.Delete ||
            builder.method == HttpMethod.Post ||
            builder.method == HttpMethod.Put) {

            builder.header("Accept", "application/json; charset=UTF-8")
        }

        return HttpStatement(builder, client).execute()
    }

    fun close() = client.close()

    fun randomUUID(): String = httpClientFactory.randomUUID()
}

val httpClientFactory: HttpClientFactory = object: HttpClientFactory {
    override fun createHttpClient(
        engineFactory: HttpClientEngineFactory<*>?,
        pingInterval: Duration,
        block: HttpClientConfig<*>.() -> Unit
    ): HttpClient {
        // A supplied engine receives only the block. Retry and ping settings apply to the OkHttp
        // fallback, where a ping interval of zero or less leaves pinging off.
        return engineFactory?.let { HttpClient(engineFactory) { block() } } ?: HttpClient(OkHttp) {
            block()
            engine {
                config {
                    retryOnConnectionFailure(true)
                    pingInterval.toLong(DurationUnit.MILLISECONDS).takeIf { it > 0 }?.let { this.pingInterval(it, TimeUnit.MILLISECONDS) }
                }
            }
        }
    }

    override fun randomUUID(): String = UUID.randomUUID().toString()
}

val ottPlatformUtils: OTTPlatformUtils = object: OTTPlatformUtils {
    override var isDebugBuild: Boolean = false
        private set
    override val supportWebSockets: Boolean
        get() = true

    // The current thread counts as main when its Looper is the main Looper.
    override fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
    override fun threadName(): String = Thread.currentThread().name

    suspend fun printThread(msg: String) {}
}
