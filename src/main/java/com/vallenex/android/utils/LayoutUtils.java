package com.vallenex.android.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.vallenex.android.constants.ItvScreenType;

/**
 * The screen that the app lays out on, set once by the activity, and the sizes of the text card
 * that stands in for content without a picture.
 */
public final class LayoutUtils {
    /** Poster scalings and the horizontal item style, as StripeStyle flags them. */
    private static final int HORIZONTAL = 1;
    private static final int SMALL = 1 << 5;
    private static final int LARGE = 1 << 7;

    private static DisplayMetrics metrics = new DisplayMetrics();
    private static String screenType = ItvScreenType.STATIONARY;

    private LayoutUtils() {
    }

    public static void initialize(Context context, DisplayMetrics displayMetrics, boolean landscape, String deviceScreenType) {
        metrics = displayMetrics;
        screenType = deviceScreenType != null ? deviceScreenType : ItvScreenType.STATIONARY;
        if (landscape && metrics.heightPixels > metrics.widthPixels) {
            DisplayMetrics turned = new DisplayMetrics();
            turned.setTo(metrics);
            turned.widthPixels = metrics.heightPixels;
            turned.heightPixels = metrics.widthPixels;
            metrics = turned;
        }
    }

    public static DisplayMetrics getMetrics() {
        return metrics;
    }

    public static int getScreenWidth() {
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        return metrics.heightPixels;
    }

    public static boolean isStb() {
        return ItvScreenType.STB.equals(screenType);
    }

    public static boolean isTablet() {
        return ItvScreenType.TABLET.equals(screenType);
    }

    public static boolean isPhone() {
        return ItvScreenType.PHONE.equals(screenType);
    }

    /** A rounded outline that posters clip to. */
    public static GradientDrawable createPosterOutline(float radius) {
        GradientDrawable outline = new GradientDrawable();
        outline.setShape(GradientDrawable.RECTANGLE);
        outline.setCornerRadius(radius);
        outline.setColor(0);
        return outline;
    }

    /** Title text size (sp) of the text card. */
    public static float getDefaultTvContentTitleTextSize(int posterScaling, Context context) {
        return 16 * scale(posterScaling);
    }

    /** Subtitle text size (sp) of the text card. */
    public static float getDefaultTvContentSubTitleTextSize(int posterScaling, Context context) {
        return 12 * scale(posterScaling);
    }

    /** Channel logo size (px) on the text card. */
    public static int getDefaultTvContentImageSize(int posterScaling, Context context) {
        return dp(48 * scale(posterScaling), context);
    }

    public static int getDefaultTvContentHorizontalPadding(int posterScaling, Context context) {
        return dp(12 * scale(posterScaling), context);
    }

    /** Horizontal cards are flatter, so they get less vertical padding. */
    public static int getDefaultTvContentVerticalPadding(int posterScaling, int itemStyle, Context context) {
        return dp(((itemStyle & HORIZONTAL) != 0 ? 6 : 12) * scale(posterScaling), context);
    }

    private static float scale(int posterScaling) {
        return (posterScaling & SMALL) != 0 ? 0.75f : (posterScaling & LARGE) != 0 ? 1.25f : 1f;
    }

    private static int dp(float value, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }
}
