package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

/** Pads the input's text to "length" with "char" (default "0"), at the start unless "end" is true. */
object Pad : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        val text = Utils.prettyNumber(input ?: return null).toString()
        val length = Utils.toInt(Utils.getByKey(definition, "length")) ?: return text
        val char = (Utils.getByKey(definition, "char") as? String)?.firstOrNull() ?: '0'
        return if (Utils.getByKey(definition, "end") == true) text.padEnd(length, char) else text.padStart(length, char)
    }
}
