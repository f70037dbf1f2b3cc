/*
 * Draws a span's text with a rounded rectangle stroked around it in the paint's current colour.
 * getSize reserves the text width plus the padding and the stroke on each side. draw builds the
 * border from the same numbers and from the line's top and bottom, then places the text inside the
 * padding. The stroke width and padding feed both methods, so changing them after measuring leaves
 * the border out of step with the reserved width.
 */
package com.vallenex.android.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/** Draws its text inside a rounded border in the text's colour, such as a price tag. */
public class RoundRectBorderSpan extends ReplacementSpan {
    private float outlineStrokeWidth = 2f;
    private float horizontalPadding;

    public void setOutlineStrokeWidth(float outlineStrokeWidth) {
        this.outlineStrokeWidth = outlineStrokeWidth;
    }

    public void setHorizontalPadding(float horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        // Padding and stroke are added on both sides. For example, text 50 px wide with padding 6
        // and stroke 2 gives 50 + 2 * (6 + 2) = 66.
        return (int) Math.ceil(paint.measureText(text, start, end) + 2 * (horizontalPadding + outlineStrokeWidth));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float width = paint.measureText(text, start, end) + 2 * horizontalPadding;
        float half = outlineStrokeWidth / 2;
        // The border is inset by half a stroke so the stroke's outer edge meets the span's edges.
        // With the numbers above, width is 62 and the border runs from x+1 to x+65, so the
        // stroke's outer edge ends at x+66.
        RectF border = new RectF(x + half, top + half, x + width + outlineStrokeWidth + half, bottom - half);
        // The corner radius is a quarter of the border's height, so rounding scales with the line
        // height.
        float radius = border.height() / 4;

        Paint.Style style = paint.getStyle();
        float strokeWidth = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outlineStrokeWidth);
        canvas.drawRoundRect(border, radius, radius, paint);
        // The style is restored before drawing the text, so the glyphs are drawn in the paint's
        // original style rather than stroked.
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);

        // The text starts after the stroke and the padding, at x + 2 + 6 in the example.
        canvas.drawText(text, start, end, x + outlineStrokeWidth + horizontalPadding, y, paint);
    }
}
