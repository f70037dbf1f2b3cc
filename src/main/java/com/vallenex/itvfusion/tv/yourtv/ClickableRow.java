package com.vallenex.itvfusion.tv.yourtv;

import android.view.View;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Row;

/** A navigation row that acts when its header is clicked; without a listener it is shown disabled. */
public class ClickableRow extends Row {
    private View.OnClickListener clickListener;

    public ClickableRow(HeaderItem headerItem) {
        super(headerItem);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public View.OnClickListener getOnClickListener() {
        return clickListener;
    }
}
