package com.vallenex.android.backoffice.vod

import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvPresetObject
import com.vallenex.android.ItvSession
import com.vallenex.android.backoffice.configurables.Stripe

/**
 * The on-demand storefront of the session (present when the customer has VOD) and what its stripes are: each
 * configured stripe's source type (the page's "sourceType") says where its items come from.
 */
class VodStorefrontManager {

    /** The categories of the stripes of every configured page. */
    val allSubCategories: List<ItvParentObject>
        get() = ItvSession.getInstance().configurationsManager?.pages?.flatMap { page -> page.stripes.map { it.category } }
            ?: emptyList()

    /** Where a stripe's items come from, by the source type the configured page gives. */
    enum class StripeType(val sourceType: String) {
        FIXED_VOD("fixed_vod"),
        FIXED_LIVE_TV("fixed_live_tv"),
        SINGLE_LIVE_TV("single_live_tv"),
        CATCHUP_TV("catchup_tv"),
        OPERATOR_DEFINED_CHANNELS("operator_defined_channels"),
        CONTINUE_WATCHING("continue_watching"),
        FAVORITES("favorites"),
        FILTERS("filters"),
        RECORDINGS("recordings"),
        SMART_HIGHLIGHT_LIVE("smart_highlight_live"),
        AD_BANNER("Advertisement"),
        OTHER("");

        companion object {
            @JvmStatic
            fun fromSourceType(sourceType: String?): StripeType =
                values().firstOrNull { it.sourceType.isNotEmpty() && it.sourceType.equals(sourceType, true) } ?: OTHER
        }
    }

    /**
     * A configured stripe's category: its items are the collection of children; maxItems < 0 for no limit. A preset
     * parent, so that its "see all" tile opens the whole stripe.
     */
    open class VodStorefrontCategoryStripe(childrenUri: String?, val maxItems: Int, val stripeType: StripeType) :
        ItvPresetObject(childrenUri ?: "", -1)

    /** A stripe whose items are the storefront's filters' result. */
    open class VodStorefrontFilterStripe(children: String?, maxItems: Int) :
        VodStorefrontCategoryStripe(children, maxItems, StripeType.FILTERS)

    object VodStorefrontParentCategory {
        @JvmStatic
        fun isChannelList(category: ItvParentObject?): Boolean =
            typeOf(category) == StripeType.OPERATOR_DEFINED_CHANNELS

        @JvmStatic
        fun isContinueWatching(category: ItvParentObject?): Boolean =
            typeOf(category) == StripeType.CONTINUE_WATCHING
    }

    companion object {
        private fun typeOf(category: ItvParentObject?): StripeType? = (category as? VodStorefrontCategoryStripe)?.stripeType

        @JvmStatic
        fun isFavoriteStripe(category: ItvParentObject?): Boolean = typeOf(category) == StripeType.FAVORITES

        @JvmStatic
        fun isSmartHighlightLiveStripe(stripe: Stripe?): Boolean = typeOf(stripe?.category) == StripeType.SMART_HIGHLIGHT_LIVE
    }
}
