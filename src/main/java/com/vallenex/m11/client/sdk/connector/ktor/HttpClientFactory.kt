/*
 * Abstracts building a Ktor HttpClient from an optional engine factory, a ping interval and a
 * configuration block, and also generating random identifiers.
 */
package com.vallenex.m11.client.sdk.connector.ktor

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngineFactory
import kotlin.time.Duration

interface HttpClientFactory {
    fun createHttpClient(engineFactory: HttpClientEngineFactory<*>?, pingInterval: Duration, block: HttpClientConfig<*>.() -> Unit): HttpClient
    fun randomUUID(): String
}
