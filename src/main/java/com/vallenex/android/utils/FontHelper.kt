package com.vallenex.android.utils

import android.graphics.Typeface

/** The system's typefaces by family name ("sans-serif", "sans-serif-condensed", ...), made once each. */
object FontHelper {
    private val cache = HashMap<String, Typeface>()

    @Synchronized
    fun getByFontFamily(family: String): Typeface = cache.getOrPut(family) { Typeface.create(family, Typeface.NORMAL) }
}
