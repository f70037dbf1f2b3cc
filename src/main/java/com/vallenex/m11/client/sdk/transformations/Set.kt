/*
 * Writes a value into the input at the key path given by "path", and returns the input unchanged
 * when there is no path or no value to write.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

object Set : Transform {
    override fun transform(
        input: Any?,
        definition: Any?,
        projector: Projector,
        options: Map<String, Any?>?,
    ): Any? {
        val val_exp = Utils.getByKey(definition, Transformation.KEY_ENV) // optional expression for the value
        val path = Utils.getByKey(definition, "path") ?: return input
        // A literal "value" wins over the expression; the expression is projected against the
        // whole input only when "value" is absent, and the input is returned untouched when both
        // are missing.
        val value = Utils.getByKey(definition, "value") ?: run {
            val_exp ?: return input
            projector.project(input, val_exp, options)
        }
        return Utils.setValueAtPath(path, value, input)
    }

}
