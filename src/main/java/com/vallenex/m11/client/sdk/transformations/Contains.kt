/*
 * Reports whether the input, wrapped through asArray, holds a value. With a "pattern" key, each
 * element goes through Match and any non-null result counts. Otherwise the input is checked by
 * equality against the "value" key or the definition itself. Null input is false.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

object Contains: Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        return if (input == null) {
            false
        } else {
            val array = Utils.asArray(input)
            if (Utils.getByKey(definition, "pattern") != null) {
                array.any { Match.transform(it, definition, projector, options) != null }
            } else {
                val value = Utils.getByKey(definition, "value") ?: definition
                val index = array.indexOf(value)
                index != -1
            }
        }
    }
}
