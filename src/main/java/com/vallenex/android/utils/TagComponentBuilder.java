/*
 * Turns a TextView into a small rounded tag: each public method picks the text, a colour and
 * filled or outlined, and build applies background, padding, colours, caps and text.
 */
package com.vallenex.android.utils;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.vallenex.android.R;

/** Styles a TextView as one of the small tags of the cards and info views. */
public final class TagComponentBuilder {
    private static final int SERIES_COLOR = 0xff3d5afe;
    private static final int LIVE_COLOR = 0xffe53935;

    private TagComponentBuilder() {
    }

    public static void buildTagSeries(TextView view) {
        build(view, view.getContext().getString(R.string.tag_series), SERIES_COLOR, true);
    }

    public static void buildTagLive(TextView view) {
        build(view, view.getContext().getString(R.string.tag_live), LIVE_COLOR, true);
    }

    public static void buildTagParentalRating(TextView view, String rating) {
        build(view, rating, Color.WHITE, false);
    }

    /** The HD, CC and 4K tags: the label in an outline. */
    public static void buildTagHDCC4K(TextView view, String label) {
        build(view, label, Color.WHITE, false);
    }

    /**
     * Sizes are dp scaled by density; at density 2 the corners are 6 px and the padding 8 px
     * across and 2 px down.
     */
    private static void build(TextView view, String text, int color, boolean filled) {
        float density = view.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(3 * density);
        if (filled) {
            background.setColor(color);
        } else {
            // The outline is at least 1 px, since rounding a density below 0.5 would give 0.
            background.setStroke(Math.max(1, Math.round(density)), color);
        }
        int h = Math.round(4 * density);
        int v = Math.round(1 * density);
        view.setBackground(background);
        view.setPadding(h, v, h, v);
        // Filled tags get white text on the colour; outlined ones take the outline's colour.
        view.setTextColor(filled ? Color.WHITE : color);
        view.setAllCaps(true);
        view.setText(text);
    }
}
