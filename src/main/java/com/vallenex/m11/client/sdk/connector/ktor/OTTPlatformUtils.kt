/*
 * Describes platform facts the connector needs: debug build, WebSocket support and thread
 * identity.
 */
package com.vallenex.m11.client.sdk.connector.ktor

interface OTTPlatformUtils {
    val isDebugBuild: Boolean
    val supportWebSockets: Boolean

    fun isMainThread(): Boolean
    fun threadName(): String
}
