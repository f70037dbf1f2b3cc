package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector


/** The negated truth of the input, as Coerce reads it. */
object Not : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? =
        !Coerce.coerceBoolean(input)
}
