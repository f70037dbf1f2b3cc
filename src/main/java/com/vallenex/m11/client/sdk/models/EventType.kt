/*
 * Defines string constants for event kinds: a collection and two service kinds.
 */
package com.vallenex.m11.client.sdk.models

object EventType {
    const val COLLECTION = "collection"
    const val SERVICE_SOCKET = "socket"
    const val SERVICE_XHR = "xhr"
}
