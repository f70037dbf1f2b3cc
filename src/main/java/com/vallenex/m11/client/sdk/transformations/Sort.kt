/*
 * Sorts a list by a value selected from each item, leaving non-list input as it is. The type of
 * the first non-null selected value picks a numeric or string comparison. "order" picks the
 * direction.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

internal object Sort : Transform {
    override fun transform(
        input: Any?,
        definition: Any?,
        projector: Projector,
        options: Map<String, Any?>?,
    ): Any? {
        if (input !is List<*>) return input
        // With no "by" key the definition itself serves as the selector, so a definition can be
        // just the key path.
        val selector = (Utils.getByKey(definition, "by") ?: definition) as Any
        // Only the exact text "descending" reverses the sort; any other order, including a missing
        // one (whose toString is "null"), sorts ascending.
        val order = Utils.getByKey(definition, "order")

        // the first non-null selected value decides how the items are compared
        val first = input.firstNotNullOfOrNull { item ->
            Utils.asArray(selector).fold<Any, Any?>(item) { schema, path ->
                schema?.let { Utils.getByKey(it, path) }
            }
        }

        // Example: items [{a:null},{a:3},{a:1}] sorted by "a" have first value 3, an Int, so nulls
        // count as 0 and ascending gives [{a:null},{a:1},{a:3}]; sortedBy is stable, so equal keys
        // keep their order.
        return when (first) {
            is Int -> if (order.toString() == "descending") input.sortedByDescending {
                Utils.asArray(selector).fold<Any, Any?>(it) { schema, path ->
                    schema?.let { value -> Utils.getByKey(value, path) }
                } as Int? ?: 0
            } else input.sortedBy {
                Utils.asArray(selector).fold<Any, Any?>(it) { schema, path ->
                    schema?.let { value -> Utils.getByKey(value, path) }
                } as Int? ?: 0
            }

            is Double -> if (order.toString() == "descending") input.sortedByDescending {
                Utils.asArray(selector).fold<Any, Any?>(it) { schema, path ->
                    schema?.let { value -> Utils.getByKey(value, path) }
                } as Double? ?: 0.0
            } else input.sortedBy {
                Utils.asArray(selector).fold<Any, Any?>(it) { schema, path ->
                    schema?.let { value -> Utils.getByKey(value, path) }
                } as Double? ?: 0.0
            }

            else -> if (order.toString() == "descending") input.sortedByDescending {
                Utils.asArray(selector).fold<Any, Any?>(it) { schema, path ->
                    schema?.let { value -> Utils.getByKey(value, path) }
                } as String? ?: ""
            } else input.sortedBy {
                Utils.asArray(selector).fold<Any, Any?>(it) { schema, path ->
                    schema?.let { value -> Utils.getByKey(value, path) }
                } as String? ?: ""
            }
        }
    }
}
