// Stand-in (merged into leanback 1.0.0's SeekBar by stubs/leanback/LeanbackPatch.java): the members of the patched
// leanback that the app calls on the playback seek bar (player/VideoPlayerGlue, widget/FullscreenInfoView).
package androidx.leanback.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

abstract class SeekBarPatch extends SeekBar {
    private boolean mColorsSet;
    private int mFocusedProgressColor;
    private int mUnfocusedProgressColor;
    private Paint mDividerPaint;
    private int mPadin;
    private int mPadout;
    private boolean mNoKnob;

    SeekBarPatch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Bar colours; the progress takes progressNoFocus while the bar is not focused, dividers mark the pads. */
    public void setColors(int background, int progress, int progressNoFocus, int secondaryProgress, int divider) {
        mColorsSet = true;
        mFocusedProgressColor = progress;
        mUnfocusedProgressColor = progressNoFocus;
        mBackgroundPaint.setColor(background);
        mSecondProgressPaint.setColor(secondaryProgress);
        mProgressPaint.setColor(isFocused() ? progress : progressNoFocus);
        if (mDividerPaint == null) {
            mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        mDividerPaint.setColor(divider);
        invalidate();
    }

    /**
     * Pad-in and pad-out: the parts before the start and after the end of the content, in the bar's own units (as
     * max). A divider is drawn where each non-empty pad meets the content.
     */
    public void setPadinPadout(int padin, int padout) {
        mPadin = padin;
        mPadout = padout;
        invalidate();
    }

    /** The bar is drawn without its knob. */
    public void turnOffDrawKnob() {
        mNoKnob = true;
        invalidate();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (mColorsSet) {
            mProgressPaint.setColor(gainFocus ? mFocusedProgressColor : mUnfocusedProgressColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mNoKnob) {
            mKnobPaint.setColor(Color.TRANSPARENT);
        }
        super.onDraw(canvas);
        if (mDividerPaint == null || getMax() <= 0) {
            return;
        }
        if (mPadin > 0) {
            drawDivider(canvas, mPadin);
        }
        if (mPadout > 0) {
            drawDivider(canvas, getMax() - mPadout);
        }
    }

    private void drawDivider(Canvas canvas, long position) {
        float x = mBackgroundRect.left + (float) ((double) position / getMax() * mBackgroundRect.width());
        float half = Math.max(1f, mBackgroundRect.height() / 2f);
        canvas.drawRect(x - half / 2f, mBackgroundRect.top - half, x + half / 2f, mBackgroundRect.bottom + half,
                mDividerPaint);
    }
}
