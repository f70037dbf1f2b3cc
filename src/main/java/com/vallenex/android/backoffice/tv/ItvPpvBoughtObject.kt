/*
 * Keeps the list of bought pay-per-view programs returned by the GetBoughtPPV request, sorted by
 * program start time. invokeAsq runs the request through the inherited collector, turns each row
 * with at least eight fields into a PpvBoughtItem and swaps in a fresh list. addItem and
 * deleteItem then edit that list, matching entries on program time, channel id and rent id
 * together. The list is null until invokeAsq first succeeds, so addItem and isPpvProgramPurchased
 * throw NullPointerException if called before that.
 */
package com.vallenex.android.backoffice.tv

import com.vallenex.android.backoffice.AsqDataCollector

class ItvPpvBoughtObject : AsqDataCollector() {

    /**
     data object for holding information about PPV purchases, returned by 'GetBoughtPPV' ASQ
     */
    class PpvBoughtItem {
        var channelId = 0
        var programTime: Long = 0
        var duration = 0
        var rentId: Long = 0
        var transactionId: Long = 0
        var share = false
        var content: String? = null
        var playStatus: PpvPlayStatus? = null
    }

    enum class PpvPlayStatus {
        PPV_PLAY_STATUS_UNKNOWN,
        PPV_PLAY_STATUS_SUCCESS,
        PPV_PLAY_STATUS_FAILED;

        companion object {
            /**
             * Comparison ignores case, so "y" gives SUCCESS and "n" gives FAILED; any other text,
             * such as "yes", gives UNKNOWN.
             */
            fun getPpvStatus(ppvStatus: String): PpvPlayStatus {
                return when {
                    ppvStatus.compareTo("Y", true) == 0 -> PPV_PLAY_STATUS_SUCCESS
                    ppvStatus.compareTo("N", true) == 0 -> PPV_PLAY_STATUS_FAILED
                    else -> PPV_PLAY_STATUS_UNKNOWN
                }
            }
        }
    }

    /**
     * Orders items by ascending programTime; ties keep no defined order beyond what sortWith
     * preserves.
     */
    private val compProgramStartTime: Comparator<PpvBoughtItem> = Comparator { o1, o2 -> o1.programTime.compareTo(o2.programTime) }
    private var boughtPpvList: MutableList<PpvBoughtItem>? = null

    /**
     * Returns false without adding when an entry with the same program time, channel and rent id
     * exists; otherwise appends and re-sorts, so the list stays ordered.
     */
    fun addItem(item: PpvBoughtItem): Boolean {
        boughtPpvList!!.forEach { bought ->
            if (bought.programTime == item.programTime && bought.channelId == item.channelId && bought.rentId == item.rentId) {
                return false
            }
        }

        boughtPpvList!!.add(item)
        boughtPpvList!!.sortWith(compProgramStartTime)
        return true
    }

    /**
     * Returns false when the list was never loaded; removes only the first entry matching on
     * program time, channel and rent id.
     */
    fun deleteItem(item: PpvBoughtItem): Boolean {
        if (boughtPpvList == null) return false
        var found = false
        val n = boughtPpvList!!.size
        var i = 0
        while (i < n) {
            val bought = boughtPpvList!![i]
            if (bought.programTime == item.programTime && bought.channelId == item.channelId && bought.rentId == item.rentId) {
                found = true
                break
            }
            ++i
        }
        // The break leaves i at the matching index, because ++i is skipped on the matching pass.
        if (found) boughtPpvList!!.removeAt(i)
        return found
    }


    // invoke ASQ
    suspend fun invokeAsq(): Boolean {
        invokeAsqRequest(BOUGHT_PPV_ASQ_ID)
        if (isAsqStatus) {
            val num = numDataRows
            // The list is replaced only when the ASQ status is good. On failure the previous list
            // is kept and the method returns false.
            boughtPpvList = ArrayList()
            // Rows with fewer than eight fields are dropped; a non-numeric field makes toInt or
            // toLong throw NumberFormatException out of this method.
            if (num > 0) {
                for (i in 0 until num) {
                    val item = PpvBoughtItem()
                    getParsedRowData(i).also {
                        // check valid data
                        if (it.size >= 8) {
                            item.channelId = it[0].toInt() // channel id
                            item.programTime = it[1].toLong() // program start time
                            item.duration = it[2].toInt() // program duration
                            item.rentId = it[3].toLong() // rent id
                            item.transactionId = it[4].toLong() // transaction id
                            // Only fields 0 to 5 are read; share and content stay at their
                            // defaults.
                            item.playStatus = PpvPlayStatus.getPpvStatus(it[5])
                            // Y - success to play, N - cannot play
                            boughtPpvList!!.add(item)
                        }
                    }
                }
            }
            if (boughtPpvList!!.size > 0) boughtPpvList!!.sortWith(compProgramStartTime)
        }
        return isAsqStatus
    }

    /**
     * Gives 0 while nothing has been loaded.
     */
    val numPpvBoughtItems: Int
        get() = boughtPpvList?.size ?: 0

    /**
     * Returns the internal list itself, so callers see later addItem and deleteItem changes until
     * the next invokeAsq replaces it.
     */
    val ppvBoughtList: List<PpvBoughtItem>?
        get() = boughtPpvList

    /**
     * Matches on channel and start time only, ignoring rent id, unlike addItem and deleteItem.
     */
    fun isPpvProgramPurchased(channelId: Int, programTime: Long): Boolean =
        boughtPpvList!!.any { it.channelId == channelId && it.programTime == programTime }


    companion object {
        const val TAG = "ItvPpvBoughtObject"
        const val BOUGHT_PPV_ASQ_ID = "GetBoughtPPV"
    }
}
