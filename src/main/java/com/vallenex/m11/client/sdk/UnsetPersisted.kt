package com.vallenex.m11.client.sdk

/**
 * Unset persisted collections in storage.
 */
internal suspend fun Session.unsetPersisted(persisted: Map<String, Boolean>) {
    // Only the map keys are used; the Boolean values are ignored.
    for (hashId in persisted.keys) {
        this._storage.unset(hashId)
    }
}
