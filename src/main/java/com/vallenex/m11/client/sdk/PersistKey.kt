package com.vallenex.m11.client.sdk

/**
 * Mark a collection (or each collection of a list) as persisted and reload its stored data.
 */
internal suspend fun Session.persistKey(key: Any?) {

    if (key is List<*>) {
        // Each element is persisted in turn; a null element throws.
        key.forEach { this.persist(it!!) }
    } else if (key is String) {

        // Marked as persisted even when nothing is stored for it.
        persistedCollections.value = persistedCollections.value + (key to true)

        val saved = this._storage.getRecord(key)
        val data = Utils.getByKey(saved, "data")

        if (data != null) {
            val expiry = Utils.toLong(Utils.getByKey(saved, "exp"))
            set(key, data, expiry)
        }
    }
}
