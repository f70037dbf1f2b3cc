package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.List;

/**
 * The row of a superhero stripe: large cards, and the hover card (SuperheroHoverPresenter) of the row's stripe
 * beside the selected one. The stripes, their pager and the rows' provider may be null (a row shown alone).
 */
public class SuperheroListRowPresenter extends VodStorefrontFragment.StripeListRowPresenter {
    public SuperheroListRowPresenter(Context context, List<Stripe> stripes, PagerPromise<List<Stripe>> promise,
                                     RowsAdapterProvider adapterProvider) {
        super(0f, FocusHighlight.ZOOM_FACTOR_MEDIUM,
                context.getResources().getDimensionPixelSize(R.dimen.superhero_image_card_height),
                stripes, promise, adapterProvider, false);
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        showStripe(item);
        super.onBindRowViewHolder(holder, item);
    }

    @Override
    protected void onRowViewSelected(RowPresenter.ViewHolder holder, boolean selected) {
        if (selected) {
            showStripe(holder.getRow());
        }
        super.onRowViewSelected(holder, selected);
    }

    /** The hover card shows the stripe of the row. */
    private void showStripe(Object row) {
        if (row instanceof StripeSourcedListRow && getHoverCardPresenterSelector() instanceof SuperheroHoverPresenter) {
            ((SuperheroHoverPresenter) getHoverCardPresenterSelector()).setStripe(((StripeSourcedListRow) row).getStripe());
        }
    }
}
