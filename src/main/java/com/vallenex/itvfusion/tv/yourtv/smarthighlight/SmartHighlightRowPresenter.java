package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import androidx.fragment.app.Fragment;

/** The row of a smart highlights screen, as its list rows are drawn (the header in the highlights' size). */
public class SmartHighlightRowPresenter extends SmartHighlightMainListRowPresenter {
    public SmartHighlightRowPresenter(Fragment fragment, int zoomFactor, boolean useFocusDimmer) {
        super(fragment, zoomFactor, useFocusDimmer);
    }
}
