/*
 * Draws a row of rounded pill indicators, one per onboarding step, and colors the current step's
 * pill differently from the rest. Its measured size comes only from count and the fixed
 * dimensions. Each draw pass shifts the canvas right by one pill plus spacing for each indicator.
 */
package com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import com.vallenex.itvfusion.tv.yourtv.R

class AiOnboardingCurrentStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * These dimensions are converted from dp to pixels once, at construction, using the current
     * display metrics.
     */
    private var indicatorSpacing: Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        12.0f,
        resources.displayMetrics
    )
    private var indicatorWidth: Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        28.0f,
        resources.displayMetrics
    )

    private var indicatorHeight: Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        6.0f,
        resources.displayMetrics
    )

    /**
     * Changing the count changes the measured width, so it needs a new layout as well as a redraw.
     */
    var count: Int = 3
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Only a redraw is needed here, since the size does not depend on which step is current; an
     * index outside 0 until count highlights no pill.
     */
    var currentIndex: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var color: Int = ContextCompat.getColor(context, R.color.gray_70)
    private var colorCurrent: Int = ContextCompat.getColor(context, R.color.gray_10)
    private var calculatedHeight = 0f
    private var calculatedWidth = 0f

    fun calculateDimensions() {
        calculatedHeight = indicatorHeight
        // For the default count of 3 this gives 28*3 + 12*2 = 108 dp wide and 6 dp high; the
        // coerce keeps a count of 0 from producing negative spacing, so the width is zero.
        calculatedWidth = indicatorWidth * count + indicatorSpacing * (count - 1).coerceAtLeast(0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        calculateDimensions()
        // The size reported here does not depend on the incoming measure specs.
        setMeasuredDimension(calculatedWidth.toInt(), calculatedHeight.toInt())
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawIndicators(canvas)
    }

    private fun drawIndicators(canvas: Canvas) {
        canvas.save()
        canvas.translate(0f, 0f)
        for (i in 0 until count) {
            paint.color = if (i == currentIndex) colorCurrent else color
            // A corner radius of half the height fully rounds each pill's ends.
            canvas.drawRoundRect(
                0f,
                0f,
                indicatorWidth,
                indicatorHeight,
                indicatorHeight / 2,
                indicatorHeight / 2,
                paint
            )
            // Translations accumulate, so pill i starts at i*(width+spacing); the restore below
            // undoes them all.
            canvas.translate((indicatorWidth + indicatorSpacing), 0f)
        }
        canvas.restore()
    }
}
