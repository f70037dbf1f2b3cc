/*
 * Renders a list of analytics entries as text and toggles its own visibility; setData rebuilds the
 * whole text on each call.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vallenex.android.models.PlayerAnalyticsEntry;

import java.util.List;

/**
 * The player's analytics overlay (debug): one "label: value" line per entry the player reports.
 */
public class PlayerAnalyticsView extends TextView {

    public PlayerAnalyticsView(Context context) {
        super(context);
    }

    public PlayerAnalyticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(List<PlayerAnalyticsEntry> entries) {
        StringBuilder text = new StringBuilder();
        if (entries != null) {
            for (PlayerAnalyticsEntry entry : entries) {
                // Newlines go only between entries, so there is no trailing blank line; a null or
                // empty list clears the text.
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(entry.label).append(": ").append(entry.value);
            }
        }
        setText(text);
    }

    public void setShow(boolean show) {
        // Hiding uses GONE, so the overlay takes no space in the layout.
        setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
