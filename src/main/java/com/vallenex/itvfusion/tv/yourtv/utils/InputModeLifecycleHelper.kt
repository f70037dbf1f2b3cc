/*
 * Observes a lifecycle so that a window's soft input mode switches to the chosen Mode on each
 * start and returns to its earlier value on destroy. The mode found at the first start is saved
 * only once, and later starts just reapply the chosen mode. After destroy the window reference is
 * dropped, so any later events do nothing.
 */
package com.vallenex.itvfusion.tv.yourtv.utils

import android.view.Window
import android.view.WindowManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event.ON_DESTROY
import androidx.lifecycle.Lifecycle.Event.ON_START
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

class InputModeLifecycleHelper @JvmOverloads constructor(private var window: Window?, private val mode: Mode = Mode.ADJUST_NOTHING) : LifecycleObserver,
    LifecycleEventObserver {

    private var originalMode: Int = 0
    private var originalModeSaved = false

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == ON_START) {
            setNewSoftInputMode()
        } else if (event == ON_DESTROY) {
            restoreOriginalSoftInputMode()
        }
    }

    
    /**
     * The mode in place before the first start is saved before it is replaced, so ON_DESTROY can put it back.
     */
    private fun setNewSoftInputMode() {
        window?.apply {
            if (!originalModeSaved) {
                originalMode = getSoftInputMode()
                originalModeSaved = true
            }
            val newMode = when(mode) {
                Mode.ADJUST_RESIZE ->  WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                Mode.ADJUST_PAN -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                Mode.ADJUST_NOTHING -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            }
            setSoftInputMode(newMode)
        }
    }

    private fun restoreOriginalSoftInputMode()  {
        // A saved value of 0 counts as nothing to restore, which also covers a destroy that comes
        // with no earlier start.
        if (originalMode != 0) {
            window?.setSoftInputMode(originalMode)
        }
        window = null
    }

   enum class Mode {
        ADJUST_RESIZE,
        ADJUST_PAN,
        ADJUST_NOTHING,
    }
}
