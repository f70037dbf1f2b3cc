package com.vallenex.itvfusion.tv.yourtv;

import androidx.leanback.widget.HeaderItem;

/** The navigation row that brings the playback to full screen; clickable only while something plays. */
public class GoFullscreenRow extends ClickableRow {
    public GoFullscreenRow(HeaderItem headerItem) {
        super(headerItem);
    }
}
