/*
 * Mirrors one session node to storage: non-null data is stored with its exp read as a Long, and
 * null data unsets the key.
 */
package com.vallenex.m11.client.sdk

internal suspend fun setEntry(session: Session, entry: Map<String, Any?>, key: String) {
    entry["data"]?.let {
        session._storage.set(
            key = key,
            value = it,
            exp = Utils.toLong(entry["exp"])
        )
    } ?: run {
        session._storage.unset(key = key)
    }
}
