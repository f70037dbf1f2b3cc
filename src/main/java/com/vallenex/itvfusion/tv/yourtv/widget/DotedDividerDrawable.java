/*
 * Draws a dotted line along the bottom edge of its bounds by filling a strip with a repeating
 * bitmap tile. The constructor builds the tile once, holding one dot and the gap after it, and
 * draw only repositions the shader for the current bounds.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.vallenex.itvfusion.tv.yourtv.R;

public class DotedDividerDrawable extends Drawable{
    
    private Paint paintTile;
    private Paint paintDot;
    private int dotDiameter;
    private Matrix matrix = new Matrix();


    public DotedDividerDrawable(Context context) {
        paintDot = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDot.setColor(ContextCompat.getColor(context, R.color.action_btn_background_not_selected));
        paintTile = new Paint(Paint.ANTI_ALIAS_FLAG);
        // One dip in pixels, kept at 1 or more so the dots never vanish at low density.
        dotDiameter = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
        Bitmap tile = loadBitmap();
        // REPEAT copies the tile along the line; CLAMP extends its edge rows vertically.
        paintTile.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
    }

    private Bitmap loadBitmap(){

        // Three diameters wide, so each dot is followed by a gap of two diameters; at diameter 2
        // the tile is 6 by 3 with the dot centered at (1, 1).
        Bitmap bitmap = Bitmap.createBitmap(3 * dotDiameter, dotDiameter + 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float half = dotDiameter / 2f;
        canvas.drawCircle(half, half, half, paintDot);
        return bitmap;

    }

    @Override
    public void draw(Canvas canvas) {

        Rect r = getBounds();
        // Offsets the dot pattern by bottom minus diameter. With bottom 40 and diameter 2 the shift is 38.
        matrix.setTranslate(0, r.bottom - dotDiameter);

        canvas.save();
        // Without the translation the tile stays anchored to the canvas origin, and the dot row
        // could miss the strip.
        paintTile.getShader().setLocalMatrix(matrix);
        canvas.drawRect(r.left, r.bottom - dotDiameter, r.right, r.bottom, paintTile);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
