package com.vallenex.android.ppv

import com.vallenex.android.backoffice.session.SessionDataManager
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.TvChannelUnit
import com.vallenex.android.interfaces.TvRecording
import org.json.JSONArray

/**
 * Pay-per-view: the states of an item and of a purchase, and the item that the PPV rules apply to.
 */
object Ppv {
    enum class PpvItemStatus {
        PPV_ITEM_NOT_A_PPV_ITEM,
        PPV_ITEM_FREE_TO_WATCH,
        PPV_ITEM_NEED_PURCHASE,
        PPV_ITEM_IN_FREE_PREVIEW,
        PPV_ITEM_PURCHASED,
        PPV_ITEM_NO_PURCHASE_ALLOWED
    }

    enum class PpvPurchaseTxnStatus {
        PPV_PURCHASE_TXN_SUCCESS,
        PPV_PURCHASE_TXN_ERROR_LIMIT_EXCEEDED,
        PPV_PURCHASE_TXN_UNKNOWN_ERROR,
        PPV_CANCEL_PURCHASE_TXN_SUCCESS,
        PPV_CANCEL_PURCHASE_TXN_ERROR
    }

    /**
     * The item to buy, preview or check for the content: the content itself, except a recording,
     * which plays from the recording and is never bought or previewed.
     */
    @JvmStatic
    fun getPpvItem(info: CommonInfo?): CommonInfo? = if (info is TvRecording) null else info

    /** The lineup's channels as the session may show them: PPV channels only while the customer has PPV. */
    @JvmStatic
    fun addPpvChannels(sessionData: SessionDataManager, channels: JSONArray): JSONArray {
        if (sessionData.isPpvEnabled) return channels
        val lineup = JSONArray()
        for (i in 0 until channels.length()) {
            val channel = channels.optJSONObject(i) ?: continue
            if (!TvChannelUnit.ChannelType.PPV.name.equals(channel.optString("channelType"), true)) lineup.put(channel)
        }
        return lineup
    }
}
