package com.vallenex.m11.client.sdk.connector.ktor

private const val LOCAL_DEBUG = false

/**
 * The message lambda is never evaluated, so debug calls build no strings.
 */
private fun debug(message: () -> String) {}
