package com.vallenex.android.backoffice.tv

import com.vallenex.android.ItvParentObject
import com.vallenex.android.PagerPromise
import com.vallenex.android.R
import com.vallenex.android.backoffice.configurables.Stripe
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.TvChannel
import com.vallenex.android.utils.KTUtils
import com.vallenex.android.utils.async.Promise

/**
 * A list of channels the guide can show: all channels of the lineup, or a channel favourites label of the
 * customer (favorites.labels, type CHANNEL), whose channels are those of the label that the lineup holds.
 */
class ChannelListObject : ItvParentObject {
    val name: String
    val id: String
    val isAllChannels: Boolean
    private val epg: EpgDataManager

    /** The list of a favourites label. */
    constructor(name: String, id: String, epg: EpgDataManager) : super() {
        this.name = name
        this.id = id
        this.epg = epg
        isAllChannels = false
        uri = KTUtils.encodeSDKCollectionQuery("collection://favorites.channelList?id=$id")
    }

    /** The list of all channels of the lineup. */
    constructor(epg: EpgDataManager) : super() {
        this.name = epg.session.context.getString(R.string.epg_lbl_all_channels)
        this.id = ALL_CHANNELS_ID
        this.epg = epg
        isAllChannels = true
    }

    override fun getTitle(): String = name

    /** Lists are equal by their id: all channels has no uri, and a newer load's list equals the one picked. */
    override val uniqueId: String
        get() = id

    override fun makePagerFactory(): PagerPromise.PageFactory<List<CommonInfo>> =
        if (isAllChannels) epg.session.makePagerFactory<CommonInfo, ChannelListObject> { start, pageSize ->
            val lineup = epg.channelLineup
            Promise.forValue(lineup.toList().subList(start.coerceAtMost(lineup.size), (start + pageSize).coerceAtMost(lineup.size)))
        } else ChannelListPageFactory(epg.session, this)

    /** The channels of the list, in the order of the list. */
    val channels: Promise<Array<TvChannel>>
        get() = pagingPromise.then(epg.session.bus.cpu) { items -> items!!.filterIsInstance<TvChannel>().toTypedArray() }

    companion object {
        private const val ALL_CHANNELS_ID = "all"

        /** The list a channel-list stripe stands for (the list of the stripe's collection), else all channels. */
        @JvmStatic
        fun findChannelListByStripe(stripe: Stripe?, lists: List<ChannelListObject>): ChannelListObject? =
            lists.firstOrNull { stripe != null && !it.isAllChannels && it.uri == stripe.category.uri }
                ?: lists.firstOrNull { it.isAllChannels }
    }
}
