package com.vallenex.m11.client.sdk

/**
 * Unset a list of keys in storage.
 */
internal suspend fun Session.unsetKeys(keys: List<String>) {
    // Unsets one key at a time, in list order; an empty list does nothing.
    keys.forEach { this._storage.unset(it) }
}
