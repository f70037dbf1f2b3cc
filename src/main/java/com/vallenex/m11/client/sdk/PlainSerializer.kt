/*
 * Converts through JsonElement trees. serialize and deserialize cast to the JSON encoder and
 * decoder, so this serializer works only with the kotlinx JSON format; toJson and fromJson walk
 * the tree recursively.
 */
package com.vallenex.m11.client.sdk

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Plain maps, lists, strings, numbers and booleans to JSON and back. A JSON number without
 * fraction or exponent reads as Int, or Long when it does not fit; any other as Double.
 */
object PlainSerializer : KSerializer<Any?> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Any?) = (encoder as JsonEncoder).encodeJsonElement(toJson(value))

    override fun deserialize(decoder: Decoder): Any? = fromJson((decoder as JsonDecoder).decodeJsonElement())

    private fun toJson(value: Any?): JsonElement = when (value) {
        // Unit is written as null too.
        null, Unit -> JsonNull
        is JsonElement -> value
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(value.map(::toJson))
        is Array<*> -> JsonArray(value.map(::toJson))
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(Serializer.asString(value))
    }

    private fun fromJson(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.mapValuesTo(LinkedHashMap()) { fromJson(it.value) }
        is JsonArray -> element.mapTo(ArrayList()) { fromJson(it) }
        is JsonPrimitive -> when {
            // Quoted values stay strings, so a quoted "12" or "true" is not converted.
            element.isString -> element.content
            element.content == "true" -> true
            element.content == "false" -> false
            // For example, 1.0 and 1e3 become the Doubles 1.0 and 1000.0.
            element.content.any { it == '.' || it == 'e' || it == 'E' } -> element.content.toDouble()
            else -> element.content.toIntOrNull() ?: element.content.toLongOrNull() ?: element.content.toDouble()
        }
    }
}
