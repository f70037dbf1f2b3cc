/*
 * Backs Storage with Android SharedPreferences, storing each value as a string produced by
 * Serializer. initialize must run first, or every method throws. setItem uses edit's default
 * asynchronous apply, while removeItem and clear commit synchronously.
 */
package com.vallenex.m11.client.sdk.storage

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.vallenex.m11.client.sdk.Serializer

// android only
class SharedPreferencesStorage : Storage {

    /**
     * Returns null when the key is absent, without calling Serializer.
     */
    override suspend fun getItem(key: String) =
        (sharedPreferences ?: throwInit()).getString(key, null)?.let { Serializer.deserialize(it) }

    override suspend fun setItem(key: String, value: Any?) =
        (sharedPreferences ?: throwInit()).edit { putString(key, Serializer.serialize(value)) }

    override suspend fun removeItem(key: String) =
        (sharedPreferences ?: throwInit()).edit(commit = true) { remove(key) }

    override fun clear() =
        (sharedPreferences ?: throwInit()).edit(commit = true) { clear() }

    private fun throwInit(): Nothing = throw IllegalStateException("SharedPreferencesStore not initialized")

    companion object {
        var sharedPreferences: SharedPreferences? = null

        fun initialize(context: Context){
            // Falls back to the given context when applicationContext is null.
            sharedPreferences = (context.applicationContext ?: context).getSharedPreferences("M11_SDK", Context.MODE_PRIVATE)
        }
    }

}
