package com.vallenex.itvfusion.tv.yourtv.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView

import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.UIUtils

import java.net.URL

/**
 * A prompt chip of the AI companion: its name on a rounded background of the prompt's colour (full and edged in white
 * when focused, faded otherwise), with the prompt's icon before the name once it has loaded.
 */
class AIChip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    private var iconRequest = 0

    init {
        gravity = Gravity.CENTER_VERTICAL
        val padding = UIUtils.convertDpToPx(PADDING_DP, context)
        setPadding(padding * 2, padding, padding * 2, padding)
        compoundDrawablePadding = padding
        setTextColor(Color.WHITE)
        // the prompt's holder takes the focus: the chip shows it
        isDuplicateParentStateEnabled = true
    }

    /** Loads the icon at the url (an image the platform decodes) off the main thread and shows it before the text. */
    fun loadSvgImageAndShow(url: String?) {
        visibility = VISIBLE
        val request = ++iconRequest
        if (url.isNullOrEmpty()) {
            setCompoundDrawables(null, null, null, null)
            return
        }
        Thread {
            val icon = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                ItvLog.w(TAG, "icon $url: ${e.message}")
                null
            }
            post {
                if (request != iconRequest) return@post
                val drawable = icon?.let { BitmapDrawable(resources, it) }
                drawable?.setBounds(0, 0, lineHeight, lineHeight)
                setCompoundDrawables(drawable, null, null, null)
            }
        }.start()
    }

    companion object {
        private const val TAG = "AIChip"
        private const val PADDING_DP = 6
        private const val RADIUS_DP = 16
        private const val STROKE_DP = 2
        private const val UNFOCUSED_ALPHA = 0x66

        /** The chip's background in the colour: the colour (edged in white when focused) when focused or pressed, faded otherwise. */
        @JvmStatic
        fun getBgDrawable(context: Context, color: Int): Drawable {
            val radius = UIUtils.convertDpToPx(RADIUS_DP, context).toFloat()
            fun shape(fill: Int, stroke: Int = Color.TRANSPARENT) = GradientDrawable().apply {
                cornerRadius = radius
                setColor(fill)
                setStroke(UIUtils.convertDpToPx(STROKE_DP, context), stroke)
            }
            val faded = Color.argb(UNFOCUSED_ALPHA, Color.red(color), Color.green(color), Color.blue(color))
            return StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), shape(color, Color.WHITE))
                addState(intArrayOf(android.R.attr.state_pressed), shape(color))
                addState(intArrayOf(), shape(faded))
            }
        }
    }
}
