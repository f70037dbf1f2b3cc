package com.vallenex.m11.client.sdk

import io.ktor.util.date.GMTDate
import java.time.Instant
import java.time.OffsetDateTime

object DateUtils {
    val nowMillis: Long
        @JvmName("nowMillis") get() = System.currentTimeMillis()

    fun getNowMillis(): Long = nowMillis

    fun toIso8601Date(date: GMTDate): String = Instant.ofEpochMilli(date.timestamp).toString()

    /** Accepts an offset ("2024-01-02T03:04:05+01:00") or "Z"; the result is in GMT. */
    fun fromIso8601ToGmtDate(value: String): GMTDate = GMTDate(OffsetDateTime.parse(value).toInstant().toEpochMilli())
}
