/*
 * Converts the input to the type named by the definition's "type" key or by a string definition.
 * For the scalar types, list elements are converted one by one; "array" wraps the input through
 * asArray, and null becomes an empty list. A missing or unknown type raises a DefinitionError, and
 * integer and number coercion reject null and unparseable values with a ValidationError.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils
import com.vallenex.m11.client.sdk.validate.DefinitionError
import com.vallenex.m11.client.sdk.validate.ValidationError

/**
 * Object is coerced into desired type or array of desired types.
 * Possible option values are "boolean", "integer", "number", "string", or "array".
 * If object cannot be coerced into target type, the transformation throws an error.
 *
 *     definition = (
 *       | "arrayType"
 *       | { type: "arrayType" }
 *       | undefined
 *     )
 */
object Coerce : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        val type = Utils.getByKey(definition, "type") ?: definition as? String
        ?: DefinitionError.throwDefinition("Coercion type is missing", "transformation")

        return when (type) {
            "boolean" -> coerceWith(input) { coerceBoolean(it) }
            "integer" -> coerceWith(input) { coerceInt(it) }
            "number" -> coerceWith(input) { coerceNumber(it) }
            "string" -> coerceWith(input) { coerceString(it) }
            "array" -> input?.let{Utils.asArray(it)} ?: emptyList<Any?>()
            else -> DefinitionError.throwDefinition("Coercion type is invalid: '$type'", "transformation")
        }
    }

    /**
     * Maps only one level, so a nested list is passed whole to the coercion function.
     */
    private fun coerceWith(o: Any?, function: (Any?) -> Any?): Any? {
        return if (o is List<*>) {
            o.map(function)
        } else {
            function(o)
        }
    }

    internal fun coerceInt(input: Any?): Long {
        if (input == null) {
            throw ValidationError.forType(definitionOrigin = input, path = "", type = "not null")
        }
        return try {
            // Any failure here, including a null result hitting !!, is reported as an integer type
            // error.
            Utils.toLong(input)!!
        } catch (e: Throwable) {
            throw ValidationError.forType(definitionOrigin = input, path = "", type = "integer")
        }
    }

    internal fun coerceNumber(input: Any?): Double {
        if (input == null) {
            throw ValidationError.forType(definitionOrigin = input, path = "", type = "not null")
        }
        return try {
            // Parses the toString() text, so 3 and "3.5" both succeed while true fails.
            input.toString().toDouble()
        } catch (e: Throwable) {
            throw ValidationError.forType(definitionOrigin = input, path = "", type = "number")
        }
    }

    internal fun coerceString(input: Any?): String {
        // Null becomes the text "null".
        return input.toString()
    }

    fun coerceBoolean(input: Any?): Boolean {
        // Null, Unit, zero and the empty string are false; "false" and any other non-empty string
        // are true, as is any other object.
        return input != null && input !is Unit && when(input) {
            is Boolean -> input
            is Number -> input.toDouble() != 0.toDouble()
            is String -> input.isNotEmpty()
            else -> true
        }
    }
}
