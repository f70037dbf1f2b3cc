/*
 * Removes one trailing slash from a string input; any other input passes through unchanged.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector

object StripTrailingSlash : Transform {
    /**
     * Matches only a slash at the end, so "a//" becomes "a/".
     */
    private val trailingSlash = Regex("/$")

    override fun transform(
        input: Any?,
        definition: Any?,
        projector: Projector,
        options: Map<String, Any?>?,
    ): Any? {
        return if (input !is String) input
        else input.replace(trailingSlash, "")
    }
}
