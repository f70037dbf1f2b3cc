/*
 * Fills a per-channel EPG cache one time chunk at a time. getChannelBrowseRunnable returns a
 * suspend runnable that steps from a start stamp through chunks until the requested span counts as
 * collected, calling getChunkEpg for each missing chunk. getChunkEpg clamps the chunk frame to
 * minTime and maxTime, flags the end of the EPG, fetches and parses programs from the edge
 * manager, or stores an empty list on a communication or I/O error. The data manager is notified
 * only if at least one chunk was fetched.
 */
package com.vallenex.android.backoffice.tv

import com.vallenex.android.ItvList
import com.vallenex.android.backoffice.ItvEdgeManager
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.TvChannel
import com.vallenex.android.interfaces.TvProgram
import com.vallenex.android.throwables.EdgeCommException
import com.vallenex.android.utils.ItvLog
import java.io.IOException

class DailyEpgCacheProviderKt(
    edgeManager: ItvEdgeManager,
    manager: EpgDataManager,
    lineup: Array<TvChannel>
) : DailyEpgCacheProvider(edgeManager, manager, lineup) {

    override fun getChannelBrowseRunnable(
        channel: TvChannel,
        start: Long,
        spanSeconds: Int,
        clazz: Class<out TvProgram>
    ): Runnable {
        return EpgDataManager.SuspendRunnable.create {
            // With no data manager the runnable returns at once and fetches nothing.
            val manager = getDataManager() ?: return@create
            val channelNum: Int = findChannel(channel)
            var upDateChunk = false

            val nowTime = System.currentTimeMillis()
            var trueStart: Long = start
            // 946684800000 ms is 2000-01-01 UTC
            var isBkwd: Boolean = start > 946684800000L
            // When start is not past that instant, walking begins at the current clock instead of
            // at start.
            if (!isBkwd) {
                trueStart = System.currentTimeMillis()
            }
            // Sets the chunk step direction. For example, a non-absolute start of -7200 with
            // spanSeconds 3600 sums to -3600, so the step is -3; any absolute start steps by 3.
            val incValue = if (isBkwd) 3 else (if (start + spanSeconds < 0) -3 else 3)
            // The loop ends only when the whole span from start is collected. Each pass checks
            // just the single chunk at trueStart, so already cached chunks are skipped.
            while (!isEpgCollected(channelNum, start, spanSeconds)) {
                if (!isEpgCollected(channelNum, trueStart, 1)) {
                    getChunkEpg(channelNum, trueStart, clazz)
                    upDateChunk = true
                }
                trueStart = getOffsetChunkStamp(trueStart, incValue)
            }
            // An IllegalStateException from the notification is swallowed, so the runnable still
            // completes.
            if (upDateChunk) {
                try {
                    manager.notifyForUpdate(channel as CommonInfo)
                } catch (e: IllegalStateException) {
                }
            }
        }
    }

    private suspend fun <T : TvProgram> getChunkEpg(
        channelNum: Int,
        time: Long,
        programType: Class<T>
    ): ItvList<T> {
        val epgChunkNumber = getChunkKeyByTime(time)
        val frameStamps = getChunkFrameTimestamp(time)
        var epg: ItvList<T>
        try {
            var chunkStart = frameStamps.first
            var chunkEnd = frameStamps.second
            // The frame bounds are clamped to the known EPG range, so a frame lying wholly outside
            // the range collapses to a single point.
            if (chunkStart < minTime) {
                chunkStart = minTime
            } else if (chunkStart > maxTime) {
                chunkStart = maxTime
            }

            if (chunkEnd < minTime) {
                chunkEnd = minTime
            } else if (chunkEnd > maxTime) {
                chunkEnd = maxTime
            }

            // For example, a frame before minTime clamps both bounds to minTime, giving ct 1; a
            // frame past maxTime clamps both to maxTime, giving ct 0.
            if (chunkStart == chunkEnd) {
                ItvLog.d(TAG, "channel $channelNum got to the end of EPG")
                epg = ItvList()
                val ct = if (chunkStart == minTime) {
                    1
                } else {
                    0
                }
                endOfEpgReached[ct][channelNum] = true
            } else {
                val tvChannel = getChannel(channelNum)
                ItvLog.d(TAG, "start: $chunkStart end: $chunkEnd  min: $minTime max: $maxTime")
                // The request uses the unclamped frame stamps; the clamped values only decide the
                // end-of-EPG case.
                val json = edgeManager.suspendGetTimeFrame(frameStamps.first, frameStamps.second, tvChannel!!)
                epg = ItvList<T>().parseFromJSONArray(json, programType)
                validateEpg(tvChannel, epg)
                setChannelForProgram(epg, channelLineup[channelNum])
            }
        } catch (e: EdgeCommException) {
            epg = ItvList()
            setExceptionExpireTime(getExceptionsForChunk(epgChunkNumber), channelNum, getNowSeconds())
        } catch (e: IOException) {
            epg = ItvList()
            setExceptionExpireTime(getExceptionsForChunk(epgChunkNumber), channelNum, getNowSeconds())
        }

        // The chunk is marked collected even after an error or at the end of the EPG, so the
        // browse loop can move past it.
        getEpgCollectedForChunk(epgChunkNumber)[channelNum] = true
        val list = getEpgForChunk(epgChunkNumber)
        @Suppress("UNCHECKED_CAST")
        list[channelNum] = epg as ItvList<TvProgram>
        return epg
    }

}
