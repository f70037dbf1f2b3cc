package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.joinData
import com.vallenex.m11.client.sdk.validate.ValidationError

/**
 * Joins the input rows (left) with the rows that the definition's "right" projects, by "key" or
 * "keys" of each side, as a collection source join does ("type": full, outer or inner).
 */
object Join : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        @Suppress("UNCHECKED_CAST")
        val def = definition as? Map<String, Any?> ?: throw ValidationError.forType(definition, "join", "object")
        val right = projector.project(input, def["right"], options) as? List<*>
            ?: throw ValidationError.forType(def["right"], "join.right", "array")
        return joinData(input, right, def)
    }
}
