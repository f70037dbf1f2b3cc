/*
 * Shows one timed text popup at a time and uses a main-looper handler for the timing. showText
 * replaces any visible popup and posts a delayed hide, and dismiss closes the popup and drops all
 * pending callbacks.
 */
package com.vallenex.itvfusion.tv.yourtv.widget

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View

object Toaster {

    private const val MIN_DURATION = 1
    private const val MAX_DURATION = 9

    private val handler = Handler(Looper.getMainLooper())
    private var hintWindow: UserHintPopupWindow? = null

    @JvmStatic
    fun showText(activity: Activity, parent: View, text: String, seconds: Int) {
        if (isShowing()) {
            dismiss()
        }
        hintWindow = UserHintPopupWindow(activity, text).also { it.showAtLocation(parent) }
        // Clamped to between one and nine seconds, so 0 becomes 1000 ms and 30 becomes 9000 ms.
        val duration = seconds.coerceIn(MIN_DURATION, MAX_DURATION) * 1000L
        handler.postDelayed({ handleHide() }, duration)
    }

    @JvmStatic
    fun dismiss() {
        hide()
        // A null token clears every pending hide, so a hide queued for a replaced popup cannot
        // close the new one.
        handler.removeCallbacksAndMessages(null)
    }

    @JvmStatic
    fun isShowing(): Boolean {
        return hintWindow?.isShowing ?: false
    }

    private fun handleHide() = hide()

    private fun hide() {
        hintWindow?.dismiss()
        hintWindow = null
    }
}
