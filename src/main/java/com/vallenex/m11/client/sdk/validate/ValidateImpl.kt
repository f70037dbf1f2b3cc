package com.vallenex.m11.client.sdk.validate

/** Checks values against a schema's "type" and "enum". */
object ValidateImpl {
    /** [value] when it fits [schema], else throws a ValidationError naming [name]. */
    fun validate(value: Any?, schema: Any?, name: String): Any? {
        val def = schema as? Map<*, *> ?: return value
        if (value == null) {
            if (def["required"] == true) throw ValidationError.forType(null, name, "a value")
            return null
        }
        validateType(value, def, name)
        (def["enum"] as? List<*>)?.let { if (value !in it) throw ValidationError.forType(value, name, "one of $it") }
        return value
    }

    /** [value] when it is of definition's "type" (string, number, integer, boolean, object, array). */
    fun validateType(value: Any?, definition: Map<*, *>, name: String): Any? {
        val type = definition["type"] as? String ?: return value
        val fits = when (type) {
            "string" -> value is String
            "number" -> value is Number
            "integer" -> value is Int || value is Long || value is Short || value is Byte ||
                (value is Number && value.toDouble() % 1.0 == 0.0)
            "boolean" -> value is Boolean
            "object" -> value is Map<*, *>
            "array" -> value is List<*>
            else -> throw DefinitionError("Unknown type '$type'", "schema")
        }
        if (!fits) throw ValidationError.forType(value, name, type)
        return value
    }
}
