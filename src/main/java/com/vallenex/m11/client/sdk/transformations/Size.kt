/*
 * Reports the element count of a list or map, or the character length of a string; any other
 * input, null included, gives 0.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector

object Size : Transform {
    override fun transform(
        input: Any?,
        definition: Any?,
        projector: Projector,
        options: Map<String, Any?>?,
    ): Any = when (input) {
        is List<*> -> input.size
        is String -> input.length
        is Map<*, *> -> input.size
        else -> 0
    }

}
