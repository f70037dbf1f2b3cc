package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

/**
 * Fills a template ("template" or the definition itself) from the input: each {{a.b}} becomes the
 * input's value at a.b. A template that is one placeholder gives the value itself, so numbers stay
 * numbers.
 */
object Interpolate : Transform {
    private val placeholder = Regex("""\{\{\s*([^}]+?)\s*}}""")

    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        val template = (Utils.getByKey(definition, "template") ?: definition) as? String ?: return null
        fun valueAt(path: String) = path.split(".").fold(input) { acc, key -> Utils.getByKey(acc, key) }
        placeholder.matchEntire(template)?.let { return valueAt(it.groupValues[1]) }
        return placeholder.replace(template) { m -> valueAt(m.groupValues[1])?.let { Utils.prettyNumber(it).toString() } ?: "" }
    }
}
