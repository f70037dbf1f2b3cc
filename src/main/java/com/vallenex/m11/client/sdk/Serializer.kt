/*
 * Converts untyped values to and from JSON with one shared Json instance and PlainSerializer;
 * toAny adds a typed cast, asString plain text.
 */
package com.vallenex.m11.client.sdk

import com.vallenex.m11.client.sdk.connector.ktor.ottPlatformUtils
import io.ktor.util.date.GMTDate
import kotlinx.serialization.json.Json
import kotlin.reflect.typeOf

object Serializer {

    /**
     * Output is indented only when ottPlatformUtils.isDebugBuild is true.
     */
    private val formatter = Json { prettyPrint = ottPlatformUtils.isDebugBuild }

    fun serialize(obj: Any?): String {
        return formatter.encodeToString(PlainSerializer, obj)
    }

    fun deserialize(string: String?): Any? {
        if (string == null) return null
        return formatter.decodeFromString(PlainSerializer, string)
    }

    inline fun <reified T> toAny(jsonString: String): T {
        return try {
            // Erasure means only the outer class is checked.
            deserialize(jsonString) as T
        } catch (e: ClassCastException) {
            throw IllegalArgumentException("Invalid JSON input for type ${typeOf<T>()}", e)
        }
    }

    fun asString(obj: Any?): String {
        // A null obj yields the text null.
        return if (obj is GMTDate) {
            DateUtils.toIso8601Date(obj)
        } else {
            "$obj"
        }
    }
}
