package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

/** A map of the input rows by their "key" field: [{id: 1}] by "id" gives {1: {id: 1}}. */
object KeyBy : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? =
        Utils.keyBy((Utils.getByKey(definition, "key") ?: definition) as? String, input)
}
