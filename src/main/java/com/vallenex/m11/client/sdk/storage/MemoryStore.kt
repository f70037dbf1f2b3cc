/*
 * Keeps key-value items in one shared in-memory HashMap that lasts as long as the process; the
 * suspend signatures satisfy Storage, but nothing suspends.
 */
package com.vallenex.m11.client.sdk.storage

object MemoryStore: Storage {
  private val delegate = HashMap<String, Any?>()

  override suspend fun getItem(key: String): Any? {
    return delegate[key]
  }

  override suspend fun setItem(key: String, value: Any?) {
    delegate[key] = value
  }

  override suspend fun removeItem(key: String) {
    delegate.remove(key)
  }

  override fun clear() {
    delegate.clear()
  }
}
