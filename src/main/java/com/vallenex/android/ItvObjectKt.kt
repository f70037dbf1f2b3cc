/*
 * Provides helpers for reading maps and lists produced by `Serializer` from JSON, and for
 * converting them back. Each `opt` accessor returns a fallback when the value is missing or of the
 * wrong type. Each `get` accessor throws a `JSONException` naming the expected type, the key and
 * the found value. Conversions to and from `JSONObject` go through a serialized string.
 */
@file:JvmName("ItvObjectKt")

package com.vallenex.android

import com.vallenex.m11.client.sdk.Serializer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A null map gives an empty `JSONObject`.
 */
fun Map<String, Any?>?.toJson() = if (this != null) {
    JSONObject(Serializer.serialize(this))
} else {
    JSONObject()
}

fun List<Map<String, Any?>>?.toJsonArray() = if (this != null) {
    JSONArray(Serializer.serialize(this))
} else {
    JSONArray()
}

/**
 * The cast throws `ClassCastException` if the deserialized value is not a map. Its key and value
 * types are not checked.
 */
fun JSONObject.toM11Object() = Serializer.deserialize(toString()) as Map<String, Any?>

private inline fun <reified T : Any> Map<String, Any?>.optT(key: String, other: T): T = this[key] as? T ?: other
private inline fun <reified T : Any> List<*>.optT(index: Int, other: T): T = this[index] as? T ?: other

/**
 * Returning `Nothing` lets the `get` accessors use this helper on the right of `?:`.
 */
@Throws(JSONException::class)
private fun Map<String, Any?>.throwKeyError(key: Any, clazz: String): Nothing = throw JSONException("No $clazz for key: $key. value: ${this[key]}")
@Throws(JSONException::class)
private fun List<*>.throwKeyError(index: Int, clazz: String): Nothing = throw JSONException("No $clazz for key: $index. Class of item at index $index: ${this[index]?.let { it::class.simpleName }}")

/**
 * This also returns true for a key mapped to null.
 */
fun Map<String, Any?>.has(key: String): Boolean {
    return containsKey(key)
}

/**
 * For example, a Boolean true or the string "true" gives true. "TRUE" gives `other`, since the
 * match is case-sensitive. With `other` true, the string "false" still gives true.
 */
fun Map<String, Any?>.optBoolean(key: String, other: Boolean = false): Boolean {
    return (this[key] as? Boolean ?: other) || "true" == this[key] /* the string "true" is accepted as well */
}

@Throws(JSONException::class)
fun Map<String, Any?>.getBoolean(key: String): Boolean {
    return this[key] as? Boolean ?: throwKeyError(key, "Boolean")
}

/**
 * The value is read through `toString`, so 42, 42L and "42" all give 42. A value of 4.0 gives
 * `other`.
 */
fun Map<String, Any?>.optInt(key: String, other: Int = 0): Int {
    return this[key]?.toString()?.toIntOrNull() ?: other
}

@Throws(JSONException::class)
fun Map<String, Any?>.getInt(key: String): Int {
    // Only an `Int` object is accepted here, unlike `optInt`. A `Long` or "42" throws.
    return this[key] as? Int ?: throwKeyError(key, "Int")
}

fun Map<String, Any?>.optString(key: String, default: String = ""): String {
    return this[key] as? String ?: default
}

/**
 * An index out of range throws `IndexOutOfBoundsException` rather than returning the default.
 */
fun List<*>.optString(index: Int, default: String = ""): String {
    return this[index] as? String ?: default
}

@Throws(JSONException::class)
fun Map<String, Any?>.getString(key: String): String {
    return this[key] as? String ?: throwKeyError(key, "String")
}

@Throws(JSONException::class)
fun List<*>.getString(index: Int): String {
    return this[index] as? String ?: throwKeyError(index, "String")
}

fun Map<String, Any?>.optList(key: String): List<*>? {
    return this[key] as? List<*>
}

@Throws(JSONException::class)
fun Map<String, Any?>.getList(key: String): List<*> {
    return optList(key) ?: throwKeyError(key, "List")
}

/**
 * Any `Map` passes this cast, whatever its key types.
 */
fun Map<String, Any?>.optM11Object(key: String): Map<String, Any?>? {
    @Suppress("UNCHECKED_CAST")
    return this[key] as? Map<String, Any?>
}

@Throws(JSONException::class)
fun Map<String, Any?>.getM11Object(key: String): Map<String, Any?> {
    return optM11Object(key) ?: throwKeyError(key, "M11Object")
}

@Throws(JSONException::class)
fun List<*>.getM11Object(index: Int): Map<String, Any?> {
    @Suppress("UNCHECKED_CAST")
    return (this[index] as? Map<String, Any?>) ?: throwKeyError(index, "M11Object")
}

// The same accessors in the call form that the configurables use: getString(obj, key) and so on.
@JvmName("getStringOf")
fun getString(obj: Map<String, Any?>, key: String): String = obj.getString(key)

/**
 * A JVM name is needed because the extension `List<*>.getString` compiles to the same static
 * signature. The same holds for the other wrappers below.
 */
@JvmName("getStringOf")
fun getString(list: List<*>, index: Int): String = list.getString(index)

@JvmName("optStringOf")
fun optString(obj: Map<String, Any?>, key: String, default: String = ""): String = obj.optString(key, default)

@JvmName("getListOf")
fun getList(obj: Map<String, Any?>, key: String): List<*> = obj.getList(key)

@JvmName("optListOf")
fun optList(obj: Map<String, Any?>, key: String): List<*>? = obj.optList(key)

@JvmName("getM11ObjectOf")
fun getM11Object(list: List<*>, index: Int): Map<String, Any?> = list.getM11Object(index)

/**
 * A null map gives null.
 */
@JvmName("optM11ObjectOf")
fun optM11Object(obj: Map<String, Any?>?, key: String): Map<String, Any?>? = obj?.optM11Object(key)
