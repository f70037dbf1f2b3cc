/*
 * Uses the custom headers layout instead of the default one for the leanback headers column.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import androidx.leanback.app.HeadersSupportFragment;

import com.vallenex.itvfusion.tv.yourtv.R;

public class CustomHeaderFragment extends HeadersSupportFragment {
    @Override
    protected int getLayoutResourceId() {
        return R.layout.custom_headers_fragment;
    }
}
