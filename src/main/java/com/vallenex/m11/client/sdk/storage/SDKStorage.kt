/*
 * Keeps versioned, expiring records on top of a Storage backend: set wraps each value in a map
 * holding the version tag, the data and an exp time, and getRecord reads it back. getRecord
 * deletes the record and returns null when its tag differs from the current version or its exp has
 * passed, and get returns only its data entry. The constructor uses the given backend, else
 * PermanentStore when available, else MemoryStore. The companion holds shared instances: a session
 * file store, public and private HTTP caches, and two coroutine scopes on the store dispatcher
 * that share one SupervisorJob.
 */
package com.vallenex.m11.client.sdk.storage

import android.util.Log

import com.vallenex.m11.client.sdk.Const
import com.vallenex.m11.client.sdk.IllegalStateError
import com.vallenex.m11.client.sdk.Logger
import com.vallenex.m11.client.sdk.Utils
import com.vallenex.m11.client.sdk.connector.ktor.HttpCache

import io.ktor.util.date.getTimeMillis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class SDKStorage(storage: Storage?) {
    private val version = "1"

    private val store = storage
        ?: if (PermanentStore.available) PermanentStore
        else MemoryStore

    suspend operator fun get(key: String) = Utils.getByKey(getRecord(key), "data")

    @Suppress("JSValidateTypes")
    suspend fun getRecord(key: String): Any? {
        val record = store.getItem(key) ?: return null
        // Records stored under any other "@ver" value are treated as stale, so changing version
        // drops every older record on its next read.
        val versionUpdate = Utils.getByKey(record, VERSION) != version
        // Only a positive exp earlier than now expires the record; zero, or a value toULong cannot
        // read, keeps it.
        val expired = Utils.toULong(Utils.getByKey(record, "exp"))?.let { it > 0 && it < getTimeMillis() } ?: false

        if (versionUpdate || expired) {
            store.removeItem(key)
            return null
        }
        return record
    }

    /**
     * The exp value is compared against getTimeMillis in getRecord, so it is an absolute time in
     * milliseconds; for example, now + 60000 expires one minute later, while null or 0 never
     * expires.
     */
    suspend operator fun set(key: String, value: Any?, exp: Long?) =
        mapOf(
            VERSION to version,
            "data" to value,
            "exp" to exp,
        ).let { store.setItem(key, it) }

    suspend fun unset(key: String) = store.removeItem(key)

    /**
     * Checks only that the backend holds an item, without the version and expiry checks that
     * getRecord applies.
     */
    suspend operator fun contains(key: String) = store.getItem(key) != null

    fun clear() = store.clear()

    companion object {
        const val LOCAL_DEBUG = false

        const val DIR_SESSION_STORE = "m11_sdk_session"
        internal val sessionFileStore =
            SDKStorage(FileStorage(DIR_SESSION_STORE, false, FileStorage.collectionNomenclature))
        private const val DIR_CACHE_PUBLIC = "m11_sdk_http_cache_public"
        internal val publicHttpCacheStorage = HttpCache(DIR_CACHE_PUBLIC)
        private const val DIR_CACHE_PRIVATE = "m11_sdk_http_cache_private"
        internal val privateHttpCacheStorage = HttpCache(DIR_CACHE_PRIVATE)

        private val superJob = SupervisorJob()
        // Limiting parallelism to one runs these tasks one at a time, and the shared SupervisorJob
        // keeps one failing child from cancelling the others.
        internal val serialScope by lazy {
            CoroutineScope(superJob + PermanentStore.storeDispatcher.limitedParallelism(1))
        }
        internal val parallelScope by lazy { CoroutineScope(superJob + PermanentStore.storeDispatcher) }

        private const val VERSION = "@ver"

        @JvmStatic
        internal fun storageVerbose(message: () -> String) {
            if (LOCAL_DEBUG) Logger.v { "Storage.${message()}" }
        }

        @JvmStatic
        internal fun storageDebug(message: () -> String) {
            if (LOCAL_DEBUG) Logger.d { "Storage.${message()}" }
        }

        @JvmStatic
        internal fun storageWarn(message: () -> String) {
            // Unlike the verbose and debug helpers, warnings always go to Logcat; with file
            // logging on, the message lambda is evaluated twice.
            Log.w("M11_SDK", "Storage.${message()}")
            if (Const.LOG_ALL_TO_FILE) {
                val text = "Storage.${message()}"
                Logger.logToFile { text }
            }
        }

        internal fun throwInit(): Nothing = throw IllegalStateError("Store not initialized")
    }
}
