/*
 * Reads a window's soft input mode, giving 0 when the window or its attributes are null.
 */
package com.vallenex.itvfusion.tv.yourtv.utils

import android.view.Window

fun Window?.getSoftInputMode() : Int {
    return this?.attributes?.softInputMode ?: 0
}
