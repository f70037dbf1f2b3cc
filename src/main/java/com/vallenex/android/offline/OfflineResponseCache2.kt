/*
 * Caches API responses in a concurrent in-memory map backed by one file per key under an
 * "offline_response2" folder in the external cache directory. put stores only allow-listed keys,
 * or any key when forced, and get checks memory first, then the file, and keeps the deserialized
 * result in memory. The companion object decides whether an error counts as offline and holds an
 * Int preference store. Clearing runs on a Pipeline task and empties both the map and the folder.
 */
package com.vallenex.android.offline

import android.content.Context
import android.content.SharedPreferences

import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.SharedUtils
import com.vallenex.android.utils.async.Pipeline
import com.vallenex.m11.client.sdk.Serializer

import io.ktor.util.collections.ConcurrentMap

import java.io.File
import java.net.ConnectException
import java.net.UnknownHostException

class OfflineResponseCache2(appContext: Context) {
    /**
     * Keyed by getKey; holds deserialized objects, so a file is read at most once until
     * clearCache.
     */
    private val responseMap: ConcurrentMap<String, Any?> = ConcurrentMap()
    /**
     * Becomes null when there is no external cache directory or the subfolder cannot be created;
     * put then keeps entries in memory only.
     */
    private var cacheDir: File? = appContext.externalCacheDir

    init {
        if (cacheDir != null) {
            cacheDir = File(cacheDir, OFFLINE_DIR_NAME)
            ItvLog.d(TAG, "cacheDir=$cacheDir")
            if (cacheDir?.exists() == false && cacheDir?.mkdirs() == false) {
                ItvLog.d(TAG, "Cannot create cache directory !!!")
                cacheDir = null
            }
        }
    }

    fun put(namespace: String, name: String, params: Map<String, Any?>?, data: Any?, forcePut: Boolean = false) {
        val key = getKey(namespace, name, params)

        // The first stored value for a key wins: later puts for the same key are ignored until the
        // cache is cleared.
        if (!responseMap.containsKey(key)) {
            if (CACHE_RESPONSE_KEYS.contains(key) || forcePut) {
                try {
                    // The map is updated before serializing, so the value stays in memory even if
                    // serialization or the file write throws.
                    responseMap[key] = data

                    val str = Serializer.serialize(data)
                    if (cacheDir != null) {
                        // write response to local file cache
                        val cachedFile = File(cacheDir, key)
                        cachedFile.writeText(str)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun get(namespace: String, name: String, params: Map<String, Any?>?): Any? {
        val key = getKey(namespace, name, params)
        // containsKey is used instead of a null check because a stored null value is still a hit.
        if (responseMap.containsKey(key)) {
            return responseMap.get(key)
        } else {
            //get from file storage
            val cachedFile = File(cacheDir, key)
            if (cachedFile.exists()) {
                val str = cachedFile.readText()
                val entity = Serializer.deserialize(str)
                responseMap[key] = entity

                return entity
            }
        }

        return null
    }

    /**
     * Only "getPage" calls add the params "id", with slashes turned into underscores so it is
     * usable as a file name; e.g. ("edge-cache", "getPage", {id: "a/b"}) gives
     * "edge-cache_getPage_a_b", while ("client", "account", …) gives "client_account".
     */
    private fun getKey(namespace: String, name: String, params: Map<String, Any?>? = null): String {
        val key2 = if (isGetPage(name) && params != null)
            params["id"]?.toString()?.replace("/", "_") ?: "" else ""

        return "${namespace}_$name" + if (key2.isNotEmpty()) "_$key2" else key2
    }

    private fun clearCache() {
        try {
            ItvLog.d(TAG, "clearCache - will delete all cached response files")
            responseMap.clear()
            val files = if (cacheDir != null) cacheDir!!.listFiles() else null
            if (files != null) for (file in files) {
                file.delete()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun clearCacheAsync(pipeline: Pipeline) {
        pipeline.submit(Pipeline.Task({
            clearCache();
            null
        }, Pipeline.Priority.MEDIUM));
    }

    fun tryOfflineCacheWhenError(context: Context, err: Throwable?): Boolean {
        return isOfflineError(context, err)
    }

    companion object {
        const val TAG = "OfflineResponseCache2"
        const val OFFLINE_DIR_NAME = "offline_response2"
        private var sharedPreferences: SharedPreferences? = null
        const val PREF_KEY_API_LEVEL = "api_level"

        /**
         * Matched against full getKey results, so page keys with an id suffix are stored only when
         * put is called with forcePut.
         */
        val CACHE_RESPONSE_KEYS = listOf(
                "client_accounts",
                "client_account",
                "client_device",
                "client_session",
                "client_customer",
                "content_root",
                "edge_filters",
                "epg_channels",
                "edge-cache_getConfigurablePages",
                "edge-cache_getExternalAppConfig",
                "edge-cache_getNavPanel",
                "favorites_labels",
                "edge-cache_getQualityLevels")

        fun isGetPage(name: String): Boolean {
            return ("getPage" == name)
        }

        /**
         * True only for UnknownHostException or ConnectException while the device reports no
         * internet connection; a null error or any other error gives false.
         */
        fun isOfflineError(context: Context, err: Throwable?): Boolean {
            if (err is UnknownHostException || err is ConnectException) {
                if (!SharedUtils.isConnectedToInternet(context)) {
                    return true
                }
            }
            return false
        }

        /**
         * Creates the preferences once, lazily; the null check is outside the lock, so two first
         * callers may each assign it.
         */
        private fun getPreferences(context: Context): SharedPreferences? {
            if (sharedPreferences == null) {
                synchronized(OfflineResponseCache2::class.java) {
                    sharedPreferences = context.getSharedPreferences("OfflineResponseCache2",
                            Context.MODE_PRIVATE)
                }
            }
            return sharedPreferences
        }

        fun put(context: Context, key: String, value: Int) {
            getPreferences(context)?.edit()?.putInt(key, value)?.apply()
        }

        /**
         * method get the Int value for a key from SharePreferences
         */
        operator fun get(context: Context, key: String): Int {
            // Returns -1 both for a missing key and when preferences are unavailable.
            return getPreferences(context)?.getInt(key, -1) ?: -1
        }
    }
}
