package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

/** Index of the definition's "value" in a list or string input, -1 when absent. */
object IndexOf : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        val value = Utils.getByKey(definition, "value") ?: definition
        return when (input) {
            is List<*> -> input.indexOf(value)
            is String -> input.indexOf(value.toString())
            else -> -1
        }
    }
}
