package com.vallenex.m11.client.sdk

/** Build information about the SDK itself (M11Client.buildInfo). */
object ClientBuildInfo
