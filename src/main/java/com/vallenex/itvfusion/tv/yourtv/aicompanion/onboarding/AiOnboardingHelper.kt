/*
 * Manages an onboarding overlay placed in the top fragment container. It decides whether
 * onboarding is due, adds the view, routes the view's launch callback and filters key events while
 * the overlay is up. The aiOnboardingView field is the only state: it is non-null exactly while
 * the overlay is attached, so show and remove pair through it.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding

import android.view.KeyEvent
import android.widget.FrameLayout

import com.vallenex.android.ItvSession
import com.vallenex.android.utils.SharedUtils
import com.vallenex.itvfusion.tv.yourtv.SingleActivity

class AiOnboardingHelper(
    val singleActivity: SingleActivity,
    val session: ItvSession,
    val topFragmentContainer: FrameLayout
) {
    private var aiOnboardingView: AiOnboardingView? = null

    private val aiOnboardingCallbacks: AiOnboardingCallbacks =
        object : AiOnboardingCallbacks {
            override fun onLaunchCompanionClick() {
                // Does nothing when the session has no onboarding manager; otherwise it marks
                // onboarding as shown, removes the overlay, then brings playback to the front.
                session.aiOnboardingManager?.let {
                    it.setOnboardingShown()
                    removeAiOnboardingView()
                    singleActivity.bringPlaybackToFront()
                    singleActivity.playbackFragment.tryShowTrickplayForAiOnboarding()
                }
            }
        }

    fun showAiOnboarding() {
        // Repeat calls while the overlay exists add nothing.
        if (aiOnboardingView == null) {
            aiOnboardingView =
                AiOnboardingView(singleActivity).apply {
                    setCallbacks(aiOnboardingCallbacks)
                }

            topFragmentContainer.addView(
                aiOnboardingView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            topFragmentContainer.requestFocus()
        }
    }

    fun removeAiOnboardingView() {
        aiOnboardingView?.let {
            topFragmentContainer.removeView(it)
            aiOnboardingView = null
        }
    }

    fun isShowingAiOnboarding(): Boolean {
        return aiOnboardingView != null
    }

    fun aiOnboardingAllowKeyEvent(event: KeyEvent): Boolean {
        // With no overlay every key passes; while it is up, only center, left, right and back are
        // allowed through.
        return !isShowingAiOnboarding() ||
            (
                event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                    event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    event.keyCode == KeyEvent.KEYCODE_BACK
            )
    }

    fun shouldShowAiOnboarding(): Boolean {
        // A missing manager gives false, as does having no internet connection.
        return session.aiOnboardingManager?.shouldShowOnboarding() == true &&
            SharedUtils.isConnectedToInternet(singleActivity)
    }
}
