/*
 * Debug logging helper, silenced by the compile-time flag below.
 */
package com.vallenex.m11.client.sdk.models

import com.vallenex.m11.client.sdk.Logger

private const val LOCAL_DEBUG = false
private inline fun debug(msg: () -> String) { if (LOCAL_DEBUG) Logger.i(msg)}
