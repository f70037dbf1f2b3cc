/*
 * Shows a styled tooltip anchored to a view and, unless the delay is zero or negative, schedules
 * its automatic dismissal. That schedule is cancelled if the tooltip is dismissed first.
 */
package com.vallenex.itvfusion.tv.yourtv.widget

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View

import com.vallenex.itvfusion.tv.yourtv.R
import com.vallenex.itvfusion.tv.yourtv.widget.tooltip.OnDismissListener
import com.vallenex.itvfusion.tv.yourtv.widget.tooltip.Tooltip

import java.lang.ref.WeakReference

object TooltipHelper {

    private const val DISMISS_TIME_MS = 2000L

    @JvmOverloads
    fun show(
        anchorView: View,
        tooltipText: String,
        gravity: Int = Gravity.BOTTOM,
        autoDismissTimeMs: Long = DISMISS_TIME_MS
    ): Tooltip {
        val tooltip = Tooltip.Builder(anchorView, R.style.Tooltip)
            .setText(tooltipText)
            .setGravity(gravity)
            .show()
        if (autoDismissTimeMs > 0) {
            // View.getHandler returns null while the view is detached, so a main-looper handler is
            // used instead.
            createAutoCloseHandler(
                tooltip,
                anchorView.handler ?: Handler(Looper.getMainLooper()),
                autoDismissTimeMs
            )
        }
        return tooltip
    }

    private fun createAutoCloseHandler(tooltip: Tooltip, handler: Handler, delayMs: Long) {
        // The posted runnable holds the tooltip only weakly, so the pending delay does not keep
        // the tooltip reachable.
        val weakRef = WeakReference(tooltip)
        val abortRunnable = Runnable {
            weakRef.get()?.dismiss()
        }
        handler.postDelayed(abortRunnable, delayMs)
        // Removing the runnable on dismiss stops it from running after the tooltip has already
        // been closed another way.
        tooltip.setOnDismissListener(object : OnDismissListener {
            override fun onDismiss() {
                handler.removeCallbacks(abortRunnable)
            }
        })
    }
}
