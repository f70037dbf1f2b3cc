/*
 * Splits a string input into a list of parts on a separator taken from the definition.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils
import com.vallenex.m11.client.sdk.validate.ValidationError

internal object Split : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        // A missing or non-string "char" falls back to a comma; "a,b,,c" splits to
        // ["a","b","","c"], keeping empty parts.
        val char = Utils.getByKey(definition, "char") as? String ?: ","
        // Null and non-string input raise a ValidationError.
        return (input as? String)?.split(char) ?:
            throw ValidationError.forType(input, "", "string")
    }
}
