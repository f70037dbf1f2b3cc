/*
 * Turns numeric input into a GMTDate, read as milliseconds unless the definition's "seconds" is
 * exactly true, which multiplies it by 1000; input that toLong cannot convert is returned
 * unchanged.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils
import io.ktor.util.date.GMTDate

object DateFromTimestamp : Transform {
    override fun transform(input: Any?, definition: Any?, projector: Projector, options: Map<String, Any?>?): Any? {
        return Utils.toLong(input)?.let {
            val seconds: Long = if (Utils.getByKey(definition, "seconds") == true) 1000L else 1L
            GMTDate(timestamp = it * seconds)
        } ?: input
    }
}
