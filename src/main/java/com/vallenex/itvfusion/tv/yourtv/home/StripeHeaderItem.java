/*
 * Header item for a backoffice Stripe, using the stripe's id and showing its title only when the
 * stripe allows it.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import androidx.leanback.widget.HeaderItem;

import com.vallenex.android.backoffice.configurables.Stripe;

public class StripeHeaderItem extends HeaderItem {

	private final Stripe stripe;

	public StripeHeaderItem(Stripe stripe) {
		super(stripe.id);
		this.stripe = stripe;
	}

	@Override
	public String getName() {
		if(stripe.isTitleShown()) {
			return stripe.getTitle();
		} else {
			return "";
		}
	}

}
