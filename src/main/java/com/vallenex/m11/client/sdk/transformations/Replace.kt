/*
 * Rewrites a string input by regular expression, using Match's flag letters. Input that is not a
 * string passes unchanged, and a missing pattern returns the text as it is.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

/** Replaces every match of "pattern" in the input's text by "replacement" ("" if absent). */
object Replace : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        val text = input as? String ?: return input
        val pattern = Utils.getByKey(definition, "pattern") as? String ?: return text
        val regex = Regex(pattern, Match.regexOptions(Utils.getByKey(definition, "flags") as? String))
        // $1 in the replacement refers to a capture group, as Regex.replace reads it.
        return regex.replace(text, Utils.getByKey(definition, "replacement") as? String ?: "")
    }
}
