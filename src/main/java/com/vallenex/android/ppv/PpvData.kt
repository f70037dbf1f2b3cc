package com.vallenex.android.ppv

import com.vallenex.android.ItvSession
import com.vallenex.android.PurchasePageItem
import com.vallenex.android.backoffice.AsqDataCollector
import com.vallenex.android.backoffice.tv.ItvGlobalInfoObject
import com.vallenex.android.backoffice.tv.ItvPpvBoughtObject
import com.vallenex.android.backoffice.tv.ItvTvAssetObject
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.EpgProgram
import com.vallenex.android.interfaces.TvChannelUnit
import com.vallenex.android.interfaces.TvProgram
import com.vallenex.android.throwables.EdgeCommException
import com.vallenex.android.utils.async.Promise
import com.vallenex.android.utils.async.SuspendCallable
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

/**
 * Holds purchased ppv data.
 */
class PpvData
/**
 * Initializes.
 */
{
    /**
     * The asq channel information.
     *
     * @constructor initializes.
     */
    class ChannelInfo {
        /** The channel id */
        var channelId: String? = null
        /** The preview duration (in seconds) */
        @JvmField
        var previewDuration: Int = 0
        /** The impulse buy duration (in seconds) */
        @JvmField
        var impBuyDuration: Int = 0
        /** The preview mode. */
        var previewMode: String? = null
    }

    private var boGlobalInfoData = ItvGlobalInfoObject()

    // bought list
    internal var ppvBoughtList: ItvPpvBoughtObject

    // PPV channels from the ASQ channel records
    private var channelInfoList: MutableList<ChannelInfo>? = null

    // Guards ppvBoughtList and channelInfoList. A coroutine mutex, as it is held across
    // suspensions, after which the coroutine may go on in another thread.
    internal val lock = Mutex()

    private var ppvDataInitPromise: Promise<Void>? = null
    private var cbPpvDataInit: Promise.AbstractCallback<Void>? = null


    /**
     * Creates the empty bought list.
     */
    init {
        // Empty until initializePpvData or resyncBoughtList loads it.
        ppvBoughtList = ItvPpvBoughtObject()
    }

    /**
     * Prepares the ppv data initialization and starts the preparation.
     */
    fun initializePpvData() {
        // Global info, the bought list and the channel records load one after another, in that
        // order.
        ppvDataInitPromise = ItvSession.getInstance().makePromise("promiseInitializePpvData", SuspendCallable.create {
            boGlobalInfoData.invokeAsq()
            lock.lock()
            ppvBoughtList.invokeAsq()
            lock.unlock()
            loadAsqChannelData()

            Promise.forValue<Void>(null)
        })

        cbPpvDataInit = object : Promise.AbstractCallback<Void>() {
            override fun onArrival(value: Void?) {
            }

            override fun onError(cause: Exception) {
            }
        }
        ppvDataInitPromise!!.subscribe(cbPpvDataInit as Promise.AbstractCallback<Void?>)
    }

    //============================================================
    // ASQ Channel Info
    //============================================================

    /**
     * Loads channel data.
     */
    private suspend fun loadAsqChannelData() {
        val asq = AsqDataCollector()
        asq.invokeAsqRequest(CHANNEL_RECORDS_INFO_ASQ_ID)
        // On a failed request the previous list stays in place. Before the first successful load
        // it is null, so lookups return null.
        if (asq.isAsqStatus) {
            // create list
            val numRows = asq.numDataRows
            lock.lock()
            try {
            // A fresh list is built under the lock on each successful load. Zero rows leave it
            // empty, not null.
            channelInfoList = ArrayList<ChannelInfo>()
            if (numRows > 0) {
                // Loop through each row in results, getting field data
                for (i in 0 until numRows) {
                    val chnlInfo = ChannelInfo()
                    val fields = asq.getParsedRowData(i)
                    // Only rows whose second field is "PPV", in any case, are kept. All other
                    // channel rows are dropped.
                    if ("PPV".equals(fields[1], ignoreCase = true)) {
                        chnlInfo.channelId = fields[24].ifEmpty { "" }
                        // The record gives the duration in minutes and it is stored in seconds, so
                        // "2" becomes 120. An empty field gives 0.
                        chnlInfo.previewDuration = if (fields[5].isEmpty()) 0 else Integer.parseInt(fields[5]) * 60
                        chnlInfo.impBuyDuration = if (fields[6].isEmpty()) 0 else Integer.parseInt(fields[6]) * 60
                        chnlInfo.previewMode = fields[7]
                        channelInfoList!!.add(chnlInfo)
                    }
                }
            }
            } finally {
                lock.unlock()
            }
        }
    }

    /**
     * Retrieves a channel information corresponding to the given channelId
     * if a match is found.
     *
     * @param channelId - the channel id to retrieve info for.
     *
     * @return the channel info.  Null if no match is found.
     */
    fun getPpvAsqChannelInfo(channelId: String): ChannelInfo? {
        if (channelInfoList == null) return null

        var ci: ChannelInfo? = null
        runBlocking { lock.lock() }
        for (chnlInfo in channelInfoList!!) {
            if (chnlInfo.channelId == channelId) {
                // TODO: replace with copy
                ci = ChannelInfo()
                ci.channelId = chnlInfo.channelId
                ci.previewDuration = chnlInfo.previewDuration
                ci.impBuyDuration = chnlInfo.impBuyDuration
                ci.previewMode = chnlInfo.previewMode
                break
            }
        }
        lock.unlock()
        return ci
    }

    //============================================================
    // Utilities
    //============================================================
    /**
     * Clear and update ppvBoughtList.
     *
     * @return true if successful, false otherwise.
     */

    suspend fun resyncBoughtList(): Boolean {
        // Clearing and reloading happen under one lock hold, so other lock holders never see the
        // list emptied part way.
        lock.lock()
        ppvBoughtList.clearData()
        val result = ppvBoughtList.invokeAsq()
        lock.unlock()
        return result
    }

    /**
     * The price of a pay-per-view airing or a purchase page's item as the customer's currency shows it
     * (symbol before or after the amount); "" for an item that is not sold.
     */
    fun getPpvItemPrice(commonInfo: CommonInfo?): String {
        val price = when (val ppvItem = Ppv.getPpvItem(commonInfo)) {
            is PurchasePageItem -> ppvItem.price
            is EpgProgram -> ppvItem.price
            else -> return ""
        }
        val sessionData = ItvSession.getInstance().sessionData
        val amount = sessionData?.getCurrencyFormatter()?.format(price) ?: price.toString()
        val symbol = sessionData?.currency.orEmpty()
        return if (sessionData?.isCurrencyPrefixed == true) symbol + amount else "$amount $symbol".trim()
    }

    /**
     * Prepares ppv POST parameter data = { key : value }
     *
     * @param commonInfo - program item to purchase
     *
     * @return  ppv POST parameter data.
     */
    fun preparePpvPostData(commonInfo: CommonInfo): Map<String, Any> {
        val ppvPostData = mutableMapOf<String, Any>()
        val ppvItem = Ppv.getPpvItem(commonInfo)
        // Items that are not an EpgProgram produce an empty map.
        if (ppvItem is EpgProgram) {
            ppvPostData["contentId"] = ppvItem.programId // programId
            ppvPostData["price"] = ppvItem.price                    // price
            ppvPostData["channelNum"] = ppvItem.channel.channelNumber  // channelNum
            // The start time is sent in seconds, e.g. 1_700_000_000_123 ms becomes 1_700_000_000.
            ppvPostData["airDatetime"] = ppvItem.tvProgramUnit.startDateTime / 1000L   // airDatetime : seconds
        }
        return ppvPostData
    }

    //============================================================
    // PPV Actions
    //============================================================
    /**
     * Purchase PPV program.
     *
     * @param commonInfo - program item to purchase
     *
     * @return Promise with results of execution.
     */
    fun purchaseSinglePpv(commonInfo: CommonInfo): Promise<Ppv.PpvPurchaseTxnStatus> {
        return ItvSession.getInstance().makePromise("promisePurchaseSinglePpv", SuspendCallable.create {
            val emgr = ItvSession.getInstance().edgeManager

            // check item
            val ppvItem = Ppv.getPpvItem(commonInfo)
            // Purchase-page items go through a separate edge call. They report success without
            // adding anything to the bought list.
            if (commonInfo is PurchasePageItem) {
                emgr!!.sendPurchaseFromPurchasePage(commonInfo)
                return@create Promise.forValue<Ppv.PpvPurchaseTxnStatus>(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_SUCCESS)
            }

            var channelIntNumber = 0
            val duration: Int
            if (ppvItem is TvProgram) {
                channelIntNumber = ppvItem.channel.channelIntNumber
                duration = ppvItem.duration
            } else {
                duration = 0
            }

            try {
                // prep data
                val ppvPostData = preparePpvPostData(commonInfo)

                // make edge request
                val jsonObj = emgr!!.purchaseSinglePpvEvent(ppvPostData) as JSONObject

                // parse response
                var ppvPurchaseData = if (jsonObj.has("ppvPurchase"))
                    jsonObj.getJSONObject("ppvPurchase")
                else if (jsonObj.has("purchaseResult"))
                    jsonObj.getJSONObject("purchaseResult")
                else
                    null

                // The response may use either key. With neither present, nothing is added and the
                // result is an unknown error.
                if (ppvPurchaseData == null)
                    return@create Promise.forValue<Ppv.PpvPurchaseTxnStatus>(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR)

                // add item to bought list
                val item = ItvPpvBoughtObject.PpvBoughtItem()
                // Stores the integer channel number, which is what getPurchasedPpvItem and
                // getPpvList look up by.
                item.channelId = channelIntNumber
                // The server's airDatetime, in seconds, becomes the key that getPurchasedPpvItem
                // compares against the program start.
                item.programTime = ppvPurchaseData!!.getLong("airDatetime")          // airDatetime
                item.transactionId = 0
                item.duration = duration
                item.rentId = ppvPurchaseData.getLong("rentId")
                item.content = ppvPurchaseData.getString("content")             // title/programme name
                item.playStatus = ItvPpvBoughtObject.PpvPlayStatus.PPV_PLAY_STATUS_UNKNOWN
                item.share = ppvPurchaseData.getBoolean("share")                // share

                lock.lock()

                ppvBoughtList.addItem(item)

                lock.unlock()

                return@create Promise.forValue<Ppv.PpvPurchaseTxnStatus>(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_SUCCESS)
            } catch (e: Exception) {
                e.printStackTrace()

                if(e is EdgeCommException) {
                    // HTTP 409 means the purchase limit was reached. Every other failure is
                    // reported as an unknown error.
                    if(e.responseCode == 409) {
                        return@create Promise.forValue<Ppv.PpvPurchaseTxnStatus>(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_ERROR_LIMIT_EXCEEDED)
                    }
                }

                return@create Promise.forValue<Ppv.PpvPurchaseTxnStatus>(Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR)
            }
        })
    }

    /**
     * Prepares ppv POST parameter data = { key : value }
     *
     * @param commonInfo - program item to cancel
     *
     * @return ppv POST parameter data, empty if the item was not bought.
     */
    fun prepareCancelPpvPostData(commonInfo: CommonInfo): Map<String, Any> {
        val ppvPostData = mutableMapOf<String, Any>()
        val ppvItem = Ppv.getPpvItem(commonInfo)
        // An item that is not in the bought list yields an empty map.
        val ppvItemBought = getPurchasedPpvItem(ppvItem) ?: return emptyMap()
        if (ppvItem is EpgProgram) {
            ppvPostData["contentId"] = ppvItem.programId                      // programId
            ppvPostData["price"] = ppvItem.price                              // price
            ppvPostData["channelNum"] = ppvItem.channel.channelNumber  // channelNum
            ppvPostData["airDatetime"] = ppvItem.tvProgramUnit.startDateTime / 1000L  // airDatetime : seconds
            // rentId is sent as a string, while the other values keep their own types.
            ppvPostData["rentId"] = ppvItemBought.rentId.toString()          // rentId
        }
        return ppvPostData
    }

    /**
     * Cancel single event.
     *
     * @param commonInfo - program item to cancel
     * @return true if successfully canceled, false otherwise
     */
    fun cancelSinglePpvPurchase(commonInfo: CommonInfo): Promise<Boolean> {
        return ItvSession.getInstance().makePromise("promiseCancelPpvSingleEvent", SuspendCallable.create {
            val ppvPostData = prepareCancelPpvPostData(commonInfo)
            try {
                val emgr = ItvSession.getInstance().edgeManager
                // If the edge call throws, the local bought list is left untouched and false is
                // returned.
                emgr!!.cancelSinglePpvEvent(ppvPostData)
            } catch (e: Exception) {
                e.printStackTrace()
                return@create Promise.forValue<Boolean>(false)
            }

            try {
                // delete item from bought list if there
                val item = getPurchasedPpvItem(commonInfo)
                if (item != null) {
                    lock.lock()
                    ppvBoughtList.deleteItem(item)
                    lock.unlock()
                }
                return@create Promise.forValue<Boolean>(true)
            } catch (e: Exception) {
                e.printStackTrace()
                return@create Promise.forValue<Boolean>(false)
            }
        })
    }

    /**
     * Where a content stands as pay-per-view: not one (not an airing of a PPV channel), bought,
     * free (no price), in its channel's free preview (from the start, for the preview duration)
     * or to be bought.
     */
    fun getPpvItemStatus(info: CommonInfo?): Ppv.PpvItemStatus {
        val item = Ppv.getPpvItem(info)
        if (item !is EpgProgram || item.channelType != TvChannelUnit.ChannelType.PPV) {
            return Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM
        }
        if (getPurchasedPpvItem(item) != null) return Ppv.PpvItemStatus.PPV_ITEM_PURCHASED
        if (item.price <= 0) return Ppv.PpvItemStatus.PPV_ITEM_FREE_TO_WATCH
        val preview = getFreePreviewDuration(item.channelId)
        val sinceStart = System.currentTimeMillis() - item.startDateTime
        return if (sinceStart >= 0 && sinceStart < preview * 1000L) Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW
        else Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE
    }

    /** The free preview (s) of the PPV channel, from each airing's start; 0 for none. */
    fun getFreePreviewDuration(channelId: String?): Int =
        channelId?.let { getPpvAsqChannelInfo(it) }?.previewDuration ?: 0

    /** Whether the PPV airing is parentally restricted, so that a locked parental control hides it. */
    fun checkPpvProgramRestricted(info: CommonInfo?): Boolean = Ppv.getPpvItem(info)?.isRestricted ?: false

    /** Another screen of the household bought or cancelled an airing (the payload): the bought list is read again. */
    fun processPpvResyncCommand(payload: JSONObject?): Promise<Boolean> =
        ItvSession.getInstance().makePromise("promisePpvResync", SuspendCallable.create { Promise.forValue(resyncBoughtList()) })

    /**
     * Whether the airing can no longer be bought: its channel's impulse-buy time after the start
     * has passed, or, for a channel without one, the airing has ended.
     */
    fun isPpvItemOutOfPurchaseWindow(info: CommonInfo?): Boolean {
        val item = Ppv.getPpvItem(info) as? EpgProgram ?: return false
        val now = System.currentTimeMillis()
        val impulseBuy = item.channelId?.let { getPpvAsqChannelInfo(it) }?.impBuyDuration ?: 0
        if (impulseBuy > 0) return now > item.startDateTime + impulseBuy * 1000L
        return item is TvProgram && now >= item.endDateTime
    }

    // Matches on the integer channel number and the start time in whole seconds, the same values
    // stored on purchase. A null or non-TvProgram argument searches for channel 0 at time 0.
    fun getPurchasedPpvItem(commonInfo: CommonInfo?): ItvPpvBoughtObject.PpvBoughtItem? {
        var channelIntNumber = 0
        var startTime: Long = 0
        if (commonInfo is TvProgram) {
            channelIntNumber = commonInfo.channel.channelIntNumber
            // Milliseconds are truncated to seconds, e.g. 1_500_999 becomes 1500, to match
            // airDatetime as returned by the server.
            startTime = commonInfo.getStartDateTime() / 1000
        }
        var item: ItvPpvBoughtObject.PpvBoughtItem? = null
        val boughtList = ppvBoughtList.ppvBoughtList
        if (boughtList != null) {
            for (i in boughtList.indices) {
                val itmData = boughtList[i]
                if (itmData.programTime == startTime && itmData.channelId == channelIntNumber) {
                    item = itmData
                    break
                }
            }
        }
        return item
    }

    suspend fun getPpvList(): List<CommonInfo> {
        val mediaItems = ArrayList<CommonInfo>()

        lock.lock()
        val list = ppvBoughtList.ppvBoughtList
        val epgMgr = ItvSession.getInstance().epg
        // With no bought list, the result is an empty list.
        if (list == null) {
            lock.unlock()
            return mediaItems
        }

        val len = list.size
        for (i in 0 until len) {
            val item = list[i]
            try {
                val currentTime = System.currentTimeMillis()
                val chnlItem = epgMgr!!.findChannelByNumber(item.channelId)
                // offset added
                val `object` = epgMgr.getTvAssetObject(chnlItem, (item.programTime + 10) * 1000) as ItvTvAssetObject?

                // check if item is available and still airing
                //         offset start  <= airdate  <= offset end
                if (`object` != null) {
                    val itemTime = item.programTime * 1000L

                    // Kept only if the stored start falls within the asset found and the asset has
                    // not yet ended.
                    if (itemTime >= `object`.getStartDateTime() && itemTime <= `object`.getEndDateTime()) {
                        if (currentTime < `object`.getEndDateTime()) {
                            mediaItems.add(`object`)
                        }
                    }
                }

            } catch (e: Throwable) {
                e.printStackTrace()
            }

        }
        lock.unlock()
        return mediaItems
    }

    companion object {

        const val CHANNEL_RECORDS_INFO_ASQ_ID = "GetChannelRecords"
    }
}
