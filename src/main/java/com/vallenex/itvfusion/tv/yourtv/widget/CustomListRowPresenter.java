/*
 * Sets up leanback list rows whose row height, focus zoom and vertical padding come from the
 * constructor arguments. The shorter constructors chain down to the four-argument one, filling in
 * a zoom factor of 2, a row height from a dimension resource and a custom zoom of 0. A positive
 * custom zoom sets a custom focus highlight on each row's bridge adapter. When the mini flag is
 * set, the grid padding is recomputed from the zoom so a selected row has room for its enlarged
 * cards. A static helper sets item spacing on a list row holder.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.util.TypedValue;

import androidx.leanback.widget.FocusHighlightHelper;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.itvfusion.tv.yourtv.R;

public class CustomListRowPresenter extends ListRowPresenter {

    @SuppressWarnings("unused")
    private static final String TAG = CustomListRowPresenter.class.getSimpleName();

    private final int rowCardHeight;
    /**
     * Explicit scale for focused cards; 0 or less means the integer focus zoom factor is used
     * instead.
     */
    private final float customZoom;
    private final int focusZoomFactor;

    /**
     * Taken from the mini flag; switches setVerticalPadding from the leanback default to the
     * zoom-based calculation.
     */
    private final boolean useCustomPadding;

    public CustomListRowPresenter(Context context, boolean tvMini) {
        this(context, 2, tvMini);
    }

    public CustomListRowPresenter(Context context, int focusZoomFactor, boolean tvMini) {
        this(focusZoomFactor, context.getResources().getDimensionPixelSize(R.dimen.selected_card_vertical_medium_height), tvMini);
    }

    public CustomListRowPresenter(int focusZoomFactor, int rowCardHeight, boolean tvMini) {
        this(0f, focusZoomFactor, rowCardHeight, tvMini);
    }

    public CustomListRowPresenter(float customZoom, int focusZoomFactor, final int rowCardHeight, boolean tvMini) {
	    // The focus dimmer is turned off here, and isFocusDimmerUsed later passes that setting to
	    // the custom highlight.
	    super(focusZoomFactor, false);

	    setShadowEnabled(false);
	    setSelectEffectEnabled(true);
        setRowHeight(rowCardHeight);

	    this.customZoom = customZoom;
        this.rowCardHeight = rowCardHeight;
        this.focusZoomFactor = focusZoomFactor;

        this.useCustomPadding = tvMini;
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder vh) {
        super.initializeRowViewHolder(vh);

        if (customZoom > 0f) {
            FocusHighlightHelper.setupBrowseItemFocusHighlightCustom(((ListRowPresenter.ViewHolder) vh).getBridgeAdapter(), customZoom, isFocusDimmerUsed());
        }
    }

    @Override
    protected void setVerticalPadding(ListRowPresenter.ViewHolder holder) {

        if (useCustomPadding) {

            Context context = holder.view.getContext();
            float customZoom = this.customZoom;

            // With no custom zoom, the scale is read from the leanback fraction for the focus
            // factor; an unmatched factor falls to default 1, which makes scaleDiff 0 and leaves
            // only the bottom padding.
            if (!(customZoom > 0f)) {
                switch(focusZoomFactor) {

                    case FocusHighlightHelper.ZOOM_FACTOR_SMALL:
                        customZoom = context.getResources().getFraction(R.fraction.lb_focus_zoom_factor_small, 1, 1);
                        break;
                    default:
                        customZoom = 1f;
                        break;
                    case FocusHighlightHelper.ZOOM_FACTOR_MEDIUM:
                        customZoom = context.getResources().getFraction(R.fraction.lb_focus_zoom_factor_medium, 1, 1);
                        break;
                    case FocusHighlightHelper.ZOOM_FACTOR_LARGE:
                        customZoom = context.getResources().getFraction(R.fraction.lb_focus_zoom_factor_large, 1, 1);
                        break;
                    case FocusHighlightHelper.ZOOM_FACTOR_XSMALL:
                        customZoom = context.getResources().getFraction(R.fraction.lb_focus_zoom_factor_xsmall, 1, 1);
                        break;

                }
            }

            int padding = context.getResources().getDimensionPixelSize(R.dimen.stripe_padding_bottom);
            // Height a zoomed card gains, split 53% above and 47% below when selected. Example:
            // height 200 and zoom 1.2 give about 40, so the top padding is 21 and, with padding
            // 10, the bottom is 28.
            float scaleDiff = rowCardHeight * customZoom - rowCardHeight;
            float factor = 0.47f;

            holder.getGridView().setPadding(holder.getPaddingLeft(), holder.isSelected() ? (int)(scaleDiff * 0.53f) : 0,
                    holder.getPaddingRight(), holder.isSelected() ? (int)(scaleDiff * factor + padding) : padding);

        } else {
            super.setVerticalPadding(holder);
        }
    }

    /**
     * Converts the dip spacing from StripeStyle to pixels with the view's display metrics; holders
     * of other types are left unchanged.
     */
    public static void setStripeItemSpacing(RowPresenter.ViewHolder viewHolder) {

	    if (viewHolder instanceof ListRowPresenter.ViewHolder) {

            ListRowPresenter.ViewHolder listRowViewHolder = (ListRowPresenter.ViewHolder) viewHolder;
            int viewSpacingInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, StripeStyle.getHorizontalItemSpacing(), viewHolder.view.getContext().getResources().getDisplayMetrics());

            listRowViewHolder.getGridView().setHorizontalSpacing(viewSpacingInPx);
        }
    }

}
