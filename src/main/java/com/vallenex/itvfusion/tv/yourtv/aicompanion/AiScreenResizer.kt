/*
 * Moves a video view between full size and a smaller box, pinned a margin from its left edge,
 * using the view's property animator. The box size and margin come from dimension resources. Each
 * public method passes fixed or computed scale, X translation and Z values to resize. resize
 * returns the animator so callers can chain on it.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion

import android.view.View
import android.view.ViewPropertyAnimator
import com.vallenex.android.utils.ItvLog
import com.vallenex.itvfusion.tv.yourtv.R

class AiScreenResizer(private val videoView: View) {
    private var width: Int = videoView.resources.getDimensionPixelSize(R.dimen.ai_companion_playback_width)
    private var height: Int = videoView.resources.getDimensionPixelSize(R.dimen.ai_companion_playback_height)
    private var margin: Int = videoView.resources.getDimensionPixelSize(R.dimen.spacing9)

    fun expand(): ViewPropertyAnimator {
        ItvLog.i("AiScreenResizer", "expand()")
        return resize(
            1f,
            1f,
            0f,
            0,
            ANIMATION_DURATION.toLong()
        )
    }

    fun expandWithoutAnimation(): ViewPropertyAnimator {
        ItvLog.i("AiScreenResizer", "expand()")
        return resize(
            1f,
            1f,
            0f,
            0,
            0
        )
    }

    fun shrink(): ViewPropertyAnimator {
        ItvLog.i("AiScreenResizer", "shrink()")
        // Needs a laid-out view. With the default centre pivot, a 1920-wide view, width 960 and
        // margin 48 give scaleX 0.5 and translation -432, putting the left edge at 48. Z is raised
        // to 1.
        return resize(
            width.toFloat()/ videoView.width,
            height.toFloat()/ videoView.height,
            -(videoView.width/2f - width/2 - margin),
            1,
            ANIMATION_DURATION.toLong()
        )
    }

    private fun resize(
        widthScale: Float,
        heightScale: Float,
        translation: Float,
        translationZ: Int,
        animationDuration: Long
    ): ViewPropertyAnimator {
        ItvLog.i("AiScreenResizer", "resize()")
        val animator = videoView.animate()
            .translationX(translation)
            .translationY(0f)
            .translationZ(translationZ.toFloat())
            .scaleX(widthScale)
            .scaleY(heightScale)
        if (animationDuration >= 0) {
            animator.duration = animationDuration
        }
        return animator
    }

    companion object {
        private const val ANIMATION_DURATION = 150
    }
}
