/*
 * Walks the input along a key list taken from the definition's "path" or the definition itself,
 * and stops once a step yields null. A null result falls back to the "default" key, an empty path
 * returns the input, and a non-list path returns null.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

object Get : Transform {

    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        var path = Utils.getByKey(definition, "path") ?: definition

        if (path !is List<*>) {
            return null
        }

        val default = Utils.getByKey(definition, "default")

        path = Utils.asArray(path)

        var blob: Any? = input
        if (path.isNotEmpty()) {
            for (key in path) {
                blob = blob?.let{b -> Utils.getByKey(b, key)}
            }
        }
        return blob ?: default
    }
}
