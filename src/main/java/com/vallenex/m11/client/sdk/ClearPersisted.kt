package com.vallenex.m11.client.sdk

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Clear persisted collections in storage and delete the saved client state.
 */
internal suspend fun Session.clearPersisted(persisted: Map<String, Boolean>) = coroutineScope {

    // Both jobs run concurrently; this returns after both finish, and one failing cancels the
    // other.
    launch {
        unsetPersisted(persisted)
    }
    launch {
        M11Client.deleteSavedStateSuspend()
    }
}
