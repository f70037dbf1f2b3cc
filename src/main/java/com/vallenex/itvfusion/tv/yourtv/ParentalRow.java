package com.vallenex.itvfusion.tv.yourtv;

import androidx.leanback.widget.HeaderItem;

/** The navigation row that locks or unlocks parental control. */
public class ParentalRow extends ClickableRow {
    public ParentalRow(HeaderItem headerItem) {
        super(headerItem);
    }
}
