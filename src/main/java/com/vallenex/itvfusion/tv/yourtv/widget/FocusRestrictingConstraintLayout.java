package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/** A ConstraintLayout that keeps the focus among its own children: a move out of it stays put. */
public class FocusRestrictingConstraintLayout extends ConstraintLayout {

    public FocusRestrictingConstraintLayout(Context context) {
        super(context);
    }

    public FocusRestrictingConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
        return next != null ? next : focused;
    }
}
