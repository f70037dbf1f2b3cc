package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The fast forward / rewind speed under the seek bar, such as "x4" with the arrows of its
 * direction. An empty label hides it.
 */
public class SeekSpeedIndicatorView extends TextView {

    public SeekSpeedIndicatorView(Context context) {
        super(context);
    }

    public SeekSpeedIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(String label, boolean isFastForward) {
        if (TextUtils.isEmpty(label)) {
            setText(null);
            setVisibility(View.INVISIBLE);
            return;
        }
        setText(isFastForward ? label + " \u25B6\u25B6" : "\u25C0\u25C0 " + label);
        setVisibility(View.VISIBLE);
    }
}
