package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils
import com.vallenex.m11.client.sdk.validate.ValidationError

/**
 * Elements of the array are combined into a string, separated with comma by default.
 *
 *     definition = (
 *       | { char: character }
 *       | character
 *       | undefined
 *     )
 */
object ArrayJoin : Transform {
    /**
     * Joins each element's text: [1, 2] gives "1,2" by default.
     */
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        return if (input is List<*>) {
            // The separator is "char" or the definition itself; any non-string value falls back to
            // a comma.
            input.joinToString(separator = (Utils.getByKey(definition,"char") ?: definition) as? String ?: ",")
        } else {
            throw ValidationError.forType(definitionOrigin = definition, path = "", type = "array")
        }
    }
}
