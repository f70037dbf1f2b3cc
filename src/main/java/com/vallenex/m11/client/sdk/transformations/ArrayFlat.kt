/*
 * Flattens a list input to the depth found under the definition's "depth" key or in the definition
 * itself, defaulting to 1; any non-list input raises a type error.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils
import com.vallenex.m11.client.sdk.validate.ValidationError

object ArrayFlat : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        return if (input is List<*>) {
            Utils.flattenList(input, Utils.toUInt(Utils.getByKey(definition, "depth") ?: definition)?.toInt() ?: 1)
        } else {
            throw ValidationError.forType(definitionOrigin = definition, path = "", type = "array")
        }
    }
}
