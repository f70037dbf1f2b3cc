package com.vallenex.m11.client.sdk.validate

/** A value that does not fit its definition. */
class ValidationError(message: String, val path: String = "", val keys: List<Any?>? = null) : Error(message) {
    companion object {
        fun forType(definitionOrigin: Any?, path: String, type: String, message: String? = null) =
            ValidationError(message ?: "Expected '$path' to be $type but got '$definitionOrigin'", path)

        fun forCyclicDependency(message: String, keys: List<Any?>) = ValidationError(message, keys = keys)
    }
}

/** A request whose parameters failed validation; [errors] holds each failure by parameter name. */
class RequestValidationError(message: String, val errors: Map<String, Any?>) : Error(message) {
    companion object {
        fun create(errors: Map<String, Any?>) = RequestValidationError(
            "Invalid request: " + errors.entries.joinToString { "${it.key}: ${(it.value as? Throwable)?.message ?: it.value}" },
            errors,
        )
    }
}

/** A config definition that the SDK cannot use. */
class DefinitionError(message: String, val target: String, cause: Throwable? = null) : Error(message, cause) {
    companion object {
        fun throwDefinition(message: String, target: String, cause: Throwable? = null): Nothing =
            throw DefinitionError(message, target, cause)
    }
}
