package com.vallenex.itvfusion.tv.yourtv.ondemand;

import com.vallenex.android.backoffice.vod.VodFilterItem;

/** Told when a filter chip is clicked (id "-1": the chip that clears the filters). */
public interface OnFilterClickListener {
    void onFilterClicked(VodFilterItem item);
}
