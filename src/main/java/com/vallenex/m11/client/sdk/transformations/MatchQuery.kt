package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.ProjectorUtils
import com.vallenex.m11.client.sdk.Utils

/** Whether the input satisfies the query ("query" or the definition itself). */
object MatchQuery : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? =
        ProjectorUtils.satisfies(projector, input, Utils.getByKey(definition, "query") ?: definition, options)
}
