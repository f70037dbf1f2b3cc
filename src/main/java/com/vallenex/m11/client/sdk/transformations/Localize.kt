package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils
import java.util.Locale

/**
 * Picks from a map of language -> text the device language, then the definition's "default"
 * language, then the first entry. Other inputs pass unchanged.
 */
object Localize : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        if (input !is Map<*, *>) return input
        val language = (Utils.getByKey(definition, "locale") as? String ?: Locale.getDefault().language).substringBefore("-")
        return input[language] ?: input[Utils.getByKey(definition, "default")] ?: input.values.firstOrNull()
    }
}
