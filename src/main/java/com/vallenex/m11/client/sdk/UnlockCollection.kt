/*
 * Removes a collection from the session's run locks, warning when it was already unlocked.
 */
package com.vallenex.m11.client.sdk

internal suspend fun unlockCollection(session: Session, collection: Any?, collections: Any?) {
    if (!session.sessionLocks.remove(collection)) {
        Logger.w { "Session.run() collection $collections is already unlocked" }
    }
}
