/*
 * Suspending key-value contract that SDKStorage wraps and backends implement.
 */
package com.vallenex.m11.client.sdk.storage

interface Storage {
    suspend fun getItem(key: String): Any?
    suspend fun setItem(key: String, value: Any?)
    suspend fun removeItem(key: String)
    fun clear()
}
