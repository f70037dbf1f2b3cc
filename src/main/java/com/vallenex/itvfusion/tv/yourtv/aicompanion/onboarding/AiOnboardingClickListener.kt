/*
 * Click hook that step rows use to report which step's button was pressed.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding

import android.view.View

interface AiOnboardingClickListener {
    fun onOnboardingStepViewClick(item: AiOnboardingStep, view: View)
}
