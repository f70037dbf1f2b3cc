package com.vallenex.m11.client.sdk

import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

/** Exponential backoff: min * factor^attempts, spread by jitter, capped at max. */
class Backoff(
    private val min: Long,
    private val max: Long,
    private val factor: Double = 2.0,
    private val jitter: Double = 0.5,
) {
    var attempts: Int = 0
        private set

    /** The next delay in ms; each call counts one attempt. */
    fun duration(): Long {
        var ms = min * factor.pow(attempts++)
        if (jitter > 0) {
            val rand = Random.nextDouble()
            val deviation = rand * jitter * ms
            ms = if (Random.nextBoolean()) ms + deviation else ms - deviation
        }
        return min(ms, max.toDouble()).toLong()
    }

    fun reset() {
        attempts = 0
    }
}
