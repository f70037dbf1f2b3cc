package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The arrow beside the seek bar that tells which way a thumbnail seek goes.
 */
public class ThumbSeekDirectionView extends TextView {

    public ThumbSeekDirectionView(Context context) {
        super(context);
        updateDirection(true);
    }

    public ThumbSeekDirectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateDirection(true);
    }

    public void updateDirection(boolean isForward) {
        setText(isForward ? "\u25B6" : "\u25C0");
    }
}
