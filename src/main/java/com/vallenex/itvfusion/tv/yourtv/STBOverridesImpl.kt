/*
 * matchId returns the id it receives, unchanged.
 */
package com.vallenex.itvfusion.tv.yourtv

import kotlin.jvm.JvmStatic

object STBOverridesImpl {
    @JvmStatic
    fun matchId(id: Int): Int = id
}
