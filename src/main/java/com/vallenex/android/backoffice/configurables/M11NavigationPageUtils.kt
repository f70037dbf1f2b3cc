package com.vallenex.android.backoffice.configurables

import com.vallenex.android.ItvSession
import com.vallenex.android.PurchasePageItem
import com.vallenex.android.getList
import com.vallenex.android.getM11Object
import com.vallenex.android.getString
import com.vallenex.android.has
import com.vallenex.android.optM11Object
import com.vallenex.android.toJson
import org.json.JSONException

object M11NavigationPageUtils {
    @Throws(JSONException::class)
    suspend fun parse(obj: M11JsonObject, session: ItvSession): NavigationPage {
        val id = getString(obj, "id")
        val slots = getList(obj, "slots")
        val stripes: MutableList<Stripe> = ArrayList()
        val n = slots.size
        for (i in 0 until n) {
            val stripeObj = getM11Object(slots, i)
            val stripe = M11StripeUtils.parseM11Stripe(stripeObj, session)
            if (stripe != null) {
                stripes.addAll(Stripe.expandDynamic(stripe))
            }
        }
        val localizedStrings = ConfigurationManager.getM11StringsForLocales(optM11Object(obj, "name"))
        var purchasePageItem: PurchasePageItem?
        val zeroCategorySlot =
            if (stripes.size >= 1) stripes[0].contentType else null
        // The content type comes from the first expanded stripe, but the purchase item is always
        // parsed from the raw JSON of slot 0.
        if (zeroCategorySlot === Stripe.ContentType.SUBSCRIPTION) {
            // If it's a subscription page, the page itself is the purchase item.
            purchasePageItem = PurchasePageItem.parseM11(
                getM11Object(slots, 0).toJson(),
                localizedStrings
            )
        } else {
            purchasePageItem = null

            // If the page has a buy button, build the item from slot 0 instead.
            if (slots.size >= 1) {
                val fields = optM11Object(getM11Object(slots, 0), "fields")
                // Only the presence of the "enableBuy" key matters, not its value. Only slot 0 is
                // checked.
                if (fields != null && fields.has("enableBuy")) {
                    purchasePageItem = PurchasePageItem.parseM11(
                        getM11Object(slots, 0).toJson(),
                        localizedStrings
                    )
                }
            }
        }

        // If we have only one slot, and that slot is a "recordings" stripe, we need to parse the recordings categories
        if (stripes.size == 1 && "recordings" == stripes[0].slotType) {
            // This only applies when exactly one stripe remains. If recordings_v3 is null, the
            // page ends up with no stripes.
            stripes.clear() // remove the placeholder recordings stripe from the list
            val recordings = session.recordings_v3
            if (recordings != null) {
                // build the stripes per recording category
                stripes.addAll(
                    Stripe.buildStripes(
                        session.context,
                        recordings.categoriesList,
                        true,
                        true,
                        20,
                        true
                    )
                )
            }
        }
        // M11 pages carry no names and no title resource (-1). The title comes from names set
        // later through setNames.
        val page = NavigationPage(id, null, -1, stripes, purchasePageItem)
        return page
    }

    suspend fun NavigationPage.resolveLinks(newSession: ItvSession) {
        val oldStripes = stripes ?: return

        // Walk backwards so that removing a stripe doesn't shift the positions still to visit
        val newStripes: MutableList<Stripe> = ArrayList<Stripe>(oldStripes)
        for (position in oldStripes.indices.reversed()) {
            // Only a JSONException hides a stripe. Any other exception propagates and leaves
            // stripes unchanged.
            try {
                val stripe = oldStripes[position]
                M11StripeUtils.resolveLinks(stripe, newSession)
            } catch (exc: JSONException) {
                // hide the stripe whose links could not be resolved
                newStripes.removeAt(position)
            }
        }

        // If we removed some stripes, update the navigation page with the new ones
        if (newStripes.size != oldStripes.size) {
            // The list is reassigned only when a stripe was removed, so callers holding the old
            // list keep the same instance otherwise.
            stripes = newStripes
        }
    }
}
