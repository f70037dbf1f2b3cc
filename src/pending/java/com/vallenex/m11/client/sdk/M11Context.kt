package com.vallenex.m11.client.sdk

private const val LOCAL_DEBUG = true

/**
 * Here LOCAL_DEBUG is true, so every message is forwarded to the logger.
 */
private fun debug(message: () -> String) {
    if (LOCAL_DEBUG) {
        Logger.debug(message)
    }
}
