package com.vallenex.itvfusion.tv.yourtv.topten

import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvSession
import com.vallenex.android.ManagerHolder
import com.vallenex.android.PagerPromise
import com.vallenex.android.backoffice.configurables.Stripe
import com.vallenex.android.backoffice.vod.VodStorefrontManager
import com.vallenex.android.backoffice.vod.VodStorefrontManager.StripeType
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.PlayMode
import com.vallenex.itvfusion.tv.yourtv.ActionListener
import com.vallenex.itvfusion.tv.yourtv.SingleActivity
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment

/**
 * The top ten page: each of its stripes shows ten items that TopTenPromiseUtils picks for its kind (the first
 * channels' current programs, catch-up, movies or series of its catalogue, random programs or titles). What played
 * before the page opened plays again when asked (playLastRequestedBeforeTopTen).
 */
class TopTenFragment : VodStorefrontFragment() {
    private var lastRequestedBeforeTopTen: CommonInfo? = null

    /** A stripe's category whose items one of the top ten factories picks. */
    private class TopTenCategory(private val base: ItvParentObject, private val stripeType: StripeType) : ItvParentObject() {
        init {
            uri = base.uri
        }

        override fun getChildren(): String? = base.children

        override fun makePagerFactory(): PagerPromise.PageFactory<List<CommonInfo>> {
            val session = ItvSession.getInstance()
            return when (stripeType) {
                StripeType.FIXED_LIVE_TV, StripeType.SINGLE_LIVE_TV -> TopTenPromiseUtils.ChannelPageFactory(session, this)
                StripeType.CATCHUP_TV -> TopTenPromiseUtils.CatchupChannelPageFactory(session, this)
                StripeType.OPERATOR_DEFINED_CHANNELS -> TopTenPromiseUtils.RecentlyWatchedChannelPageFactory(session, this)
                StripeType.FIXED_VOD -> TopTenPromiseUtils.VodTypePageFactory(session, this, uri?.contains("kind=series") == true)
                StripeType.FILTERS -> TopTenPromiseUtils.RandomVodPageFactory(session, this)
                else -> TopTenPromiseUtils.RandomChannelPageFactory(session, this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (lastRequestedBeforeTopTen == null) {
            lastRequestedBeforeTopTen = (activity as? SingleActivity)?.currentPlayback
        }
    }

    /** Plays again what played before the top ten opened. */
    fun playLastRequestedBeforeTopTen() {
        val last = lastRequestedBeforeTopTen ?: return
        SingleActivity.startPlayback(activity, last, 0, PlayMode.getDefault(last))
    }

    /** A playback ended: what plays next is remembered afresh. */
    fun onFinishPlayback() {
        lastRequestedBeforeTopTen = null
    }

    companion object {
        @JvmStatic
        fun newInstance(managers: ManagerHolder, listener: ActionListener?, stripes: List<Stripe>): TopTenFragment {
            val topTen = stripes.map { stripe ->
                val type = (stripe.category as? VodStorefrontManager.VodStorefrontCategoryStripe)?.stripeType ?: StripeType.OTHER
                Stripe.Builder(stripe).category(TopTenCategory(stripe.category, type)).build()
            }
            return TopTenFragment().setPage(topTen, null, "", 1, "")
        }
    }
}
