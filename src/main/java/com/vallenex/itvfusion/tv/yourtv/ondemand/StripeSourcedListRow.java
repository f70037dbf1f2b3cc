/*
 * Wraps a leanback row so it keeps the Stripe it was built from; the two protected constructors
 * derive the row id from the stripe id, while the public one takes an explicit id.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.itvfusion.tv.yourtv.SourcedListRow;

public class StripeSourcedListRow extends SourcedListRow {
    private Stripe stripe;

    protected StripeSourcedListRow(ObjectAdapter adapter, Stripe stripe) {
        super(adapter);
        this.stripe = stripe;
        // Equal stripe ids give equal row ids; a null stripe or stripe id throws
        // NullPointerException here.
        setId(stripe.id.hashCode());
    }

    protected StripeSourcedListRow(HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
        super(header, adapter);
        this.stripe = stripe;
        setId(stripe.id.hashCode());
    }

    public StripeSourcedListRow(long id, HeaderItem header, ObjectAdapter adapter, Stripe stripe) {
        super(id, header, adapter);
        this.stripe = stripe;
    }

    public Stripe getStripe() {
        return stripe;
    }
}
