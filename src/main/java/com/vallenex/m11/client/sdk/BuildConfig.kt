package com.vallenex.m11.client.sdk

/** Build constants of the SDK library. */
object BuildConfig {
    const val DEBUG = false
}
