/*
 * A list row whose stripe category carries the quota data, plus a flag saying whether QuotaView
 * may make the row focusable.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import androidx.core.util.Pair;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.remotescheduler.NdvrQuotaParent;
import com.vallenex.itvfusion.tv.yourtv.ondemand.StripeSourcedListRow;

public class QuotaRow extends StripeSourcedListRow {

    private boolean allowFocus;

    public QuotaRow(ObjectAdapter stripeAdapter, Stripe stripe) {
        super(stripeAdapter, stripe);
    }

    public QuotaRow(HeaderItem header, ObjectAdapter stripeAdapter, Stripe stripe) {
        super(header, stripeAdapter, stripe);
    }

    public Pair<Long, Long> getQuotaPair() {
        return getQuotaParent().getQuotaPair();
    }

    /**
     * Casts the stripe's category, so a stripe whose category is not an NdvrQuotaParent throws
     * ClassCastException here and in getQuotaPair.
     */
    public NdvrQuotaParent getQuotaParent() {
        return ((NdvrQuotaParent) getStripe().category);
    }

    /**
     * Read by QuotaRowPresenter at bind time; QuotaView uses it only when the layout lacks the
     * increase or continue button.
     */
    public void setAllowFocus(boolean allowFocus) {
        this.allowFocus = allowFocus;
    }

    public boolean isAllowFocus() {
        return allowFocus;
    }
}
