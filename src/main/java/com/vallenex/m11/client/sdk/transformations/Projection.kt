package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector


/** Projects the input through the definition, as a response definition does. */
object Projection : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? =
        projector.project(input, definition, options)
}
