/*
 * Builds the short "top ten" rows as page factories: live channels, catch-up programs, movies or
 * series, recently watched channels, random channels and random VOD. Every factory ignores the
 * page, pageSize, currentContent and skippedItemsCount arguments and builds one whole list on each
 * call. All but VodTypePageFactory keep their last result in companion-object fields, shared by
 * every instance of that class. A cached list is reused while the parental lock state matches the
 * state at caching time; each class's reset() drops it so the next call rebuilds.
 */
package com.vallenex.itvfusion.tv.yourtv.topten

import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvSession
import com.vallenex.android.PagerPromise
import com.vallenex.android.backoffice.Cacheable
import com.vallenex.android.backoffice.tv.ItvProgramObject
import com.vallenex.android.backoffice.vod.ItvVodAssetObject
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.TvProgram
import com.vallenex.android.utils.ItvLog
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object TopTenPromiseUtils {
    const val TAG = "TopTenPromiseUtils"

    /**
     * Lists the current program of lineup channels in lineup order, up to ten, skipping restricted
     * and repeated programs. Both constructor arguments are force-unwrapped, so passing null
     * throws at construction.
     */
    class ChannelPageFactory(session: ItvSession?, parentObject: ItvParentObject?): PagerPromise.CategoryPageFactory(session!!, parentObject!!) {
        override suspend fun suspendGetPage(page: Int, pageSize: Int, currentContent: List<CommonInfo>, skippedItemsCount: AtomicInteger): List<CommonInfo> {
            // The cache is used only if it exists, the parental lock has not flipped since it was
            // built, and Cacheable.DEFAULT still treats responseTime as fresh.
            if (channelList != null && isParentalEnabled == session.parental!!.isLocked && !Cacheable.DEFAULT.isExpired(responseTime)) {
                return channelList!!
            }
            val epgDataManager = session.epg!!
            val channels = epgDataManager.channelLineup.toList()
            val apps = arrayListOf<CommonInfo>()
            // An empty lineup returns before the cache is written, so the next call tries again.
            if (channels.isEmpty()) return apps
            for (channel in channels) {
                // A channel whose schedule lookup throws is logged and skipped; the rest of the
                // lineup is still scanned.
                val program = try {
                    epgDataManager.suspendGetCurrentProgram(channel)
                } catch (e: Exception) {
                    ItvLog.d(TAG, "Can't find schedule for channel  $channel", e)
                    null
                }
                // contains() compares by equals, so two channels showing an equal program add it
                // only once.
                if (program != null && !program.isRestricted && !apps.contains(program)) {
                    apps.add(program)
                }
                if (apps.size == 10) break
            }
            // The cache holds its own copy, so changes to the returned list do not reach later
            // callers.
            channelList = arrayListOf<CommonInfo>().apply { addAll(apps) }
            isParentalEnabled = session.parental!!.isLocked
            responseTime = System.currentTimeMillis()
            return apps
        }

        companion object {
            private var channelList: List<CommonInfo>? = null
            private var isParentalEnabled = false
            private var responseTime: Long = 0
            @JvmStatic
            fun reset() {
                channelList = null
                isParentalEnabled = false
            }
        }
    }

    /**
     * Finds up to ten past, catch-up-enabled, unrestricted programs by probing each catch-up
     * channel at times stepping back from three hours ago.
     */
    class CatchupChannelPageFactory(session: ItvSession?, parentObject: ItvParentObject?): PagerPromise.CategoryPageFactory(session!!, parentObject!!) {
        override suspend fun suspendGetPage(page: Int, pageSize: Int, currentContent: List<CommonInfo>, skippedItemsCount: AtomicInteger): List<CommonInfo> {
            if (channelList != null && isParentalEnabled == session.parental!!.isLocked && !isExpired(responseTime)) {
                return channelList!!
            }
            val epgDataManager = session.epg
            // Oldest allowed probe distance, e.g. reverseEpgDays 7 gives 604,800,000 ms.
            val maxDiff = TimeUnit.DAYS.toMillis(session.sessionData!!.reverseEpgDays.toLong())
            val programs = arrayListOf<TvProgram>()
            val channels = epgDataManager!!.cutvChannels.toList()
            if (channels.isEmpty()) return programs
            val now = System.currentTimeMillis()
            // The first probe is one window before now, never at the current moment.
            var time = now - TIME_CONSTANT
            // Step back in three-hour windows until ten programs are found or the reverse EPG range is used up
            while (programs.size < 10) {
                for (channel in channels) {
                    val program = try {
                        epgDataManager.getProgram(channel, time)
                    } catch (e: Exception) {
                        ItvLog.d(TAG, "Can't find schedule for channel  $channel", e)
                        null
                    }
                    // isCatchupEnabled is checked against the fixed start time now, not the probe
                    // time.
                    if (program != null && !program.isRestricted && program.isCatchupEnabled(now)) {
                        if (!programs.contains(program)) programs.add(program)
                    }
                    // This break leaves only the channel loop; the while condition then ends the
                    // outer loop.
                    if (programs.size == 10) break
                }
                time -= TIME_CONSTANT
                // Example with reverseEpgDays 1 (86,400,000 ms): probes run at 3, 6 and so on up
                // to 24 hours back; after the 24-hour pass time becomes 27 hours back and the loop
                // stops, eight windows in all.
                if (time < now - maxDiff) break
            }
            channelList = arrayListOf<CommonInfo>().apply { addAll(programs) }
            isParentalEnabled = session.parental!!.isLocked
            responseTime = System.currentTimeMillis()
            return programs
        }

        /**
         * The cache counts as expired when responseTime is below the edge manager's
         * cuTVBookmarkTime, compared directly with the millisecond timestamp, or when
         * Cacheable.DEFAULT says it has expired.
         */
        private fun isExpired(responseTime: Long): Boolean {
            val ttl = session.edgeManager!!.cuTVBookmarkTime
            return responseTime < ttl || Cacheable.DEFAULT.isExpired(responseTime)
        }

        companion object {
            private var channelList: List<CommonInfo>? = null
            private var isParentalEnabled = false
            private var responseTime: Long = 0
            /**
             * Three hours in milliseconds, the step between probe times.
             */
            private const val TIME_CONSTANT = 10800000L
            @JvmStatic
            fun reset() {
                channelList = null
                isParentalEnabled = false
            }
        }
    }

    /**
     * Picks up to ten movies (isSeries false) or series (isSeries true) from the parent category,
     * fetching pages of 50. Nothing is cached, so every call fetches again.
     */
    class VodTypePageFactory(session: ItvSession?, parentObject: ItvParentObject?, private val isSeries: Boolean): PagerPromise.CategoryPageFactory(session!!, parentObject!!) {
        override suspend fun suspendGetPage(page: Int, pageSize: Int, currentContent: List<CommonInfo>, skippedItemsCount: AtomicInteger): List<CommonInfo> {
            val vods = arrayListOf<CommonInfo>()
            // Any exception during the fetch gives an empty list, not a partial one.
            return try {
                getList(arrayListOf(), 0, 50)
            } catch (e: Exception) {
                vods
            }
        }

        private suspend fun getList(vods: MutableList<CommonInfo>, page: Int, size: Int): List<CommonInfo> {
            // Restricted items are filtered by the shared pager according to filterRestricted.
            val list = PagerPromise.suspendGetPage(session, parentObject as ItvParentObject, filterRestricted, page, size)
            for (vod in list) {
                if (isSeries) {
                    if (vod is ItvVodSeriesObject) {
                        vods.add(vod)
                    } else if (vod is ItvProgramObject) {
                        // A program object counts as a series item only when it has an episode
                        // season id.
                        if (vod.getEpisodeSeasonId().isNotEmpty()) {
                            vods.add(vod)
                        }
                    }
                } else {
                    if (vod is ItvVodAssetObject) {
                        vods.add(vod)
                    } else if (vod is ItvProgramObject) {
                        // For movies the rule is reversed: only program objects without an episode
                        // season id are kept.
                        if (vod.getEpisodeSeasonId().isEmpty()) {
                            vods.add(vod)
                        }
                    }
                }
                if (vods.size >= 10) {
                    break
                }
            }
            // Fetches the next page only if fewer than ten matched and this page was full.
            // Example: page 0 returns 50 items with 4 matches, so page 1 is fetched; if page 1
            // returns 30 items, the collected matches are returned.
            return if (vods.size >= 10 || list.size != 50) vods else getList(vods, page + 1, size)
        }
    }

    /**
     * Maps the recently watched channels to their current unrestricted programs. There is no
     * ten-item break and no time-based expiry, so the cache lasts until reset() or a parental lock
     * change.
     */
    class RecentlyWatchedChannelPageFactory(session: ItvSession, parentObject: ItvParentObject): PagerPromise.CategoryPageFactory(session, parentObject) {
        override suspend fun suspendGetPage(page: Int, pageSize: Int, currentContent: List<CommonInfo>, skippedItemsCount: AtomicInteger): List<CommonInfo> {
            if (channelList != null && isParentalEnabled == session.parental!!.isLocked) {
                return channelList!!
            }
            val epgDataManager = session.epg
            // The list follows the order given by getLast10Channels.
            val channels = session.epg!!.recentlyWatchedChannelManager.getLast10Channels()
            val apps = arrayListOf<CommonInfo>()
            for (channel in channels) {
                val program = try {
                    epgDataManager!!.suspendGetCurrentProgram(channel)
                } catch (e: Exception) {
                    ItvLog.d(TAG, "Can't find schedule for channel  $channel", e)
                    null
                }
                if (program != null && !program.isRestricted && !apps.contains(program)) {
                    apps.add(program)
                }
            }
            channelList = arrayListOf<CommonInfo>().apply { addAll(apps) }
            isParentalEnabled = session.parental!!.isLocked
            return apps
        }

        companion object {
            private var channelList: List<CommonInfo>? = null
            private var isParentalEnabled = false
            @JvmStatic
            fun reset() {
                channelList = null
                isParentalEnabled = false
            }
        }
    }

    class RandomChannelPageFactory(session: ItvSession, parentObject: ItvParentObject): PagerPromise.CategoryPageFactory(session, parentObject) {
        override suspend fun suspendGetPage(page: Int, pageSize: Int, currentContent: List<CommonInfo>, skippedItemsCount: AtomicInteger): List<CommonInfo> {
            // The random selection stays fixed for later calls until reset() or a parental lock
            // change.
            if (channelList != null && isParentalEnabled == session.parental!!.isLocked) {
                return channelList!!
            }
            val epgDataManager = session.epg!!
            val channels = epgDataManager.channelLineup.toList()
            val apps = arrayListOf<CommonInfo>()
            if (channels.isEmpty()) return apps
            // Each channel is tried once, in random order, so a lineup with fewer than ten
            // programs ends too.
            for (channel in channels.shuffled()) {
                // The check comes before the lookup, so no schedule is fetched once ten programs
                // are held.
                if (apps.size == 10) break
                val program = try {
                    epgDataManager.suspendGetCurrentProgram(channel)
                } catch (e: Exception) {
                    ItvLog.d(TAG, "Can't find schedule for channel  $channel", e)
                    null
                }
                if (program != null && !program.isRestricted && !apps.contains(program)) {
                    apps.add(program)
                }
            }
            channelList = arrayListOf<CommonInfo>().apply { addAll(apps) }
            isParentalEnabled = session.parental!!.isLocked
            return apps
        }

        companion object {
            private var channelList: List<CommonInfo>? = null
            private var isParentalEnabled = false
            @JvmStatic
            fun reset() {
                channelList = null
                isParentalEnabled = false
            }
        }
    }

    /**
     * Asks the edge manager for a filtered VOD list with an empty tag list, a random value, the
     * parental lock state and 10, then caches the result.
     */
    class RandomVodPageFactory(session: ItvSession, parentObject: ItvParentObject): PagerPromise.CategoryPageFactory(session, parentObject) {
        override suspend fun suspendGetPage(page: Int, pageSize: Int, currentContent: List<CommonInfo>, skippedItemsCount: AtomicInteger): List<CommonInfo> {
            if (vodList != null && isParentalEnabled == session.parental!!.isLocked) {
                return vodList!!
            }
            val edgeManager = session.edgeManager
            val apps = arrayListOf<CommonInfo>()
            // nextInt(50) gives a value from 0 to 49, passed as the second argument of
            // suspendGetVodFilterResult.
            val random = Random()
            try {
                val tags : List<String>? = arrayListOf()
                // The cast of parentObject sits inside the try, so a parent that is not Cacheable
                // is logged and gives an empty list, like a failed request.
                apps.addAll(edgeManager!!.suspendGetVodFilterResult(tags, random.nextInt(50), session.parental!!.isLocked, 10, parentObject as Cacheable, false).filteredVodList)
            } catch (e: Exception) {
                ItvLog.d(TAG, "Can't load random vod list", e)
                return apps
            }
            // An empty fetch is cached too, so later calls return it until reset() or a
            // parental lock change. A failed fetch is not cached, so the next call tries again.
            vodList = arrayListOf<CommonInfo>().apply { addAll(apps) }
            isParentalEnabled = session.parental!!.isLocked
            return apps
        }

        companion object {
            /**
             * Shared by every instance; null means the next call fetches.
             */
            private var vodList: List<CommonInfo>? = null
            private var isParentalEnabled = false
            @JvmStatic
            fun reset() {
                vodList = null
                isParentalEnabled = false
            }
        }
    }
}
