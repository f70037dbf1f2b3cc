/*
 * Draws one string, normally an icon-font glyph, as a Drawable. On each draw the text is sized to
 * the bounds' height and centred both ways. The icon typeface is loaded once from assets and
 * shared by every instance and by isSupported. The colour comes from a ColorStateList:
 * onStateChange picks the colour for the view's state and keeps any alpha set through setAlpha.
 * The constructors that take colour resources build that state list.
 */
package com.vallenex.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * An icon drawn from the icon font: the text's glyph, centred and filling the bounds' height, in
 * a colour that follows the view's state.
 */
public class TextDrawable extends Drawable {
    private static final String ICO_FONT = "fonts/icofont.ttf";
    /**
     * Shared by all instances and read or written only inside the synchronized getIcoFont.
     */
    private static Typeface icoFont;

    private final String text;
    private final ColorStateList colors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    public TextDrawable(Context context, String text, ColorStateList colors) {
        this.text = text;
        this.colors = colors;
        paint.setTypeface(getIcoFont(context));
        paint.setTextAlign(Paint.Align.CENTER);
        // The default colour applies until the first state change picks another.
        paint.setColor(colors.getDefaultColor());
    }

    public TextDrawable(Context context, String text, int colorRes) {
        this(context, text, ColorStateList.valueOf(context.getColor(colorRes)));
    }

    /** Colour when focused or selected, else the normal one. */
    public TextDrawable(Context context, String text, int normalColorRes, int selectedColorRes) {
        // A ColorStateList uses the first state set that matches. The empty set matches any state,
        // so it must come last as the fallback.
        this(context, text, new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {android.R.attr.state_selected}, {}},
                new int[]{context.getColor(selectedColorRes), context.getColor(selectedColorRes), context.getColor(normalColorRes)}));
    }

    /** Colours when selected, when activated, and otherwise. */
    public TextDrawable(Context context, String text, int normalColorRes, int selectedColorRes, int activatedColorRes) {
        // When both selected and activated are set, selected wins because it is listed first.
        this(context, text, new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_activated}, {}},
                new int[]{context.getColor(selectedColorRes), context.getColor(activatedColorRes), context.getColor(normalColorRes)}));
    }

    public static synchronized Typeface getIcoFont(Context context) {
        if (icoFont == null) {
            icoFont = Typeface.createFromAsset(context.getAssets(), ICO_FONT);
        }
        return icoFont;
    }

    /** Whether the icon font has a glyph for the text. */
    public static boolean isSupported(Context context, String text) {
        Paint paint = new Paint();
        paint.setTypeface(getIcoFont(context));
        return paint.hasGlyph(text);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setTextSize(bounds.height());
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // getTextBounds measures relative to the baseline. Subtracting its centre puts the glyph's
        // visual centre, not its baseline, at the bounds' centre. For example, with a bounds
        // centre of 24 and a glyph spanning -30 to 0 (centre -15), the baseline is drawn at 39.
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), paint);
    }

    @Override
    public boolean isStateful() {
        return colors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int color = colors.getColorForState(state, colors.getDefaultColor());
        // Returning false tells the Drawable that nothing changed, so no redraw is needed.
        if (color == paint.getColor()) {
            return false;
        }
        // setColor also replaces the alpha with the colour's own, so the alpha from setAlpha is
        // saved and reapplied.
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The glyph covers only part of the bounds, so the drawable is always reported as
        // translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
