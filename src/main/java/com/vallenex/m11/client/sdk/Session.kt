package com.vallenex.m11.client.sdk

private const val LOCAL_DEBUG = false

/**
 * The message lambda is never evaluated, so debug calls build no strings.
 */
private fun debug(message: () -> String) {}
