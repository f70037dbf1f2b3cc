package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Serializer

/** Parses a JSON string; other inputs pass unchanged. */
object JsonParse : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? =
        if (input is String) Serializer.deserialize(input) else input
}
