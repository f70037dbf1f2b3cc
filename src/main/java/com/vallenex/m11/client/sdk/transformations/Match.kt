package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

/**
 * The first match of the regular expression "pattern" (or the definition itself) in the input's
 * text, or its "group"; null when it does not match. "flags" may hold i, m and s.
 */
object Match : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        val pattern = (Utils.getByKey(definition, "pattern") ?: definition) as? String ?: return null
        val regex = Regex(pattern, regexOptions(Utils.getByKey(definition, "flags") as? String))
        val match = regex.find(input?.toString() ?: return null) ?: return null
        val group = Utils.toInt(Utils.getByKey(definition, "group")) ?: 0
        return match.groupValues.getOrNull(group)
    }

    internal fun regexOptions(flags: String?) = buildSet {
        if (flags?.contains("i") == true) add(RegexOption.IGNORE_CASE)
        if (flags?.contains("m") == true) add(RegexOption.MULTILINE)
        if (flags?.contains("s") == true) add(RegexOption.DOT_MATCHES_ALL)
    }
}
