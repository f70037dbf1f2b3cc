/*
 * Grid presenter that, when given a positive custom zoom, sets a custom focus highlight with that
 * scale on each grid's item adapter after the default setup; otherwise it keeps the leanback
 * behavior.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import androidx.leanback.widget.FocusHighlightHelper;
import androidx.leanback.widget.VerticalGridPresenter;

public class CustomVerticalGridPresenter extends VerticalGridPresenter {

    private final float customZoom;

    public CustomVerticalGridPresenter(boolean useFocusDimmer, float customZoom) {
        // Passes focus zoom factor 0 and forwards the dimmer flag.
        this(customZoom, 0, useFocusDimmer);
    }

    public CustomVerticalGridPresenter(float customZoom, int focusZoomFactor, boolean useFocusDimmer) {
        super(focusZoomFactor, useFocusDimmer);

        this.customZoom = customZoom;

    }

    @Override
    protected void initializeGridViewHolder(VerticalGridPresenter.ViewHolder vh) {
        super.initializeGridViewHolder(vh);

        if (customZoom > 0f) {
            FocusHighlightHelper.setupBrowseItemFocusHighlightCustom(vh.getItemBridgeAdapter(), customZoom, isFocusDimmerUsed());
        }
    }
}
