/*
 * Computes the difference end minus start between two values read from a map input by key paths.
 * With "datetime" set, both values are parsed as ISO 8601 dates; otherwise they are parsed as
 * numbers. The result can be scaled from milliseconds to seconds.
 */
package com.vallenex.m11.client.sdk.transformations

import com.vallenex.m11.client.sdk.DateUtils
import com.vallenex.m11.client.sdk.Projector
import com.vallenex.m11.client.sdk.Utils

object Timedelta : Transform {
    override fun transform(
        input: Any?,
        definition: Any?,
        projector: Projector,
        options: Map<String, Any?>?,
    ): Any? {
        if (input !is Map<*, *>) return null
        // "start" and "end" must be present in the definition; a missing key along the path or a
        // non-string value makes the result null.
        val from = Utils.asArray(Utils.getByKey(definition, "start")!!).fold<Any, Any?>(input) { value, path ->
            value?.let { Utils.getByKey(it, path) }
        } as String? ?: return null
        val to = Utils.asArray(Utils.getByKey(definition, "end")!!).fold<Any, Any?>(input) { value, path ->
            value?.let { Utils.getByKey(it, path) }
        } as String? ?: return null
        // "seconds" and "datetime" are optional flags that default to false when absent.
        val inSeconds = Utils.asArray("seconds").fold<Any, Any?>(definition) { value, path ->
            value?.let { Utils.getByKey(it, path) }
        } as Boolean? ?: false
        val isDatetime = Utils.asArray("datetime").fold<Any, Any?>(definition) { value, path ->
            value?.let { Utils.getByKey(it, path) }
        } as Boolean? ?: false

        // Non-date values go through Utils.toLong, and a string it cannot parse fails the non-null
        // assertion.
        fun toTime(s: String) = if (isDatetime) DateUtils.fromIso8601ToGmtDate(s).timestamp
        else Utils.toLong(s)!!

        val diff = toTime(to) - toTime(from)
        // Integer division truncates, so a difference of 2500 gives 2 in seconds mode.
        return if (inSeconds) diff / 1000 else diff
    }
}
