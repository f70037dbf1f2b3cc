package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

/**
 * Page "page" (from 0) of "pageSize" rows of a list input; each may be a number or a projection.
 */
object Paginate : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        if (input !is List<*>) return input
        fun value(key: String) = Utils.getByKey(definition, key).let { if (it is Map<*, *>) projector.project(input, it, options) else it }
        val page = Utils.toUInt(value("page")) ?: 0
        val size = Utils.toUInt(value("pageSize")) ?: return input
        val from = (page.toLong() * size).coerceAtMost(input.size.toLong()).toInt()
        return input.subList(from, minOf(input.size, from + size))
    }
}
