package com.vallenex.m11.client.sdk

/** Build information about the SDK itself. */
object ClientBuildInfo {
    const val API_LEVEL = M11Client.SDK_API_LEVEL
}
