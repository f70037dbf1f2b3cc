/*
 * Custom view drawing a square circular progress indicator: a thin full background ring with a
 * rounded arc over it that sweeps clockwise from twelve o'clock. The arc's share of the ring is
 * progress divided by max, and both values are clamped. setProgressAnimated drives the "progress"
 * property with an ObjectAnimator, so the arc moves smoothly between one-second updates.
 */
package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.vallenex.itvfusion.tv.yourtv.R;

public class CircularProgressView extends View {

	private Paint paintProgress;
	private Paint paintBg;
	private RectF rect;
	private float max;
	private float strokeWidthProgress = 6;
	private float strokeWidthBg = 1;
	private float progress = 0;

	public CircularProgressView(Context context) {
		super(context);
		init();
	}

	public CircularProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// The 3dp stroke replaces the field's initial value and is also the inset used in
		// onSizeChanged, so the thick arc is not clipped at the view's edges.
		strokeWidthProgress = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());
		strokeWidthBg = 1;
		paintProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintProgress.setStyle(Paint.Style.STROKE);
		paintProgress.setStrokeWidth(strokeWidthProgress);
		paintProgress.setStrokeCap(Paint.Cap.ROUND);
		paintProgress.setColor(ContextCompat.getColor(getContext(), R.color.gray_10));

		paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBg.setStyle(Paint.Style.STROKE);
		paintBg.setStrokeWidth(strokeWidthBg);
		paintBg.setColor(ContextCompat.getColor(getContext(), R.color.gray_50));

		rect = new RectF();
	}

	public void setMax(float max) {
		// A negative max becomes 0, which hides the arc in drawArc. Progress is reset because an
		// old value could be larger than the new max.
		this.max = Math.max(max, 0);
		setProgress(0);
	}

	public float getMax() {
		return max;
	}

	public void setProgress(float progress) {
		// Clamped to the range 0 to max. This setter also serves the ObjectAnimator's "progress"
		// property, so animated values are clamped in the same way.
		this.progress = Math.min(Math.max(progress, 0), max);
		invalidate();
	}

	public float getProgress() {
		return progress;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if(width > height) {
			width = height;
		}
		setMeasuredDimension(width, width);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		rect.set(0 + strokeWidthProgress, 0 + strokeWidthProgress, w - strokeWidthProgress, h - strokeWidthProgress);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawArc(canvas);
	}

	private void drawArc(Canvas canvas) {
		canvas.drawArc(rect, 0, 360, false, paintBg);

		if(max > 0) {
			// Worked example: with max 10 and progress 2.5 the sweep is 90 degrees, ending at
			// three o'clock. The max > 0 guard avoids dividing by zero.
			float angle = progress * 360 / max;
			canvas.drawArc(rect, -90, angle, false, paintProgress);
		}
	}

	public void setProgressAnimated(int newProgress) {
		// With a single target value the animator starts from the current value via getProgress,
		// so each call animates from wherever the arc is now. The one-second linear duration
		// matches a once-per-second countdown.
		ObjectAnimator progressViewAnimator = ObjectAnimator.ofFloat(this, "progress", newProgress);
		progressViewAnimator.setDuration(1000);
		progressViewAnimator.setInterpolator(new LinearInterpolator());
		progressViewAnimator.start();
	}
}
