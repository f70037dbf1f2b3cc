/*
 * Draws a column of five stacked down-pointing chevrons over a radial shadow and animates them as
 * a cascading fade. onMeasure sizes the arrows from the available width and pads every side with
 * room for the shadow. onDraw reads the per-arrow alphas that the animator's listener writes
 * through applyArrowAlphas. Becoming visible starts the looping animation and any other visibility
 * ends it, while detaching drops the animator so the next start rebuilds it.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DownIndicatorView extends View {

    private final int ARROWS_COUNT = 5;
    /**
     * Alpha of each arrow, top first, from 0 to 255; written by applyArrowAlphas and read by
     * onDraw and getMaxAlpha.
     */
    private final int[] arrowsAlpha = new int[ARROWS_COUNT];

    private float arrowSpacing;

    private int contentWidth;
    private int contentHeight;
    private int extraShadowSizeHorizontal;
    private int extraShadowSizeVertical;

    private float arrowWidth;
    private float arrowHeight;

    private Paint shadowPaint;
    private Paint paint;
    private Path arrowPath = new Path();

    private final int PREFERRED_WIDTH_DP = 21;

    private ValueAnimator valueAnimator;

    public DownIndicatorView(Context context) {
        super(context);
        init();
    }

    public DownIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DownIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPath.setFillType(Path.FillType.EVEN_ODD);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Height ignores the height spec and follows from the width. Example: width 100 gives
        // arrows 60 high with spacing 12, height 5 × 48 + 12 = 252 and shadow padding 188 per
        // side, measuring 476 by 628.
        int width = chooseDimension(widthMode ,widthSize);
        arrowWidth = width;
        arrowHeight = arrowWidth * 0.6f;
        arrowSpacing = arrowHeight * 0.2f;

        int height = 0;

        for (int i = 0; i < ARROWS_COUNT; i++) {
            // The compound assignment casts back to int on each pass, so fractional steps are
            // truncated as they add up.
            height += arrowHeight - arrowSpacing;
        }

        height += arrowSpacing;

        contentWidth = width;
        contentHeight = height;

        extraShadowSizeHorizontal = extraShadowSizeVertical = (int)(width * 1.88f);

        setMeasuredDimension(width + extraShadowSizeHorizontal * 2, height + extraShadowSizeVertical * 2);
    }

    public int getExtraShadowSizeVerticalPx() {
        return extraShadowSizeVertical;
    }

    private int chooseDimension(int mode, int size) {
        // Any bounded width is used in full; only an unspecified spec falls back to 21 dip.
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PREFERRED_WIDTH_DP, getResources().getDisplayMetrics());
        }
    }

    private int getMaxAlpha() {
        int maxAlpha = 0;
        for (int i = 0; i < ARROWS_COUNT; i++) {
            if (arrowsAlpha[i] > maxAlpha) {
                maxAlpha = arrowsAlpha[i];
            }
        }

        // The shadow is all or nothing: fully shown while any arrow is at 55 or above, hidden
        // otherwise.
        return maxAlpha >= 55 ? 255 : 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Centered on the whole view, shadow padding included, fading to a zero-alpha color at
        // radius w / 1.9.
        shadowPaint.setShader(new RadialGradient(w / 2f, h / 2f, w / 1.9f, Color.parseColor("#58000000"), 0x000000, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        shadowPaint.setAlpha(getMaxAlpha());
        canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);

        canvas.save();
        // Moves past the shadow padding; each arrow then steps down by height minus spacing, so
        // neighbors overlap by the spacing.
        canvas.translate(extraShadowSizeHorizontal, extraShadowSizeVertical);

        float placeY = 0;
        for (int i = 0; i < ARROWS_COUNT; i++) {

            canvas.save();
            canvas.translate(0, placeY);

            drawDownArrow(canvas, arrowWidth, arrowHeight, arrowsAlpha[i]);
            canvas.restore();

            placeY += arrowHeight - arrowSpacing;
        }

        canvas.restore();
    }

    private void drawDownArrow(Canvas canvas, float width, float height, int alpha) {

        paint.setAlpha(alpha);

        // Traces a chevron whose thickness is arrowMiddleHeight. Example: height 60 gives points
        // (0,0), (0,27), (w/2,60), (w,27), (w,0), (w/2,33).
        float arrowMiddleHeight = height * 0.45f;

        arrowPath.reset();
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(0, arrowMiddleHeight);
        arrowPath.lineTo(width / 2, height);
        arrowPath.lineTo(width, arrowMiddleHeight);
        arrowPath.lineTo(width, 0);
        arrowPath.lineTo(width / 2, height - arrowMiddleHeight);
        arrowPath.close();

        canvas.drawPath(arrowPath, paint);
    }

    private void startAnimating() {

        // Built once and reused; it runs from 0 to 100 over 1500 ms and repeats until ended.
        if (valueAnimator == null) {
            valueAnimator = ValueAnimator.ofInt(0, 100);
            valueAnimator.setDuration(1500);
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    int newValue = (int) animation.getAnimatedValue();
                    applyArrowAlphas(newValue);


                }
            });
        }

        valueAnimator.start();
    }

    private void stopAnimation() {
        if (valueAnimator != null) {
            // end jumps to the final value 100, where applyArrowAlphas sets every arrow to 0, so
            // the arrows stay hidden while stopped.
            valueAnimator.end();

        }
    }

    private void applyArrowAlphas(int animationValue) {
        for (int i = 0; i < ARROWS_COUNT; i++) {
            // Each arrow fades from 255 to 0 over 40 units, starting 12 units after the one above.
            // Example: at value 50, arrow 0 is past its window and gets 0, arrow 1 gets 0.95 and
            // alpha 12, and arrow 2 gets 0.65 and alpha 89.
            float value = (float) (animationValue - i * 12) / 40;

            if (value < 0 || value > 1) {
                arrowsAlpha[i] = 0;
            } else {
                arrowsAlpha[i] = (int) (255f - value * 255f);
            }
        }
        invalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == VISIBLE) {
            startAnimating();
        } else {
            stopAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        stopAnimation();
        if (valueAnimator != null) {
            // With the listener removed and the field cleared, startAnimating builds a fresh
            // animator on the next visible change.
            valueAnimator.removeAllUpdateListeners();
            valueAnimator = null;
        }

        super.onDetachedFromWindow();

    }
}
