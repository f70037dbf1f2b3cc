/*
 * Reads the count and the visible index from the Pager on every measure and draw. present must be
 * called after the pager's data or position changes, since the count also sets the width.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vallenex.itvfusion.tv.yourtv.R;

/** A row of dots, one for each item of a pager, the visible item's dot highlighted. */
public class RecyclerDotsView extends View {

    /** The pages that the dots stand for. */
    public interface Pager {
        int getVisibleIndex();

        int getItemCount();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dotSize;
    private final int gap;
    private Pager pager;

    public RecyclerDotsView(Context context) {
        this(context, null);
    }

    public RecyclerDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = getResources().getDimensionPixelSize(R.dimen.spacing5);
        gap = getResources().getDimensionPixelSize(R.dimen.spacing5);
    }

    public void setPager(Pager pager) {
        this.pager = pager;
        present();
    }

    /** Draws the dots again from the pager's current count and index. */
    public void present() {
        requestLayout();
        invalidate();
    }

    private int count() {
        // No pager, or a negative count, gives zero dots and zero content width.
        return pager != null ? Math.max(0, pager.getItemCount()) : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = count();
        // Width is n dots and n-1 gaps: three dots of 10 px with 10 px gaps take 3*10 + 2*10 = 50
        // px before padding.
        int width = count > 0 ? count * dotSize + (count - 1) * gap : 0;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(dotSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        // Minus one without a pager; an index outside 0..count-1 leaves every dot unhighlighted.
        int visible = pager != null ? pager.getVisibleIndex() : -1;
        float radius = dotSize / 2f;
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(getContext().getColor(i == visible ? R.color.white_text : R.color.gray_50));
            // Dot i is centred at paddingLeft + i*(dotSize+gap) + radius; with the numbers above,
            // the third dot's centre is 2*20 + 5 = 45 px past the left padding.
            canvas.drawCircle(getPaddingLeft() + i * (dotSize + gap) + radius, cy, radius, paint);
        }
    }
}
