/*
 * A ConstraintLayout that can be flagged inactive, which adds a custom drawable state so
 * backgrounds can style the inactive look. While the flag is set, callOnClick and performClick
 * return false without running the click.
 */
package com.vallenex.itvfusion.tv.yourtv.widget

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import com.vallenex.android.utils.UIUtils
import com.vallenex.itvfusion.tv.yourtv.R

class PromptHolderConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    companion object {
        val STATE_INACTIVE = intArrayOf(R.attr.state_inactive)
    }

    private var stateInactive: Boolean = false

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        return if (stateInactive) {
            // Requesting one extra slot gives mergeDrawableStates room to append STATE_INACTIVE;
            // without it the array could be too short for the extra state.
            val drawableState = super.onCreateDrawableState(extraSpace + 1)
            mergeDrawableStates(drawableState, STATE_INACTIVE)
            drawableState
        } else {
            super.onCreateDrawableState(extraSpace)
        }
    }

    var isInactive: Boolean
        get() = stateInactive
        set(inactive) {
            // Only a real change refreshes the drawable state, which runs onCreateDrawableState
            // again with the new flag, and then passes the flag to UIUtils.
            if (stateInactive != inactive) {
                stateInactive = inactive
                refreshDrawableState()
                UIUtils.setInactive(this, inactive)
            }
        }

    override fun callOnClick(): Boolean {
        return if (isInactive) {
            false
        } else super.callOnClick()
    }

    override fun performClick(): Boolean {
        return if (isInactive) {
            false
        } else super.performClick()
    }
}
