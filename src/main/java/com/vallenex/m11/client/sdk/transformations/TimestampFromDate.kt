/*
 * Turns a date into a timestamp. In relative mode it adds the input, as an offset, to a base time
 * taken from a projected "from" value or the current time. Otherwise it parses an ISO 8601 string
 * input. With "seconds" set, the result is divided by 1000.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.DateUtils
import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils
import io.ktor.util.date.getTimeMillis

object TimestampFromDate : Transform {
    override fun transform(
        input: Any?,
        definition: Any?,
        projector: Projector,
        options: Map<String, Any?>?,
    ): Any? {
        val inSeconds = Utils.getByKey(definition, "seconds") == true
        @Suppress("NAME_SHADOWING")
        val input = if (Utils.getByKey(definition, "relative") == true) {
            val binding = projector.project(input, Utils.getByKey(definition, Transformation.KEY_ENV), options)
            when (val from = Utils.getByKey(binding, "from")) {
                is String -> DateUtils.fromIso8601ToGmtDate(from).timestamp
                is Number -> from.toLong()
                else -> getTimeMillis()
            } + (Utils.toULong(input)?.let {
                // In seconds mode the offset is scaled to milliseconds before it is added.
                // Example: from 1000, input 5 gives 1000 + 5000 = 6000, then 6000 / 1000 = 6. A
                // non-numeric input adds 0.
                it.toLong() * (if (inSeconds) 1000 else 1)
            } ?: 0)
        } else {
            // Without "relative", only a string is converted; any other input returns at once,
            // unscaled.
            when (input) {
                is String -> DateUtils.fromIso8601ToGmtDate(input).timestamp
                else -> return input
            }
        }
        return if (Utils.getByKey(definition, "seconds") == true) input / 1000
        else input
    }
}
