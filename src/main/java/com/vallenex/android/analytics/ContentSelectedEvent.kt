/*
 * Bundles one content-selected analytics event: optional placement data, optional stripe and
 * parameter bundle, plus the required selected asset.
 */
package com.vallenex.android.analytics

import android.os.Bundle
import com.vallenex.android.backoffice.configurables.Stripe
import com.vallenex.android.interfaces.CommonInfo

data class ContentSelectedEvent(val data: ContentSelectedObject?, val stripe: Stripe?, val asset: CommonInfo, val stripeBundle: Bundle?)
