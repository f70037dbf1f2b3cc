/*
 * Draws a span's text twice at the same position: first stroked in the outline colour, then filled
 * in the paint's own colour, so the fill covers the inner half of the stroke. getSize widens the
 * reported width by one stroke width, and draw shifts the text right by half a stroke to match.
 * The setters change the colour and width used by later measure and draw passes.
 */
package com.vallenex.android.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/** Draws its text with an outline around the glyphs, so it reads on any picture behind it. */
public class OutlineSpan extends ReplacementSpan {
    private int outlineColor = 0xff000000;
    private float outlineStrokeWidth = 2f;

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setOutlineStrokeWidth(float outlineStrokeWidth) {
        this.outlineStrokeWidth = outlineStrokeWidth;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        // Half a stroke sticks out on each side of the glyphs, so one full stroke width is added.
        // For example, text 40.3 px wide with a width of 2 gives ceil(42.3) = 43.
        return (int) Math.ceil(paint.measureText(text, start, end) + outlineStrokeWidth);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        float strokeWidth = paint.getStrokeWidth();
        // Shifting by half a stroke keeps the left half of the outline inside the width that
        // getSize reserved.
        float left = x + outlineStrokeWidth / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outlineStrokeWidth);
        paint.setColor(outlineColor);
        canvas.drawText(text, start, end, left, y, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(text, start, end, left, y, paint);

        // Style and stroke width are put back here; the colour was already restored before the
        // fill pass. The paint is shared with the surrounding text, so leaving it stroked would
        // change later drawing.
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
    }
}
