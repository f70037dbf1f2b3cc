/*
 * Keeps an in-memory store of named collections and coordinates how they are fetched, expired,
 * persisted and restored. Each collection is held as a node map with "data" and an optional "exp"
 * timestamp. Reads go through get, which can treat expired nodes as missing; every write (set,
 * clear, expire) runs on Dispatchers.Main and swaps the whole state map through setState's
 * compare-and-set. assert_ fetches missing collections one at a time, sharing in-flight requests
 * through pendingCollections, while run fetches phases of collections under sessionLocks. restore
 * chains run calls behind the public lock deferred, and saveSession and awake write and read the
 * raw state through the hibernate file store.
 */
package com.vallenex.m11.client.sdk

import android.util.Log
import com.vallenex.m11.client.sdk.storage.SDKStorage
import com.vallenex.m11.client.sdk.validate.ValidationError
import io.ktor.util.date.getTimeMillis
import java.util.ConcurrentModificationException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val LOCAL_DEBUG = false

private fun debug(message: () -> String) {}

class Session(internal val m11Context: M11Context) {
    /**
     * Maps a collection key to the token that started its fetch and the deferred request.
     * Concurrent assert_ calls await that one request instead of starting another, and can spot
     * cyclic waits. The inner map is mutated in place on Main.
     */
    private val pendingCollections: MutableStateFlow<MutableMap<String, Pair<Any?, Deferred<Any?>>>> =
        MutableStateFlow(linkedMapOf())

    /**
     * Marks collections whose data is mirrored in storage; set, clear, expire and the scheduled
     * prune only touch storage for keys mapped to true.
     */
    internal val persistedCollections: MutableStateFlow<Map<String, Boolean>> =
        MutableStateFlow(linkedMapOf())

    /**
     * Collection keys currently being fetched by run; run refuses to start when any key in its
     * sequence is already here. The shown code only changes it on Dispatchers.Main.
     */
    internal val sessionLocks: MutableSet<Any> = linkedSetOf()

    /** Restore session tasks completion signal */
    private var _restoreLocks = MutableStateFlow<Map<String, CompletableDeferred<Any?>>>(linkedMapOf())

    /** The [_lock] is completed only after [restore] is called, restored is completed and ready */
    private val _lock = MutableStateFlow<CompletableDeferred<Any?>?>(null)
    /**
     * Reads the newest restore deferred; null when no restore is running or after the last one in
     * a chain has finished.
     */
    val lock: Deferred<Any?>? get() = _lock.value

    /**
     * Storage for persisted collection entries, written by setEntry and by expire.
     */
    internal val _storage = SDKStorage(m11Context.sdkOptions.storage)

    /**
     * Raw state: each value is a node map with "data" and "exp". The map is replaced as a whole
     * rather than mutated.
     */
    private val sessionState = MutableStateFlow<Map<String, Any?>>(linkedMapOf())
    /**
     * Exposes only each collection's data, read through get without pruning, so expired nodes
     * still show their last data here.
     */
    val state: Map<String, Any?> get() = sessionState.value.mapValues { (k, _) -> get(k) }

    /** Gets current value of path in local collection data. The first element of the path is the
     * collection key; an empty path returns the whole session state. If the collection data is an
     * object or an array and you need to access its property you can pass further path elements
     * to access nested property, this also uses [Utils.getByKey] under the hood which targets *key* property and sequentially nested levels
     *
     * - [anyPath] - specific position to target in collection data
     * - [prune] - whether an expired collection is treated as missing and scheduled for removal
     *
     * @return value found at path in specified collection
     */
    operator fun get(anyPath: Any, prune: Boolean = false): Any? {
        // Example: get(listOf("user", "items", 0)) reads node "user", takes its "data", then
        // "items", then index 0; any missing step yields null.
        val path = Utils.asArray(anyPath)
        // An empty path (null or an empty list) returns the whole data-only view rather than a
        // single collection.
        if (path.isEmpty()) {
            return state
        }
        val key = path.getOrNull(0)
        val subPath = if (path.size > 1) {
            path.subList(1, path.size)
        } else listOf()

        // Pruning only applies to string keys; an expired node makes the read return null and
        // queues its removal.
        if (prune && key is String) {
            val pruned = pruneStale(key)
            if (pruned) {
                return null
            }
        }
        // Collection data sits under "data" in the node, beside "exp".
        var value: Any? =
            Utils.getByKey(sessionState.value[key], "data")
        Utils.asArray(subPath).forEach {
            value = value?.let { v -> Utils.getByKey(v, it) }
        }
        return value
    }

    private fun pruneStale(key: String, unsafe: Boolean = true): Boolean {
        val current = getTimeMillis()
        val node = sessionState.value[key]
        val exp = Utils.toLong(Utils.getByKey(node, "exp"))
        // A node is stale when its exp is at or before now. expire writes -1, so those nodes are
        // always stale, and a node with a null exp never is.
        var pruned = exp != null && exp <= current
        if (pruned) {
            // unsafe is true for reads; scheduleClear passes false so its recheck does not queue
            // yet another clear.
            if (unsafe)
                scheduleClear(key)
        }
        return pruned
    }

    private fun scheduleClear(key: String) {
        // Runs later on Main and checks expiry again, since a set in between may have replaced the
        // node with fresh data. Persisted collections are then cleared from storage as well.
        m11Context.launchWith(Dispatchers.Main) {
            val pruned = pruneStale(key, false)
            if (pruned) {
                clear(key, persistedCollections.value[key] == true)
            }
        }
    }

    private fun setState(oldState: Map<String, Any?>, newState: Map<String, Any?>) {
        // StateFlow.compareAndSet compares by equality. Callers read oldState and build newState
        // on Main without suspending in between, so a mismatch means the state was written from
        // elsewhere.
        val stateSet = sessionState.compareAndSet(oldState, newState)
        if (!stateSet) {
            throw ConcurrentModificationException("M11 Session state was modified outside of main thread. " +
                    "Expected state: $oldState, Actual state: ${sessionState.value}")
        }
    }

    /**
     * Sets the data in the active local storage to be immediately available.
     * Calling this with only the collection key replaces the entire collection data with the new data you pass.
     *
     * - [anyPath] - collection key, optionally followed by the position to target in collection data
     * - [value] - target value to be set in specific collection, can be any type, but if you
     *   are attempting to set nested property, make sure the expected type is the same as the original one found
     *   at path
     * - [expire] - expiration timestamp in ms, stored only when the entire collection data is set;
     *   the data counts as stale once it is reached
     */
    suspend fun set(anyPath: Any?, value: Any?, expire: Long? = null) {
        // All state writes run on Main so the read-modify-write below is not interleaved with
        // another write.
        withContext(Dispatchers.Main) {
            val oldAll = sessionState.value
            val all = oldAll.toMutableMap()
            val path = Utils.asArray(anyPath)
            // The first path element must be a String key; an empty path or a non-string key
            // throws.
            val key = path[0] as String
            val subPath = if (path.size > 1) {
                path.subList(1, path.size)
            } else listOf()
            var node = oldAll[key] as? Map<String, Any?>
            node =
                if (node != null) node.toMutableMap() as MutableMap<String, Any?> else mutableMapOf()
            all[key] = node
            // Replacing the whole collection also replaces exp, so passing no expire drops a
            // previous expiry; nested writes keep exp as it was.
            if (subPath.isEmpty()) {
                node["data"] = value
                node["exp"] = expire
            } else {
                var d = node["data"]
                if (d == null) {
                    // Missing data is seeded from the first sub-path element: an index such as 0
                    // or "2" starts a list, any other key a map. Example: set(listOf("cart",
                    // "items", 0), x) on an empty cart gives data {items: [x]}.
                    d = if (Utils.isIndex(subPath[0])) arrayListOf<Any>() else linkedMapOf<String, Any?>()
                }
                node["data"] = Utils.setValueAtPath(subPath, value, d)
            }
            setState(oldAll, all)

            // Persisted collections write the new node to storage in the serial storage scope;
            // setEntry unsets the key when data is null.
            if (persistedCollections.value[key] == true) withContext(SDKStorage.serialScope.coroutineContext) {
                setEntry(this@Session, node, key)
            }
        }
    }

    /**
     * Clears previously set entities, so the next [run] fetches them again.
     *
     * - [anyKeys] - collection name or list of collection names to clear
     * - [persisted] - if set to true it also clears the persisted data of those collections from storage
     */
    suspend fun clear(anyKeys: Any?, persisted: Boolean = false) {
        withContext(Dispatchers.Main) {
            var oldAll = sessionState.value
            var all = oldAll.toMutableMap()
            val keyList = Utils.asArray(anyKeys)
            // Keys missing from state are ignored; each element must be a String.
            keyList.forEach {
                all.remove(it as String)
            }
            setState(oldAll, all)

            if (persisted) {
                // Only keys registered as persisted are unset from storage, and their registration
                // in persistedCollections stays.
                val persistedKeys = keyList.filter { persistedCollections.value[it as String] == true }.ifEmpty { null }
                if (persistedKeys != null) withContext(SDKStorage.parallelScope.coroutineContext) {
                    unsetKeys(persistedKeys as List<String>)
                }
            }
        }
    }

    /**
     * Makes sure every key has unexpired data, fetching missing ones one at a time. Example: keys
     * [a, b] with a present, b missing and no token. The token becomes setOf(a, b) and b is
     * requested with it in its options. A nested assert_ for b under that token while b is still
     * pending throws the cyclic-dependency error.
     */
    suspend fun assert_(keys: List<String>, options: Map<String, Any?>) {
        // Reading with prune treats expired collections as missing and queues their removal.
        val collections = keys.filter { get(it, true) == null }

        if (collections.isEmpty()) {
            return
        }

        val assertToken = options["assertToken"]

        val pending = withContext(Dispatchers.Main) {
            // Since collections is drawn from keys, this keeps the in-flight fetches for the
            // still-missing collections.
            pendingCollections.value.filter { (k) -> keys.contains(k) && collections.contains(k) }
        }

        // A pending request started under the same token means the collections wait on each other
        if (assertToken != null && pending.isNotEmpty()) {
            // Tokens are compared by identity, so only the token object handed down through
            // requestOptions matches.
            val isRoot = pending.entries.any { (_, v) -> v.first === assertToken }
            if (isRoot) {
                val pendingKeys = pending.filterKeys { keys.contains(it) }.keys
                throw ValidationError.forCyclicDependency(
                    "Collections have cyclic dependencies: $keys (pending: $pendingKeys) " +
                            "(requested collection: ${Utils.getCollectionName(options)}). Token: $assertToken",
                    keys
                )
            }
        }

        if (pending.isEmpty()) {
            // Without a caller token the key set becomes the token. It is added to the request
            // options so nested asserts started by this request inherit it.
            val token = assertToken ?: keys.toSet()
            try {
                val currentKey = collections[0]
                val rest = if (collections.size > 1) collections.subList(1, collections.size) else emptyList()

                val requestOptions = if (assertToken != null) options else {
                    options.toMutableMap().also { it["assertToken"] = token }
                }

                withContext(coroutineContext + Dispatchers.Main) {
                    // Another assert_ may have registered a request for this key since the pending
                    // snapshot; it is reused rather than requested twice.
                    var request = pendingCollections.value[currentKey]?.second
                    if (request == null) {
                        request = m11Context.request(
                            currentKey,
                            emptyMap(),
                            requestOptions,
                            context = m11Context.suspendSupervisedContext()
                        )
                        pendingCollections.value[currentKey] = token to request
                    }

                    try {
                        request.await()
                    } finally {
                        // The entry is removed whether the request succeeds or fails, so later
                        // calls retry instead of awaiting a failed request.
                        pendingCollections.value.remove(currentKey)
                    }
                }
                // Remaining collections are handled recursively, each waiting for the previous
                // one.
                assert_(rest, requestOptions)
            } catch (th: Throwable) {
                val errMsg = "assert() awaiting ${collections.size} collections: $collections (options: $options), failed: $th"
                Log.e("M11_SDK", errMsg, th)
                if (Const.LOG_ALL_TO_FILE) Logger.logToFile { Logger.loggerError(errMsg, th) }

                throw th
            }
            return
        }

        // Some collections are being fetched elsewhere. Those fetches are awaited, then all keys
        // are checked again, since other keys may still be missing.
        pending.map { (_, v) -> v.second }.awaitAll()
        assert_(keys, options)
    }

    /**
     * Fetches collections phase by phase. phases is a key or a list of phases, each phase a key or
     * a list of keys. Example: [[a, b], c] requests a and b together, waits for both, then
     * requests c. Unless forceRequest is set, collections that already have data are skipped.
     */
    suspend fun run(
        phases: Any?,
        forceRequest: Boolean = false,
        options: Map<String, Any?>,
        requestResponse: Map<String, Any?>? = null
    ) {
        val phaseList = Utils.asArray(phases)
        val sequence = phaseList.map { Utils.asArray(it) }.flatten()

        withContext(Dispatchers.Main) {
            // The lock check and the locking happen in one Main block, so two runs cannot both
            // claim the same key.
            val locked = sequence.filter { key -> sessionLocks.contains(key) }
            if (locked.isNotEmpty()) {
                Log.i("M11_SDK", "Session.run locked collections; bail..: $locked")
                if (Const.LOG_ALL_TO_FILE) Logger.logToFile { Logger.loggerInfo("Session.run locked collections; bail..: $locked") }
                throw IllegalStateError("Session sequence failed due to locks!")
            }

            sequence.forEach { sessionLocks.add(it) }
        }

        try {
            for (phase in phaseList) {
                val deferredList = Utils.asArray(phase)
                    .mapNotNull { collection ->
                        suspend fun unlockCollection() = withContext(Dispatchers.Main) {
                            unlockCollection(this@Session, collection, phase)
                        }

                        // get is called without pruning here, so an expired but present collection
                        // counts as loaded.
                        if (!forceRequest && get(collection) != null) {
                            unlockCollection()

                            return@mapNotNull null
                        }

                        // Each request runs in the context's scope and removes its own lock when
                        // it completes.
                        m11Context.scope.async {
                            m11Context.request(
                                collection as String,
                                requestResponse ?: emptyMap(),
                                options,
                                context = m11Context.suspendSupervisedContext()
                            ).await()
                            unlockCollection()
                        }
                    }
                // A phase finishes only when all its requests do; the first failure propagates to
                // the catch below.
                deferredList.awaitAll()
            }
        } catch (t: Throwable) {
            withContext(Dispatchers.Main) {
                // filter is used for its side effect of removing each lock; collections already
                // unlocked are simply not found.
                sequence.filter { sessionLocks.remove(it) }
            }
            throw t
        }

        withContext(Dispatchers.Main) {
            sequence.filter { sessionLocks.remove(it) }
        }
    }

    /**
     * Writes the raw node map, exp values included, under the hibernate key with the given
     * debounce. An empty state writes nothing and returns false.
     */
    internal suspend fun saveSession(debounce: Long): Boolean {
        val state = sessionState.value
        if (state.isEmpty()) {
            return false
        }

        Log.i("M11_SDK", "Session.saveSession")
        if (Const.LOG_ALL_TO_FILE) Logger.logToFile { Logger.loggerInfo("Session.saveSession") }
        SDKStorage.sessionFileStore.set(STORE_KEY_HIBERNATE_STATE, state, debounce)
        return true
    }

    internal suspend fun awake() {
        // When a saved state exists it replaces the current state directly; otherwise the current
        // state is left as is.
        val state = SDKStorage.sessionFileStore.get(STORE_KEY_HIBERNATE_STATE) as Map<String, Any?>?

        if (state != null) {
            Log.i("M11_SDK", "Session.awake from hibernate")
            if (Const.LOG_ALL_TO_FILE) Logger.logToFile { Logger.loggerInfo("Session.awake from hibernate") }
            val currentState = state.toMutableMap() as MutableMap<String, Any?>
            sessionState.value = currentState
        }
    }

    suspend fun clearAll(clearStorage: Boolean) {
        withContext(Dispatchers.Main) {
            // Resets state, in-flight fetch records and run locks together.
            sessionState.value = linkedMapOf()
            pendingCollections.value = linkedMapOf()
            sessionLocks.clear()

            if (clearStorage) {
                // The persisted set is read before it is reset, so storage clearing still knows
                // which keys to remove.
                val persisted = persistedCollections.value
                withContext(SDKStorage.parallelScope.coroutineContext) {
                    clearPersisted(persisted)
                }
            }
            // Registrations are dropped whether or not storage was cleared.
            persistedCollections.value = linkedMapOf()
        }
    }

    /**
     * Starts a forced refetch of the given phases and returns a deferred that settles when it
     * ends; null or empty phases return null. Concurrent calls with the same phases string get the
     * same deferred.
     */
    suspend fun restore(
        phases: Any?,
        options: Map<String, Any?>,
        requestResponse: Map<String, Any?>
    ): Deferred<Any?>? {
        if (phases == null || Utils.isEmpty(phases)) {
            return null
        }

        val key = phases.toString()

        return withContext(Dispatchers.Main) {
            val restoreComplete = _restoreLocks.value[key]
            if (restoreComplete != null) {
                return@withContext restoreComplete
            }

            val wait = CompletableDeferred<Any?>()
            // Each restore becomes the new lock and remembers the one it replaced as originLock.
            val originLock = _lock.value
            _lock.compareAndSet(originLock, wait)

            if (originLock == null) {
                lock
            } else {
                // A failed restore, other than one Errors.isCancel reports as a cancellation, also
                // fails the earlier restore it replaced if that one is still active.
                wait.invokeOnCompletion { cause ->
                    if (cause != null && !Errors.isCancel(cause) && originLock.isActive) {
                        originLock.completeExceptionally(cause)
                    }
                }
            }

            // Registered before launching, so a second call on Main finds it.
            _restoreLocks.value =
                _restoreLocks.value.toMutableMap().also { it[key] = wait }

            // launchRestore runs in the context's scope rather than the caller's.
            m11Context.scope.launch {
                launchRestore(
                    phases, key, options, requestResponse, wait, originLock
                )
            }

            wait
        }
    }

    internal suspend fun launchRestore(
        currentPhases: Any?,
        restoreLocksKey: String,
        newOptions: Map<String, Any?>,
        requestResponse: Map<String, Any?>,
        restored: CompletableDeferred<Any?>,
        originLock: CompletableDeferred<Any?>?
    ) {
        try {
            lock
            // forceRequest is true, so every collection is fetched again even when data is
            // present.
            run(currentPhases, true, newOptions, requestResponse)
            restored.complete("session restored")
        } catch (th: Throwable) {
            // A cancellation cancels the deferred instead of logging an error.
            if (th is CancellationException) {
                restored.cancel(th)
            } else {
                val errMsg = "Session.restore failed"
                Log.e("M11_SDK", errMsg, th)
                if (Const.LOG_ALL_TO_FILE) Logger.logToFile { Logger.loggerError(errMsg, th) }
                restored.completeExceptionally(th)
            }
        } finally {
            withContext(Dispatchers.Main) {
                _restoreLocks.value =
                    _restoreLocks.value.toMutableMap().also { it.remove(restoreLocksKey) }
            }

            // The lock goes back to the earlier restore if this one is still current, and is
            // cleared when there is none or it has finished. Example: restore A then B; if B ends
            // first the lock returns to A, and when A ends it becomes null. If A ends first, its
            // swap fails because B holds the lock; when B ends A is no longer active, so the lock
            // becomes null.
            if (_lock.compareAndSet(restored, originLock) && (originLock == null || !originLock.isActive)) {
                _lock.value = null
            }
        }
    }

    suspend fun persist(key: Any) {
        withContext(Dispatchers.Main) {
            persistKey(key)
        }
    }

    private val _exported: MutableSet<String> = linkedSetOf()
    /**
     * Adds string keys to the exported set, walking nested lists; null elements and other types
     * are ignored, and repeats collapse in the set.
     */
    fun expose(keys: Any) {
        if (keys is List<*>) {
            keys.forEach { k ->
                if (k != null) expose(k)
            }
            return
        }
        if (keys is String) {
            this._exported.add(keys)
        }
    }

    /**
     * Marks collections as expired by setting exp to -1, so the next pruning read treats them as
     * missing while their data stays in place. A list expires each element in turn.
     */
    suspend fun expire(key: Any?) {
        if (key is List<*>) {
            key.forEach { k -> expire(k) }
            return
        }

        withContext(Dispatchers.Main) {
        val oldAll = sessionState.value
        // Unknown keys are ignored.
        val keyState = oldAll[key] as? Map<String, Any?> ?: return@withContext
        val exp = Utils.toLong(keyState["exp"])
        // Nodes whose exp is already zero or negative are left alone; a null or positive exp is
        // overwritten.
        if (exp == null || exp > 0) {
            var all = oldAll.toMutableMap()
            val node = keyState.toMutableMap()
            node["exp"] = -1
            all[key as String] = node
            setState(oldAll, all)
            // Persisted data is rewritten with exp -1 so storage also records it as expired; null
            // data is not written.
            if (persistedCollections.value[key] == true) {
                val data = keyState["data"]
                if (data != null) {
                    withContext(SDKStorage.serialScope.coroutineContext) {
                        _storage.set(key, data, -1L)
                    }
                }
            }
        }
        }
    }

    internal fun getExposedState(): Map<String, Any?> {
        // Collects the current data for each exposed key, then round-trips the map through
        // Serializer before returning it.
        val exposed = _exported.associateWithTo(LinkedHashMap<String, Any?>()) { key -> get(key) }
        return Serializer.deserialize(Serializer.serialize(exposed)) as Map<String, Any?>
    }

    companion object {
        internal const val STORE_KEY_HIBERNATE_STATE = "__hibernate_m11_sdk_state__"

        /**
         * True when a saved state exists under the hibernate key.
         */
        internal suspend fun mayAwakeFromHibernate() =
            SDKStorage.sessionFileStore.contains(Session.STORE_KEY_HIBERNATE_STATE)
    }
}
