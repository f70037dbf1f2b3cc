/*
 * Holds optional StreamSaver and ScreenSaver references in one shared instance, which stays null
 * until initialize runs. Each initialize call replaces it, and clear drops both references.
 */
package com.vallenex.itvfusion.tv.yourtv

import com.vallenex.itvfusion.tv.yourtv.inactivity.ScreenSaver
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaver
import kotlin.jvm.JvmStatic

class AtvServiceLocator private constructor() {

    var streamSaver: StreamSaver? = null
    var screenSaver: ScreenSaver? = null

    fun clear() {
        streamSaver = null
        screenSaver = null
    }
    companion object {
        @JvmStatic
        var instance: AtvServiceLocator? = null
            private set

        @JvmStatic
        fun initialize() {
            instance = AtvServiceLocator()
        }
    }
}
