/*
 * Serializes any input, null and strings included, to JSON text through the shared Serializer.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Serializer

/** The input as a JSON string. */
object JsonStringify : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? =
        Serializer.serialize(input)
}
