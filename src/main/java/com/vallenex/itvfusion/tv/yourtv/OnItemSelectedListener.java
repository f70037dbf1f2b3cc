package com.vallenex.itvfusion.tv.yourtv;

/** Told when an item of a row is selected. */
public interface OnItemSelectedListener {
    void onItemSelected();
}
