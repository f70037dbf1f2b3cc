package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector


/** Lower case of a string; other inputs pass unchanged. */
object LowerCase : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? =
        (input as? String)?.lowercase() ?: input
}
