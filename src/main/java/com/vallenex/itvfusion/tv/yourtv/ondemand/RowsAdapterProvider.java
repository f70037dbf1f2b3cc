package com.vallenex.itvfusion.tv.yourtv.ondemand;

import androidx.leanback.widget.ObjectAdapter;

/** Gives a storefront's rows (the adapter a row presenter's row sits in). */
public interface RowsAdapterProvider {
    ObjectAdapter getAdapter();
}
