/*
 * Presents the advertising stripe row. It reuses the storefront stripe presenter with a fixed item
 * scale, a row height taken from resources and fixed constructor flags. It then overrides the
 * grid's vertical padding and the row's bottom and left margins. The same adjustment runs when the
 * row view is created, expanded or selected, because each runs after the superclass's handling.
 * Whatever padding the superclass applies at those moments is therefore replaced by the
 * advertising values.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.List;

public class AdvertisingListRowPresenter extends VodStorefrontFragment.StripeListRowPresenter {

    private final int advPaddingVertical;
    private final int advMarginBottom;
    private final int advMarginLeft;

    AdvertisingListRowPresenter(Context context, List<Stripe> stripes, PagerPromise<List<Stripe>> promise,
                                        RowsAdapterProvider adapterProvider) {
        super(StripeStyle.getItemScale(1),
                4,
                context.getResources().getDimensionPixelSize(R.dimen.advertising_row_height),
                stripes,
                promise,
                adapterProvider,
                false);

        Resources resources = context.getResources();
        advPaddingVertical = resources.getDimensionPixelSize(R.dimen.advertising_row_vertical_padding);
        // The bottom margin is forced to zero rather than read from resources.
        advMarginBottom = 0;
        advMarginLeft = resources.getDimensionPixelSize(R.dimen.advertising_row_left_margin);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        // The cast assumes the superclass builds a ListRowPresenter.ViewHolder.
        ListRowPresenter.ViewHolder listRowViewHolder = (ListRowPresenter.ViewHolder) super.createRowViewHolder(parent);
        setViewPadding(listRowViewHolder);
        // Padding is applied before wrapping. The wrapper reuses the same view and grid, so the
        // adjustments carry over.
        return new VodStorefrontFragment.StripeRowViewHolder(listRowViewHolder.view, listRowViewHolder.getGridView(), this);
    }

    private void setViewPadding(ListRowPresenter.ViewHolder listRowViewHolder) {
        HorizontalGridView gridView = listRowViewHolder.getGridView();
        gridView.setPadding(
                gridView.getPaddingLeft(),
                advPaddingVertical,
                gridView.getPaddingRight(),
                advPaddingVertical);

        ViewGroup.LayoutParams layoutParams = listRowViewHolder.view.getLayoutParams();
        // Margins change only when the row view already has MarginLayoutParams. Otherwise,
        // including when params are null, only the padding is applied.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.bottomMargin = advMarginBottom;
            marginLayoutParams.leftMargin = advMarginLeft;
            // A layout pass is requested so the changed margins are applied.
            gridView.requestLayout();
        }
    }

    @Override
    protected void onRowViewExpanded(RowPresenter.ViewHolder vh, boolean expanded) {
        super.onRowViewExpanded(vh, expanded);
        // This runs after the superclass's expand handling, so the advertising padding wins.
        setViewPadding((ListRowPresenter.ViewHolder) vh);
    }

    @Override
    protected void onRowViewSelected(RowPresenter.ViewHolder vh, boolean selected) {
        super.onRowViewSelected(vh, selected);
        // This runs after the superclass's selection handling, so the advertising padding wins.
        setViewPadding((ListRowPresenter.ViewHolder) vh);
    }
}
