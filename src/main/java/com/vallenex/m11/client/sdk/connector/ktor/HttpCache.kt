/*
 * Backs the Ktor HTTP cache plugin with files under a cache directory. Every CacheStorage
 * operation forwards to a Ktor FileStorage whose root comes from PermanentStore.resolvePath.
 * Alongside it, storage is an SDK FileStorage over the same dir.
 */
package com.vallenex.m11.client.sdk.connector.ktor

import com.vallenex.m11.client.sdk.storage.FileStorage
import com.vallenex.m11.client.sdk.storage.PermanentStore
import io.ktor.client.plugins.cache.storage.CacheStorage
import io.ktor.client.plugins.cache.storage.FileStorage as KtorFileStorage
import java.io.File

private const val LOCAL_DEBUG = false

private fun debug(message: () -> String) {}

/** The HTTP cache in the cache directory [dir]; [storage] clears it. */
class HttpCache(dir: String) : CacheStorage {
    val storage = FileStorage(dir, true) { it }

    /**
     * lazy defers resolving the directory and creating the Ktor file store until the first cache
     * operation.
     */
    private val files by lazy { KtorFileStorage(File(PermanentStore.resolvePath(dir, true))) }

    override suspend fun store(url: io.ktor.http.Url, data: io.ktor.client.plugins.cache.storage.CachedResponseData) = files.store(url, data)
    override suspend fun find(url: io.ktor.http.Url, varyKeys: Map<String, String>) = files.find(url, varyKeys)
    override suspend fun findAll(url: io.ktor.http.Url) = files.findAll(url)
    override suspend fun remove(url: io.ktor.http.Url, varyKeys: Map<String, String>) = files.remove(url, varyKeys)
    override suspend fun removeAll(url: io.ktor.http.Url) = files.removeAll(url)
}
