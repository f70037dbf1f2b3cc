/*
 * Callback the onboarding overlay fires when its last step's button is clicked.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding

interface AiOnboardingCallbacks {
    fun onLaunchCompanionClick()
}
