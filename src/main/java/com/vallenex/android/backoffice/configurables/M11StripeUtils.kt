package com.vallenex.android.backoffice.configurables

import androidx.collection.ArrayMap
import com.vallenex.android.ItvPageAd
import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvRootObject
import com.vallenex.android.ItvSession
import com.vallenex.android.backoffice.vod.VodStorefrontManager
import com.vallenex.android.optM11Object
import com.vallenex.android.optString
import com.vallenex.android.optBoolean
import com.vallenex.android.optInt
import com.vallenex.android.remotescheduler.NdvrQuotaParent
import com.vallenex.android.utils.ItvLog
import org.json.JSONException

/**
 * The stripes of the m11 configuration: a page's slot {id, type (its layout), name{locale: text}, fields{contentType,
 * sourceType, uri ("collection://…"), itemStyle, scaling, showAll, showStripeTitle, rowHeader, maxItems, adult, …}}.
 */
object M11StripeUtils {
    private const val TAG = "M11StripeUtils"

    /** Slot types that stand for a screen of the app and need no collection of their own. */
    private val SCREEN_SLOT_TYPES = setOf("recordings", "epg", "settings", "downloads", "search", "app-launcher")

    /** The stripe of a slot, or null when its layout is not one this app shows. */
    @JvmStatic
    @Throws(JSONException::class)
    fun parseM11Stripe(slot: M11JsonObject, session: ItvSession): Stripe? {
        val id = slot.optString("id")
        val slotType = slot.optString("type")
        val stripeType = StripeStyle.getM11StripeType(slotType)
        if (stripeType == StripeStyle.UNKNOWN) {
            ItvLog.w(TAG, "Skip slot $id of type '$slotType'")
            return null
        }
        val fields = slot.optM11Object("fields") ?: emptyMap()
        val sourceType = fields.optString("sourceType")
        val uri = fields.optString("uri")
        val maxItems = fields.optInt("maxItems", Int.MAX_VALUE)
        val contentType = if (slotType == "recordings") Stripe.ContentType.RECORDINGS
            else Stripe.ContentType.getContentType(fields.optString("contentType"))
        val superhero = StripeStyle.isSuperhero(stripeType)
        val style = StripeStyle(stripeType,
            StripeStyle.getMetadataVisibility(fields.optString("metadata", StripeStyle.ITEM_ON_FOCUS)),
            StripeStyle.getProgressBarVisibility(fields.optString("progressBar")),
            StripeStyle.getItemStyle(fields.optString("itemStyle", "Portrait"), superhero, contentType),
            StripeStyle.getPosterScaling(fields.optString("scaling", "Medium")),
            StripeStyle.getContentTitleVisibility(fields.optString("contentTitle", "On")),
            fields.optBoolean("wrap"), fields.optBoolean("autoAdvance"), fields.optInt("rotationFrequency"),
            emptySet(), emptySet(), StripeStyle.getShowExpandedMetadataFlag(fields.optBoolean("showExpandedMetadata")),
            StripeStyle.Effects.fromString(fields.optString("effects", "None")),
            StripeStyle.OnClick.getAction(fields.optString("onClick", "Detailed Page")))
        @Suppress("UNCHECKED_CAST")
        val titles = ConfigurationManager.getM11StringsForLocales(slot.optM11Object("name")) as ArrayMap<String, String>
        val header = if (fields.optBoolean("rowHeader")) StripeHeader(true, titles, StripeHeader.NO_IMAGE) else null
        // A page ad shows itself (an image, with the slot's target on a click); an app stripe, the operator's apps.
        val category = when {
            StripeStyle.isPageAd(stripeType) -> ItvPageAd(uri, fields.optString("image"))
            contentType == Stripe.ContentType.APPLICATION -> session.sessionData.getAppsStripeRoot()
            else -> category(sourceType, uri, maxItems, fields.optString("contentType") == "Mixed")
        }
        return Stripe.Builder(id, category)
            .contentType(contentType)
            .slotType(slotType)
            .style(style)
            .button(StripeButton(StripeButton.Visibility.fromConfig(fields.optString("showAll", "Off")),
                fields.optInt("showAllTargetType", -1), fields["showAllTarget"] as? String,
                @Suppress("UNCHECKED_CAST") (ConfigurationManager.getM11StringsForLocales(fields.optM11Object("showAllText")) as Map<String, String>)))
            .maxItems(maxItems)
            .title(fields.optString("showStripeTitle", "On") != "Off", titles)
            .also { it.header = header }
            .adult(fields.optBoolean("adult"))
            .build()
            .also { stripe -> (category as? ItvPageAd)?.stripe = stripe }
    }

    /** The object whose children the stripe shows: a root that search reaches, a mixed stripe's, or a storefront category. */
    private fun category(sourceType: String, uri: String, maxItems: Int, mixed: Boolean): ItvParentObject = when {
        ConfigurationManager.isSearchable(sourceType) ->
            ItvRootObject(ConfigurationManager.getObjectTypeBySourceType(sourceType), null, uri, true, false)
        mixed -> StripeItemParent(uri, maxItems).apply { setUri(uri) }
        VodStorefrontManager.StripeType.fromSourceType(sourceType) == VodStorefrontManager.StripeType.FILTERS ->
            VodStorefrontManager.VodStorefrontFilterStripe(uri, maxItems).apply { setUri(uri) }
        else -> VodStorefrontManager.VodStorefrontCategoryStripe(uri, maxItems, VodStorefrontManager.StripeType.fromSourceType(sourceType))
            .apply { setUri(uri) }
    }

    /**
     * Checks that the stripe's link leads somewhere: a stripe shows its category's collection, so a stripe
     * without one (other than those of a screen of the app, of a holder or of the recordings quota, which the app
     * reads itself) can't be shown.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun resolveLinks(stripe: Stripe, session: ItvSession) {
        if (stripe.category is Stripe.Holder || stripe.category is NdvrQuotaParent || stripe.slotType in SCREEN_SLOT_TYPES) return
        if (stripe.category.uri.isNullOrEmpty()) throw JSONException("Stripe ${stripe.id} links to no collection")
    }
}
