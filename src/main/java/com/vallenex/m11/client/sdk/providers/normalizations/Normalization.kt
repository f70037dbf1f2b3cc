package com.vallenex.m11.client.sdk.providers.normalizations

import com.vallenex.m11.client.sdk.validate.DefinitionError

/**
 * Splits one request into several ([normalize]: request, options -> requests) and joins their
 * rows back ([denormalize]: rows, options, args -> rows).
 */
interface Normalization {
    val normalize: ((request: Map<String, Any?>, options: Map<String, Any?>) -> Any)?
    val denormalize: ((rows: List<Any?>, options: Map<String, Any?>, args: Any?) -> Any)?

    companion object {
        fun get(name: Any?): Normalization = when (name) {
            "paging" -> Paging
            else -> DefinitionError.throwDefinition("Unknown normalization: $name", "operation")
        }
    }
}
