/*
 * Keeps a session's live TV channel lineups and programme guide (EPG) data, and answers channel,
 * schedule and detail lookups against them. The companion create builds the instance, loads the
 * channels from the edge manager, derives the live lineup from the received one, and creates the
 * EPG cache provider that most schedule queries delegate to. Filtered lineups (non-adult,
 * catch-up, directly playable, EAS) are computed on first read and kept in nullable fields, which
 * the live lineup setter clears. Detail lookups go through get, which checks time-bucketed caches
 * before fetching, and schedule pages are queued as runnables or coroutines per channel.
 */
package com.vallenex.android.backoffice.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.Message
import androidx.core.util.Pair
import com.vallenex.android.AbsDataManager
import com.vallenex.android.ItvJSONParser
import com.vallenex.android.ItvList
import com.vallenex.android.ItvRootObject
import com.vallenex.android.ItvSession
import com.vallenex.android.ParentalControlManager
import com.vallenex.android.PreferenceSetting
import com.vallenex.android.R
import com.vallenex.android.backoffice.ItvEdgeManager
import com.vallenex.android.backoffice.session.SessionDataManager
import com.vallenex.android.backoffice.vod.ItvTrailerObject
import com.vallenex.android.cachers.ImageRequest
import com.vallenex.android.constants.ImageUsage
import com.vallenex.android.constants.ItvObjectType
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.PlayableResource
import com.vallenex.android.interfaces.TvAsset
import com.vallenex.android.interfaces.TvChannel
import com.vallenex.android.interfaces.TvChannelUnit
import com.vallenex.android.interfaces.TvProgram
import com.vallenex.android.interfaces.VideoDetails
import com.vallenex.android.ppv.Ppv
import com.vallenex.android.throwables.ChannelMissingException
import com.vallenex.android.throwables.EdgeCommException
import com.vallenex.android.toJsonArray
import com.vallenex.android.utils.Functions
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.ImagePromise
import com.vallenex.android.utils.async.Present
import com.vallenex.android.utils.async.Promise
import com.vallenex.android.utils.async.PromiseGroup
import com.vallenex.android.utils.async.SuspendCallable
import com.vallenex.android.utils.debug.FrequencyMeter
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private and throws InstantiationException when the edge manager has no
 * LIVE_TV root, so instances come only from the companion create, which also runs the first lineup
 * load.
 */
class EpgDataManager @Throws(InstantiationException::class) private constructor(
    context: Context,
    session: ItvSession,
    private val sessionDataManager: SessionDataManager,
    edgeManager: ItvEdgeManager,
    private val parentalControlManager: ParentalControlManager,
    preferences: SharedPreferences
) : AbsDataManager(session, edgeManager) {

    /**
     * Set in init, which throws if no root is found, so the !! dereferences below hold after
     * construction; resync can replace it with another manager's root.
     */
    private var rootObject: ItvRootObject? = null
    /**
     * Every channel the server returned, PPV channels included. Channel indices passed to the
     * cache provider are positions in this array, not in the displayed lineup.
     */
    private var receivedLineup = emptyArray<TvChannel>()
    /**
     * Subset of the received lineup with the LIVE and LIVE_LINK types, plus PPV when PPV is
     * enabled; it is the base for the displayed and filtered lineups.
     */
    private var liveChannelLineup = emptyArray<TvChannel>()
    /**
     * Each nullable lineup below means "not computed yet"; its getter fills it on first read, and
     * the channelLineup setter or resync sets it back to null.
     */
    private var nonAdultChannelLineup: Array<TvChannel>? = null
    private var easNonAdultChannelLineup: Array<TvChannel>? = null
    private var nonAdultCutvChannelLineup: Array<TvChannel>? = null
    private var allCutvChannelLineup: Array<TvChannel>? = null
    private var nonAdultHlsChannelLineup: Array<TvChannel>? = null
    private var allHlsChannelLineup: Array<TvChannel>? = null

    var currentLineupName: String? = null

    /**
     * Time the cache provider was last rebuilt; with epgRefreshIntervalMillis it decides when
     * invalidateCache and checkInvalidateCache build a new provider.
     */
    private var cacheProviderCrateTs: Long = 0
    private var cacheProvider: EpgCacheProvider? = null
    /**
     * True when the last setReceivedLineup call got different contents; it forces the next
     * invalidateCache() to rebuild the provider and is cleared there.
     */
    private var receivedLineupUpdated = false
    /**
     * Set in init from a preference given in minutes, for example 15 minutes gives 900,000 ms.
     */
    private var epgRefreshIntervalMillis: Long = 0

    /**
     * Channel details keyed by uri; invalidateCache replaces it with an empty map.
     */
    private var channelsCache: HashMap<String, TvChannel>? = null
    /**
     * Schedule details are split by time: getFromCache picks the map by whether the programme has
     * ended, is running or is still to come, while putProgramInCache writes only the future map.
     */
    private var pastSchedulesCache: HashMap<TvProgram, VideoDetails>? = null
    private var presentSchedulesCache: HashMap<TvProgram, VideoDetails>? = null
    private var futureSchedulesCache: HashMap<TvProgram, VideoDetails>? = null
    /**
     * Read from sessionDataManager.hasReverseEpg in init, or copied from another manager by
     * resync.
     */
    var isReverseEpgEnabled = false
        private set
    @JvmField
    var minTime: Long = 0
    @JvmField
    var maxTime: Long = 0
    /**
     * Request and response timestamps compared by hasNewData to tell whether a page may have
     * changed since it was last read.
     */
    private var epgLastRequestTime: Long = 0
    private var epgLastResponseTime: Long = 0

    private var optEpgPageCount: Long = 0
    private val optPageMeter = FrequencyMeter(5000, 10)

    /**
     * Shared favourite-label channel list promise; suspendReloadChannelLineup clears it so the
     * next request rebuilds the lists against the new lineup.
     */
    private var mChannelListPromise: Promise<List<ChannelListObject>>? = null

    /**
     * Built in init and filled from shared preferences by create after the first lineup load.
     */
    val recentlyWatchedChannelManager: RecentlyWatchedChannelManager

    /**
     * channelPattern matches the localized channel keyword case-insensitively;
     * channelNumberPattern matches that keyword followed by a space and digits.
     */
    private val channelPattern: Pattern
    private val channelNumberPattern: Pattern
    private val timeFormatter = SimpleDateFormat("dd-MMM HH:mm", Locale.ROOT)

    /**
     * Keeps channels whose adult flag is anything other than 1, so 0 or any other value counts as
     * non-adult.
     */
    private val isNonAdult = Functions.Predicate<TvChannel> { channel -> channel.adult != 1 }

    /**
     * Compares contents element by element before replacing, so a refresh with the same channels
     * leaves the flag false and does not force a provider rebuild. An earlier true that
     * invalidateCache has not yet consumed is overwritten by this call.
     */
    private fun setReceivedLineup(lineup: Array<TvChannel>) {
        receivedLineupUpdated = !receivedLineup.contentEquals(lineup)
        ItvLog.d(
            TAG,
            "setReceivedLineup() (updated: $receivedLineupUpdated) (new size: ${lineup.size}) (old size: ${receivedLineup.size}"
        )
        receivedLineup = lineup
    }

    /**
     * Reuses mChannelListPromise when present; otherwise it parses the favourite lists on the
     * network bus, waits for every list's paging promise, and keeps only lists whose first page is
     * non-empty, in their original order.
     */
    private fun getChannelListPromise(): Promise<List<ChannelListObject>> {
        val channelListPromise = mChannelListPromise ?: session.bus.network
            .makePromise { Promise.forValue(parseChannelLists()) }
            .alsoPromise<List<ChannelListObject>> { channelLists ->
                PromiseGroup({ futures ->
                    val nonEmptyLists = ArrayList<ChannelListObject>()
                    // The futures were built by mapping channelLists in order, so index i of
                    // futures belongs to channelLists[i]. For lists A, B, C whose paging results
                    // are [x], [] and an error, only A is kept.
                    for (i in futures.indices) {
                        try {
                            if ((futures[i].get() as List<*>).isNotEmpty()) {
                                nonEmptyLists.add(channelLists[i])
                            }
                        } catch (t: Throwable) {
                            // channel lists that cannot be resolved are left out
                        }
                    }
                    Present(nonEmptyLists)
                }, channelLists.map { it.pagingPromise })
            }
        // A newly built promise is stored for later calls; when the stored one is reused,
        // forgetResult is called on it with FAILURES_ONLY.
        if (mChannelListPromise != channelListPromise) {
            mChannelListPromise = channelListPromise
        } else {
            channelListPromise.forgetResult(Promise.Amnesia.FAILURES_ONLY)
        }
        // Both the value handler and the error handler go through addAllChannels, so the result
        // starts with the all-channels entry; when loading fails, that entry is the only one.
        val promise = channelListPromise.also2(
            { channelLists -> addAllChannels(channelLists) },
            { _ -> addAllChannels(emptyList()) }
        )
        promise.tag = "channelListPromise"
        return promise
    }

    /**
     * Filters the lists again by each list's channels promise, whose value is read as an array,
     * and keeps only lists with at least one channel. The leading all-channels entry goes through
     * the same check, and unresolvable lists are dropped.
     */
    fun promiseChannelLists(): Promise<List<ChannelListObject>> =
        getChannelListPromise().alsoPromise { channelLists ->
            PromiseGroup({ futures ->
                val nonEmptyLists = ArrayList<ChannelListObject>()
                for (i in futures.indices) {
                    try {
                        if ((futures[i].get() as Array<*>).isNotEmpty()) {
                            nonEmptyLists.add(channelLists[i])
                        }
                    } catch (t: Throwable) {
                        // channel lists that cannot be resolved are left out
                    }
                }
                Present(nonEmptyLists)
            }, channelLists.map { it.channels })
        }

    @Throws(EdgeCommException::class, IOException::class, InterruptedException::class, JSONException::class)
    private fun parseChannelLists(): List<ChannelListObject> {
        val allFavoriteLabels = edgeManager.getAllFavoriteLabels()
        val list = ArrayList<ChannelListObject>()
        for (i in 0 until allFavoriteLabels.length()) {
            val jsonObject = allFavoriteLabels.getJSONObject(i)
            if (jsonObject.has("type") && jsonObject.getString("type") == "CHANNEL") {
                val id = jsonObject.getString("id")
                try {
                    list.add(ChannelListObject(jsonObject.getString("name"), id, this))
                } catch (e: Exception) {
                    // labels that cannot be turned into channel lists are skipped
                }
            }
        }
        return list
    }

    /**
     * Copies the input into a mutable list and inserts the all-channels object built from this at
     * index 0, so the caller's list is not modified.
     */
    private fun addAllChannels(channelLists: List<ChannelListObject>): Promise<List<ChannelListObject>> {
        return Promise.forValue(channelLists.toMutableList().also { list ->
            list.add(0, ChannelListObject(this))
        })
    }

    /**
     * The getter picks, in order: the EAS lineup while EAS is active, the non-adult live subset
     * when restricted, otherwise the full live lineup. The setter ignores an array with the same
     * contents, keeping the cached subsets; any other value clears every subset derived from the
     * live lineup.
     */
    var channelLineup: Array<TvChannel>
        get() = if (ItvSession.instance.easController.isEasActive) easChannelLineup else if (isRestricted) nonAdultChannels else liveChannelLineup
        set(newLineup) {
            if (!newLineup.contentEquals(liveChannelLineup)) {
                liveChannelLineup = newLineup
                nonAdultChannelLineup = null
                nonAdultCutvChannelLineup = null
                nonAdultHlsChannelLineup = null
                allCutvChannelLineup = null
                allHlsChannelLineup = null
            }
        }

    /**
     * Size of the full live lineup, with no EAS or parental filtering, so it can differ from
     * channelLineup.size.
     */
    val channelLineupSize: Int
        get() = liveChannelLineup.size

    /**
     * Returns the received array itself rather than a copy.
     */
    val allChannels: Array<TvChannel>
        get() = receivedLineup

    /**
     * Built from the received lineup, so it also holds channel types that the live lineup drops,
     * with adult channels removed when adult content is not allowed or the parental lock is on.
     */
    val easChannelLineup: Array<TvChannel>
        get() = if (!parentalControlManager.isAdultChannelsAllowed || parentalControlManager.isLocked) easNonAdultChannels else receivedLineup

    /**
     * Derived from the received lineup, so the live lineup setter does not clear it; resync does.
     */
    private val easNonAdultChannels: Array<TvChannel>
        get() = easNonAdultChannelLineup ?: getChannels(receivedLineup, isNonAdult).also { easNonAdultChannelLineup = it }

    private val nonAdultChannels: Array<TvChannel>
        get() = nonAdultChannelLineup ?: getChannels(liveChannelLineup, isNonAdult).also {
            nonAdultChannelLineup = it
            ItvLog.d(TAG, "there are only ${it.size} non restricted channels")
        }

    /**
     * Catch-up enabled subset of the live lineup, cached until the live lineup changes.
     */
    private val allCutvChannels: Array<TvChannel>
        get() = allCutvChannelLineup ?: getChannels(liveChannelLineup) { it.isCatchupEnabled }.also { allCutvChannelLineup = it }

    /**
     * Derived from allCutvChannels, so filling it also fills that cache.
     */
    private val nonAdultCutvChannels: Array<TvChannel>
        get() = nonAdultCutvChannelLineup
            ?: getChannels(allCutvChannels, isNonAdult).also { nonAdultCutvChannelLineup = it }

    /**
     * Only the parental lock is checked here; the adult-allowed setting does not affect this list.
     */
    val cutvChannels: Array<TvChannel>
        get() = if (parentalControlManager.isLocked) nonAdultCutvChannels else allCutvChannels

    /**
     * When restricted, this returns the non-adult live lineup instead of a filtered form of the
     * argument; otherwise it returns the argument as given.
     */
    fun getAllChannelsFromChannelList(channelListChannels: Array<TvChannel>): Array<TvChannel> = if (!parentalControlManager.isAdultChannelsAllowed || parentalControlManager.isLocked) nonAdultChannels else channelListChannels

    /**
     * Unlike the method above, this filters the given list itself, removing adult channels under
     * the same restriction test.
     */
    fun getParentalControlChannelListChannels(channelListChannels: Array<TvChannel>): Array<TvChannel> {
        if (!parentalControlManager.isAdultChannelsAllowed || parentalControlManager.isLocked) {
            return getChannels(channelListChannels, isNonAdult)
        }
        return channelListChannels
    }

    /**
     * Subset of the live lineup whose channels are playable directly, cached until the live lineup
     * changes.
     */
    private val allHlsChannels: Array<TvChannel>
        get() = allHlsChannelLineup ?: getChannels(liveChannelLineup) { it.isPlayableDirectly }.also { allHlsChannelLineup = it }

    private val isRestricted: Boolean
        get() = !parentalControlManager.isAdultChannelsAllowed || parentalControlManager.isLocked

    // resolves a lineup for the channel, failing when the channel is in none of the known lineups
    fun ensureChannelLineup(channel: TvChannel, currentLineup: Array<TvChannel>): Promise<Array<TvChannel>> =
        edgeManager.bus.cpu.makePromise {
            var channels = currentLineup
            if (findChannel(channel, channels) == -1) {
                channels = channelLineup
                val channelIndex = findChannel(channel, channels)
                if (channelIndex == -1) {
                    // Equal sizes are taken to mean the displayed and received lineups hold the
                    // same channels, so the earlier -1 is reused instead of searching again.
                    val receivedIndex = if (channels.size != receivedLineup.size) findChannel(channel, receivedLineup) else channelIndex
                    if (receivedIndex == -1) {
                        throw ChannelMissingException(channel)
                    }
                }
            }
            Promise.forValue(channels)
        }

    @Deprecated(
        "Use Kotlin coroutines.",
        ReplaceWith("suspendReloadChannelLineup()", "com.vallenex.android.backoffice.tv.EpgDataManager")
    )
    /**
     * Blocks the calling thread with runBlocking until the suspending reload finishes.
     */
    @Throws(EdgeCommException::class, IOException::class, InterruptedException::class)
    fun reloadChannelLineup() = runBlocking { suspendReloadChannelLineup() }

    /**
     * Order matters: the root's children and the channel list promise are cleared first, then
     * channels are fetched, the received and live lineups are set, and the caches are invalidated
     * against the new received lineup.
     */
    suspend fun suspendReloadChannelLineup() {
        rootObject!!.invalidateChildren()
        mChannelListPromise = null
        // Asks for page 0 with size 1000 and sends no further page request. Mobile devices request
        // only LIVE and EAS types, and the content type switches to live_ppv when PPV is enabled.
        val list = edgeManager.suspendRequestCollection(
            "epg", "channels",
            mapOf(
                "page" to 0,
                "size" to 1000,
                "restricted" to false,
                "showAdultContent" to session.isAdultChannelsAllowed,
                "channelTypes" to (if (session.isMobileDevice) REQUESTED_CHANNEL_TYPES_MOBILE else REQUESTED_CHANNEL_TYPES),
                "contentType" to (if (sessionDataManager.isPpvEnabled) "live_ppv" else "live_tv")
            )
        ) as List<Map<String, Any?>>
        val channels = list.toJsonArray()
        // PPV channels are merged into the JSON array before parsing, so they enter the received
        // lineup as ItvChannelObject entries like the other channels.
        val lineup = ItvList<TvChannel>().parseFromJSONArray(
            Ppv.addPpvChannels(sessionDataManager, channels),
            ItvChannelObject::class.java
        )
        setReceivedLineup(lineup.toTypedArray())
        channelLineup = getAllLiveTvChannels(receivedLineup)

        // The provider is rebuilt only when it is missing, the received contents changed, or the
        // refresh interval has passed; the detail caches are cleared in every case.
        invalidateCache()
        channelLineup
    }

    /**
     * These delegates dereference cacheProvider with !!, which is set by the invalidateCache call
     * inside the first lineup reload that create performs.
     */
    fun getNextProgramStartTime(channel: TvChannel?): Long = cacheProvider!!.getNextProgramStartTime(channel)

    fun getNextEpgUpdateTime(currentTime: Long): Long = cacheProvider!!.getNextEpgUpdateTime(currentTime)

    fun getLastProgramStartTime(channelNum: Int): Long = cacheProvider!!.getLastProgramStartTime(channelNum)

    fun isEpgCollected(channelIndex: Int, start: Long, spanSeconds: Int): Boolean = cacheProvider!!.isEpgCollected(channelIndex, start, spanSeconds)

    /**
     * Checks and requests a one-second span at the given time, with the channel indexed in the
     * received lineup. It returns true whenever that span is not yet collected, even if a request
     * for it is already in flight and none is started.
     */
    fun collectEpg(channel: TvChannel?, time: Long): Boolean {
        val channelIndex = findChannel(channel, receivedLineup)
        if (!isEpgCollected(channelIndex, time, 1)) {
            getMultithreadedEpgPage(channelIndex, 1, time, 1, receivedLineup, defaultScheduleBrowseClass)
            return true
        }
        return false
    }

    private fun isEndOfEpgReached(channelNum: Int): Boolean = cacheProvider!!.isEndOfEpgReached(channelNum)

    private fun isEpgBeingRequestedFor(channelIndex: Int, start: Long, spanSeconds: Int): Boolean = cacheProvider!!.isEpgBeingRequestedFor(channelIndex, start, spanSeconds)

    private fun setEpgBeingRequestedFor(channelIndex: Int, start: Long, spanSeconds: Int) {
        cacheProvider!!.setEpgBeingRequestedFor(channelIndex, start, spanSeconds)
    }

    fun getChannelBrowseRunnable(channel: TvChannel?, start: Long, spanSeconds: Int, clazz: Class<out TvProgram>?): Runnable =
        cacheProvider!!.getChannelBrowseRunnable(channel, start, spanSeconds, clazz)

    /**
     * At run time, each schedule whose cached copy already has exactly class clazz is skipped; the
     * remaining uris go into one bulk request, and each result gets its channel and is stored in
     * the provider. Listeners are notified only when at least one stored schedule changed, so a
     * bulk call that fails outright sends no notification.
     */
    private fun getBulkScheduleGetRunnable(schedules: ItvList<TvProgram>, clazz: Class<out TvProgram>): Runnable = Runnable {
        ItvLog.d(TAG, "Executing the bulk get runnable, initial request is for ${schedules.size} schedules")
        var uris: ArrayList<String>? = null
        for (program in schedules) {
            val schedule = getSchedule(program)
            // The class is compared exactly, so a cached instance of a subclass of clazz is still
            // fetched again.
            if (schedule != null && schedule.javaClass == clazz) {
                continue
            }
            if (uris == null) {
                uris = ArrayList()
            }
            uris.add(program.uri)
        }
        if (uris != null) {
            ItvLog.d(TAG, "Only ${uris.size} are not instances of ${clazz.simpleName}")
            var updated = false
            // Only EdgeCommException and IOException are caught and passed to the notification;
            // other exceptions leave the runnable.
            val error: Exception? = try {
                val received = ItvList<TvProgram>().parseFromJSONArray(edgeManager.getAsBulk(uris.toTypedArray(), rootObject!!), clazz)
                ItvLog.d(TAG, "received ${received.size} schedules from the bulk get request")
                for (program in received) {
                    setChannelForProgram(program)
                    if (setSchedule(program)) {
                        updated = true
                    }
                }
                null
            } catch (e: EdgeCommException) {
                e
            } catch (e: IOException) {
                e
            }
            if (updated) {
                notifyForUpdate(null, error)
            }
        }
    }

    /**
     * Resolves the channel by id in the received lineup, then scans that channel's cached EPG for
     * a matching uri; it returns null when the channel or the uri is not found.
     */
    private fun getSchedule(schedule: TvProgram): TvProgram? {
        val channelIndex = findChannelWithId(schedule.channelId)
        if (channelIndex != -1) {
            for (program in getChannelEpg(channelIndex)) {
                if (program.uri == schedule.uri) {
                    return program
                }
            }
        }
        return null
    }

    private fun setSchedule(schedule: TvProgram): Boolean = cacheProvider!!.setSchedule(schedule)

    private fun getChannelEpg(channelNum: Int): ItvList<TvProgram> = cacheProvider!!.getChannelEpg(channelNum)

    /**
     * Indexes the displayed lineup, whose positions differ from received lineup indices; an index
     * out of range gives null.
     */
    fun getChannel(channelNum: Int): TvChannel? = getChannel(channelNum, channelLineup)

    fun getChannel(channelNum: Int, lineup: Array<TvChannel>): TvChannel? =
        if (channelNum >= 0 && channelNum < lineup.size) lineup[channelNum] else null

    /**
     * Searches the received lineup, so it also finds channels hidden from the displayed one.
     */
    fun getChannelByUri(uri: String): TvChannel? {
        for (channel in receivedLineup) {
            if (channel.uri == uri) {
                return channel
            }
        }
        return null
    }

    @Throws(EpgNotCollectedException::class)
    fun getCurrentScheduledProgram(channel: TvChannel?): TvProgram? = getScheduledProgram(channel, System.currentTimeMillis())

    @Throws(EpgNotCollectedException::class)
    fun getScheduledProgram(channel: TvChannel?, lookupTimeMs: Long): TvProgram? {
        val channelIndex = findChannel(channel, receivedLineup)
        if (channelIndex == -1) return null
        val channelEpg = getChannelEpg(channelIndex)
        val epgEndReached = isEndOfEpgReached(channelIndex)
        val count = channelEpg.size
        if (epgEndReached) {
            // The first and last entries are treated as the earliest and latest programmes of the
            // channel's cached EPG.
            if (count == 0 || channelEpg[0].startDateTime > lookupTimeMs) {
                return null
            } else if (channelEpg[count - 1].startDateTime + channelEpg[count - 1].duration * 1000L < lookupTimeMs) {
                return null
            }
        }
        // For a programme starting at 10:00 with duration 1800, lookups from 10:00 up to
        // 10:29:59.999 match it; 10:30 exactly does not.
        for (i in 0 until count) {
            if (channelEpg[i].startDateTime <= lookupTimeMs) {
                if (channelEpg[i].startDateTime + channelEpg[i].duration * 1000L > lookupTimeMs) {
                    return channelEpg[i]
                }
            }
        }
        throw EpgNotCollectedException(channel)
    }

    @Throws(EdgeCommException::class, IOException::class, InstantiationException::class)
    suspend fun suspendGetCurrentProgram(channel: TvChannel?) = getTvAssetObject(channel, System.currentTimeMillis())

    @Deprecated(
        "Use Kotlin coroutines.",
        ReplaceWith("suspendGetCurrentProgram(channel)", "com.vallenex.android.backoffice.tv.EpgDataManager")
    )
    @Throws(EdgeCommException::class, IOException::class, InstantiationException::class, InterruptedException::class)
    fun getCurrentProgram(channel: TvChannel?) = runBlocking { suspendGetCurrentProgram(channel) }

    /**
     * A browsed programme that is already a full asset object is returned directly; otherwise its
     * details are fetched through get.
     */
    @Throws(EdgeCommException::class, IOException::class, InstantiationException::class)
    suspend fun getProgram(channel: TvChannel?, lookupTimeMs: Long): ItvTvAssetObject? {
        val program = browseProgram(channel, lookupTimeMs) ?: return null
        if (program is ItvTvAssetObject) {
            return program
        }
        return get<ItvTvAssetObject>(program)
    }

    fun promiseCurrentProgram(channel: TvChannel): Promise<TvProgram?> = promiseProgram(channel, System.currentTimeMillis())

    /**
     * A null programme is turned into a NullPointerException failure, so consumers see an error
     * rather than a null value.
     */
    fun promiseProgram(channel: TvChannel, lookupTimeMs: Long): Promise<TvProgram?> {
        return session.makePromise("promiseProgram", SuspendCallable.create {
            val program = browseProgram(channel, lookupTimeMs)
            if (program != null) {
                Promise.forValue(program)
            } else {
                Promise.forError(NullPointerException("No program for channel: $channel"))
            }
        })
    }

    fun promiseTvAsset(channel: TvChannel, lookupTimeMs: Long): Promise<TvAsset?> {
        return session.makePromise("promiseProgram", SuspendCallable.create {
            val program = browseProgram(channel, lookupTimeMs)
            if (program != null) {
                Promise.forValue(getTvAssetObject(program))
            } else {
                Promise.forError(NullPointerException("No program for channel: $channel"))
            }
        })
    }

    @Throws(EdgeCommException::class, IOException::class)
    suspend fun browseProgram(channel: TvChannel?, lookupTimeMs: Long): TvProgram? {
        try {
            return getScheduledProgram(channel, lookupTimeMs)
        } catch (epgNotCollectedException: EpgNotCollectedException) {
            val channelIndex = findChannel(channel, receivedLineup)
            if (channelIndex == -1) return null
            val timeSpan = getTimeSpan(channelIndex, lookupTimeMs, 1)
            if (timeSpan.size != 0) {
                val program = timeSpan[0]
                collectEpg(channel, lookupTimeMs)
                return program
            }
        }
        val list = ItvList<TvProgram>().parseFromJSONArray(
            edgeManager.getCurrentEpgSchedule(channel!!),
            ItvProgramObject::class.java
        )
        setChannelForProgram(list, channel)
        val program = if (list.size != 0) list[0] else null
        // Requests collection for the lookup time so that later calls can be answered from the
        // cache.
        collectEpg(channel, lookupTimeMs)
        return program
    }

    /**
     * Does not wait on the network: on a cache gap it returns the first cached programme in a
     * one-second span, or null, and requests collection in the background. The return inside let
     * leaves the whole function.
     */
    fun getCurrentAvailableProgram(channel: TvChannel?, lookupTimeMs: Long = System.currentTimeMillis()): TvProgram? {
        return try {
            getScheduledProgram(channel, lookupTimeMs)
        }
        catch (epgNotCollectedException: EpgNotCollectedException) {
            findChannel(channel, receivedLineup).let { channelIndex ->
                if (channelIndex == -1) return null
                getTimeSpan(channelIndex, lookupTimeMs, 1).let { timeSpan ->
                    collectEpg(channel, lookupTimeMs)
                    if (timeSpan.size == 0) null else timeSpan[0]
                }
            }
        }
    }

    @Throws(EdgeCommException::class, IOException::class, InstantiationException::class)
    suspend fun getTvAssetObject(channel: TvChannel?, lookupTimeMs: Long): ItvTvAssetObject? = withContext(Dispatchers.IO) {
        val program = browseProgram(channel, lookupTimeMs) ?: return@withContext null
        if (program is ItvTvAssetObject) program else get<CommonInfo>(program) as? ItvTvAssetObject
    }

    @Throws(EdgeCommException::class, IOException::class, InstantiationException::class)
    suspend fun getTvAssetObject(itvObject: CommonInfo): ItvTvAssetObject? {
        return when (itvObject.type) {
            ItvObjectType.TV_SCHEDULE -> get<ItvTvAssetObject>(itvObject) as ItvTvAssetObject
            ItvObjectType.TV_CHANNEL -> suspendGetCurrentProgram(itvObject as ItvChannelObject)
            else -> {
                ItvLog.w(TAG, "Unexpected type: ${itvObject.type.name}")
                null
            }
        }
    }

    fun getMultithreadedEpgPage(startingChannel: Int, channelSpan: Int, startDateTime: Long, timeSpan: Int, lineup: Array<TvChannel>) {
        getMultithreadedEpgPage(startingChannel, channelSpan, startDateTime, timeSpan, lineup, defaultScheduleBrowseClass)
    }

    /**
     * Walks channelSpan positions from startingChannel through the given lineup with wrap-around,
     * then works on each channel by its received lineup index. A span not yet collected and not in
     * flight is marked in flight before its browse is scheduled, so a later call skips it. With
     * VideoDetails classes, already collected non-detail programmes are gathered for one bulk
     * fetch.
     */
    fun getMultithreadedEpgPage(
        startingChannel: Int,
        channelSpan: Int,
        start: Long,
        spanSeconds: Int,
        lineup: Array<TvChannel>,
        clazz: Class<out TvProgram>
    ) {
        if (lineup.isEmpty()) return
        val pageRequestTimeStamp = System.currentTimeMillis()
        val scheduleIsVideoDetails = VideoDetails::class.java.isAssignableFrom(clazz)
        var bulkRequest: ItvList<TvProgram>? = null
        for (i in 0 until channelSpan) {
            // Kotlin's % keeps the sign, so a negative result is shifted up: with size 10, start
            // -2 and span 3, the indices are 8, 9 and 0.
            var channelIndex = (startingChannel + i) % lineup.size
            if (channelIndex < 0) channelIndex += lineup.size
            val channel = lineup[channelIndex]
            // the index is determined based on the receivedLineup NOT the lineup
            channelIndex = findChannel(channel, receivedLineup)
            if (channelIndex == -1) {
                ItvLog.w(TAG, "getMultithreadedEpgPage() ignore request EPG", ChannelMissingException(channel))
                // A channel missing from the received lineup ends the whole call, so later
                // channels and the bulk fetch are not scheduled.
                return
            }
            if (!isEpgCollected(channelIndex, start, spanSeconds)) {
                if (!isEpgBeingRequestedFor(channelIndex, start, spanSeconds)) {
                    setEpgBeingRequestedFor(channelIndex, start, spanSeconds)
                    // For a VideoDetails class, the browse uses its direct superclass, and the
                    // bulk pass later fetches the full clazz for what was collected.
                    val browseGetClass = if (scheduleIsVideoDetails) {
                        clazz.superclass as Class<out TvProgram>
                    }
                    else clazz
                    // The second priority is received lineup size minus index, for example 97 for
                    // index 3 in a lineup of 100.
                    executeRunnable(
                        getChannelBrowseRunnable(channel, start, spanSeconds, browseGetClass),
                        pageRequestTimeStamp,
                        (receivedLineup.size - channelIndex).toLong()
                    )
                }
            }
            else if (scheduleIsVideoDetails) {
                getCollectedEpg(channelIndex, start, spanSeconds).forEach { program ->
                    if (!VideoDetails::class.java.isAssignableFrom(program.javaClass)) {
                        if (bulkRequest == null) bulkRequest = ItvList()
                        bulkRequest!!.add(program)
                    }
                }
            }
        }
        if (bulkRequest != null) {
            ItvLog.d(TAG, "scheduling a bulk get for " + bulkRequest!!.size + " schedules")
            // The bulk fetch shares the page timestamp and uses 0 as its second priority.
            execute(getBulkScheduleGetRunnable(bulkRequest!!, clazz), pageRequestTimeStamp, 0L)
        }
    }

    /**
     * A SuspendRunnable is launched as a coroutine in the network scope, which ignores both
     * priority values; any other runnable goes to execute with them.
     */
    private fun executeRunnable(
        runnable: Runnable,
        pageRequestTime: Long,
        offset: Long
    ) {
        if (runnable is SuspendRunnable) {
            ItvSession.instance.bus.network.scope.launch {
                runnable.suspendRun()
            }
        }
        else {
            execute(runnable, pageRequestTime, offset)
        }
    }

    private fun getCollectedEpg(channelIndex: Int, start: Long, spanSeconds: Int): List<TvProgram> = cacheProvider!!.getCollectedEpg(channelIndex, start, spanSeconds)

    private fun setChannelForProgram(nextPageList: ItvList<out TvProgram>, channel: TvChannel?) {
        for (program in nextPageList) {
            program.setChannel(channel)
        }
    }

    /**
     * Resolves the channel by id in the received lineup; an unknown id sets a null channel, and a
     * null program throws through the !!.
     */
    fun setChannelForProgram(program: TvProgram?) {
        program!!.setChannel(getChannelWithId(program.channelId))
    }

    fun setChannelForProgram(list: List<TvProgram>) {
        for (program in list) {
            setChannelForProgram(program)
        }
    }

    fun <T : TvProgram> setChannelForProgram(array: Array<T>) {
        for (program in array) {
            setChannelForProgram(program)
        }
    }

    /**
     * The result is reset with the span as requested, and only then is the span cut to the end of
     * the lineup: with 50 channels, start 45 and span 10, only 5 rows are filled. Rows for
     * channels missing from the received lineup are left as reset made them, and the recordings
     * manager, when present, marks recordings on the page.
     */
    fun optEpgPage(startingChannel: Int, channelSpan: Int, startDateTime: Long, timeSpanSeconds: Int, lineup: Array<TvChannel>, result: EpgPage): EpgPage {
        var channelSpan = channelSpan
        epgLastRequestTime = System.currentTimeMillis()
        result.reset(startingChannel, channelSpan, startDateTime)
        if (startingChannel + channelSpan > lineup.size) {
            channelSpan = lineup.size - startingChannel
        }
        for (i in 0 until channelSpan) {
            val channelNum = findChannel(lineup[startingChannel + i], receivedLineup)
            if (channelNum != -1) {
                result.set(i, getTimeSpan(channelNum, startDateTime, timeSpanSeconds))
            }
        }
        val recordingsManager = session.recordings_v3
        recordingsManager?.launchMarkForRecordings(result)
        return result
    }

    /**
     * True when the page parameters changed, or when a response was stamped at or after the last
     * request: a request at 1000 and a notification at 1200 give true, while a new request at 1500
     * with no later notification gives false.
     */
    fun hasNewData(startingChannel: Int, channelSpan: Int, startDateTime: Long, result: EpgPage): Boolean {
        return !result.equalsPage(startingChannel, channelSpan, startDateTime) || epgLastRequestTime <= epgLastResponseTime
    }

    private fun getTimeSpan(channelNum: Int, startDateTime: Long, timeSpan: Int): ItvList<TvProgram> = cacheProvider!!.getTimeSpan(channelNum, startDateTime, timeSpan)

    fun getStartTime(): Long = getStartTime(DEFAULT_EPG_TIME_SLOT)

    /**
     * Floors now minus the reverse EPG window to a multiple of timeSpan counted from the epoch:
     * with 30-minute slots, 10:47 becomes 10:30 in UTC terms.
     */
    fun getStartTime(timeSpan: Long): Long = (System.currentTimeMillis() - sessionDataManager.reverseEpgMillis).let { nowMinusHours ->
        nowMinusHours / timeSpan * timeSpan // makes the date lowest value in the specific timespan
    }

    /**
     * Searches the displayed lineup, unlike findChannelWithId, which searches the received one.
     */
    fun findChannel(channel: TvChannel?) = findChannel(channel, channelLineup)

    /**
     * Returns the first received lineup index with this channel id, or -1.
     */
    fun findChannelWithId(id: String): Int {
        for (i in receivedLineup.indices) {
            if (receivedLineup[i].channelId == id) return i
        }
        return -1
    }

    fun getChannelWithId(id: String): TvChannel? {
        val index = findChannelWithId(id)
        return if (index == -1) null else receivedLineup[index]
    }

    /**
     * Searches the displayed lineup and returns the first channel with that number.
     */
    fun findChannelByNumber(channelNum: Int): TvChannel? {
        for (channel in channelLineup) {
            if (channel.channelIntNumber == channelNum) return channel
        }
        return null
    }

    val root: ItvRootObject?
        get() = rootObject

    fun getBitmap(itvObject: CommonInfo, width: Int, height: Int, msg: Message?) {
        getBitmap(itvObject, itvObject.defaultImageUsage, width, height, msg)
    }

    /**
     * Builds the image request with the given size, usage and message, and hands it to the
     * session's image manager.
     */
    fun getBitmap(itvObject: CommonInfo?, usage: ImageUsage?, width: Int, height: Int, msg: Message?) {
        val request = ImageRequest.Builder(edgeManager, width, height).setCommonInfo(itvObject)
            .setImageUsage(usage).setMessage(msg).build()
        session.imageManager.displayImage(request)
    }

    /**
     * Returns a promise around the unbuilt request builder; nothing is built or displayed here.
     */
    fun getBitmap(
        itvObject: CommonInfo?,
        width: Int,
        height: Int,
        mandatoryTags: Collection<String>,
        optionalTags: Collection<String>,
        msg: Message
    ): ImagePromise {
        val builder = ImageRequest.Builder(edgeManager, width, height).setCommonInfo(itvObject)
            .addTagsMandatory(mandatoryTags).addTagsOptional(optionalTags).setMessage(msg)
        return ImagePromise(builder)
    }

    @Throws(EdgeCommException::class, IOException::class, InstantiationException::class)
    private suspend fun getDetailedInfo(asset: CommonInfo): CommonInfo? {
        return try {
            when (asset.type) {
                ItvObjectType.TV_SCHEDULE -> (ItvJSONParser.parse(ItvTvAssetObject::class.java, edgeManager.getDetails(asset)) as CommonInfo).also { result ->
                    setChannelForProgram(result as TvProgram)
                    if (asset is TvProgram) {
                        putProgramInCache(asset, result as VideoDetails)
                    }
                }
                ItvObjectType.TV_CHANNEL -> (ItvJSONParser.parse(ItvChannelObject::class.java, edgeManager.getDetails(asset)) as CommonInfo).also { result ->
                    channelsCache!![asset.uri] = result as TvChannel
                }
                else -> null
            }
        } catch (noSuchMethodException: NoSuchMethodException) {
            ItvLog.w(TAG, noSuchMethodException.toString(), noSuchMethodException)
            null
        } catch (illegalAccessException: IllegalAccessException) {
            ItvLog.w(TAG, illegalAccessException.toString())
            null
        } catch (illegalArgumentException: IllegalArgumentException) {
            ItvLog.w(TAG, illegalArgumentException.toString(), illegalArgumentException)
            null
        } catch (invocationTargetException: InvocationTargetException) {
            ItvLog.w(TAG, invocationTargetException.toString(), invocationTargetException)
            null
        }
    }

    /**
     * The schedule is removed from all three maps first, so it never sits in two buckets. It is
     * then stored only if it has not started: at 12:00, a 12:30-13:00 schedule is stored, while an
     * 11:30-12:30 one is only removed.
     */
    private fun putProgramInCache(schedule: TvProgram, program: VideoDetails) {
        val now = System.currentTimeMillis()
        pastSchedulesCache!!.remove(schedule)
        presentSchedulesCache!!.remove(schedule)
        futureSchedulesCache!!.remove(schedule)
        // only future schedules are cached
        if (schedule.endDateTime >= now && schedule.startDateTime >= now) {
            futureSchedulesCache!![schedule] = program
        }
    }

    @Throws(InstantiationException::class, InterruptedException::class)
    private fun getTrailerObject(contentDetails: ItvTvAssetObject): ItvTrailerObject {
        return try {
            ItvJSONParser.parse(ItvTrailerObject::class.java, edgeManager.getTrailer(contentDetails)) as ItvTrailerObject
        } catch (e: EdgeCommException) {
            ItvLog.w(TAG, e.toString())
            ItvTrailerObject()
        } catch (noSuchMethodException: NoSuchMethodException) {
            ItvLog.w(TAG, noSuchMethodException.toString())
            ItvTrailerObject()
        } catch (illegalArgumentException: IllegalArgumentException) {
            ItvLog.w(TAG, illegalArgumentException.toString())
            ItvTrailerObject()
        } catch (illegalAccessException: IllegalAccessException) {
            ItvLog.w(TAG, illegalAccessException.toString())
            ItvTrailerObject()
        } catch (invocationTargetException: InvocationTargetException) {
            ItvLog.w(TAG, invocationTargetException.toString())
            ItvTrailerObject()
        } catch (ioexception: IOException) {
            ItvLog.w(TAG, ioexception.toString())
            ItvTrailerObject()
        }
    }

    @Throws(InstantiationException::class, InterruptedException::class)
    fun getTrailer(details: ItvTvAssetObject?): ItvTrailerObject? {
        return if (details != null) getTrailerObject(details) else null
    }

    @Throws(EdgeCommException::class, IOException::class, InstantiationException::class)
    override suspend fun <T : CommonInfo> get(parent: CommonInfo?): T? {
        var info: CommonInfo? = null
        if (parent?.uri != null) {
            info = getFromCache(parent)
        }
        if (info != null) {
            return info as T
        }
        return getDetailedInfo(parent!!)!! as T
    }

    override fun <T : CommonInfo> parse(parent: JSONObject): T? {
        return try {
            // The parse class comes from the contentType name; an unknown name makes valueOf throw
            // IllegalArgumentException, which is caught and gives null.
            val info = ItvJSONParser.parse(ItvObjectType.valueOf(parent.getString("contentType")).defaultClass, parent) as CommonInfo
            if (info is TvProgram) {
                setChannelForProgram(info)
            }
            info as T
        } catch (e: Exception) {
            ItvLog.w(TAG, e.toString())
            null
        }
    }

    /**
     * At 12:00, a programme ending at 11:00 is looked up in the past map, one from 11:30 to 12:30
     * in the present map, and one starting at 13:00 in the future map; types other than channels
     * and programmes give null.
     */
    private fun getFromCache(item: CommonInfo): CommonInfo? {
        return if (item is TvChannel) {
            channelsCache!![item.uri]
        } else if (item is TvProgram) {
            val now = System.currentTimeMillis()
            if (item.endDateTime < now) {
                pastSchedulesCache!![item]
            } else if (item.startDateTime < now) {
                presentSchedulesCache!![item]
            } else {
                futureSchedulesCache!![item]
            }
        } else null
    }

    /**
     * LIVE and LIVE_LINK channels are always kept, PPV only when PPV is enabled, and every other
     * type, EAS among them, is dropped.
     */
    private fun getAllLiveTvChannels(newLineup: Array<TvChannel>): Array<TvChannel> = getChannels(newLineup) { channel ->
        when (channel.channelType) {
            TvChannelUnit.ChannelType.LIVE, TvChannelUnit.ChannelType.LIVE_LINK -> true
            TvChannelUnit.ChannelType.PPV -> sessionDataManager.isPpvEnabled
            else -> false
        }
    }

    fun queueForExecution(runnable: Runnable, priority1: Long, priority2: Long) {
        execute(runnable, priority1, priority2)
    }

    @Throws(EdgeCommException::class, IOException::class)
    fun getParentalRestrictedUntil(sessionTimeoutWhenParentlyLocked: Long, channel: TvChannel?): Pair<Long, Boolean> {
        val now = System.currentTimeMillis()
        var restrictedUntil = now + sessionTimeoutWhenParentlyLocked
        var isRestricted = false
        val list = ItvList<TvProgram>().parseFromJSONArray(edgeManager.getTimeFrame(now, restrictedUntil, channel!!), ItvProgramObject::class.java)
        with(list.size) {
            for (i in 0 until this) {
                val program = list[i]
                program.startDateTime.let { startDateTime ->
                    if (program.isRestricted) {
                        restrictedUntil = startDateTime
                        isRestricted = true
                        return@with
                    }
                }
            }
        }
        return Pair(restrictedUntil, isRestricted)
    }

    override fun cleanup() {
    }

    /**
     * Copies the root, lineups, time limits, channel list promise and refresh interval from
     * another manager, and clears the subset lineups except the non-adult live one. The cache
     * provider and its timestamp are not copied: invalidateCache clears the detail maps and builds
     * a new provider only when the flag is true.
     */
    fun resync(epg: EpgDataManager, invalidateCacheProvider: Boolean = false) {
        rootObject = epg.rootObject
        setReceivedLineup(epg.receivedLineup)
        liveChannelLineup = epg.liveChannelLineup
        nonAdultChannelLineup = epg.nonAdultChannelLineup
        nonAdultCutvChannelLineup = null
        nonAdultHlsChannelLineup = null
        allCutvChannelLineup = null
        allHlsChannelLineup = null
        easNonAdultChannelLineup = null
        channelsCache = epg.channelsCache
        pastSchedulesCache = epg.pastSchedulesCache
        presentSchedulesCache = epg.presentSchedulesCache
        futureSchedulesCache = epg.futureSchedulesCache
        isReverseEpgEnabled = epg.isReverseEpgEnabled
        minTime = epg.minTime
        maxTime = epg.maxTime
        mChannelListPromise = epg.mChannelListPromise
        epgRefreshIntervalMillis = epg.epgRefreshIntervalMillis

        invalidateCache(invalidateCacheProvider)
    }

    /**
     * Stamps the response time that hasNewData compares against; the bulk runnable calls the
     * two-argument form directly and does not stamp it.
     */
    fun notifyForUpdate(channel: CommonInfo?) {
        epgLastResponseTime = System.currentTimeMillis()
        notifyForUpdate(channel, null)
    }

    fun cancelMarkForRecording() {
        val recordingsManager = session.recordings_v3
        recordingsManager?.cancelDelayedMarkForRecording()
    }

    fun findChannelById(channelId: String): TvChannel? {
        return findChannelById(channelId, channelLineup)
    }

    /**
     * With a 30-minute interval and a provider built 31 minutes ago, this rebuilds it; a missing
     * provider or a changed received lineup also forces a rebuild.
     */
    override fun invalidateCache() {
        invalidateCache(
            cacheProvider == null || receivedLineupUpdated || System.currentTimeMillis() - cacheProviderCrateTs > epgRefreshIntervalMillis
        )
    }

    /**
     * The four detail maps are always replaced with empty ones. With the flag, a new provider is
     * built on the current received lineup, day based or linear according to DAY_BASED_CACHE, and
     * the timestamp and update flag are reset.
     */
    fun invalidateCache(invalidateCacheProvider: Boolean) {
        channelsCache = HashMap()
        pastSchedulesCache = HashMap()
        presentSchedulesCache = HashMap()
        futureSchedulesCache = HashMap()

        if (invalidateCacheProvider) {
            cacheProviderCrateTs = System.currentTimeMillis()
            ItvLog.d(TAG, "invalidateCache create cacheProvider")
            cacheProvider = if (DAY_BASED_CACHE) DailyEpgCacheProviderKt(edgeManager, this, receivedLineup)
                            else LinearEpgCacheProvider(edgeManager, this, receivedLineup)

            receivedLineupUpdated = false
        }
    }

    /**
     * For a provider built at T with a 60-minute interval, a call at T + 61 minutes gives -1
     * minute, so the caches are invalidated, listeners are notified and true is returned.
     */
    fun checkInvalidateCache(): Boolean {
        val now = System.currentTimeMillis()
        val ms2NextRenew = cacheProviderCrateTs + epgRefreshIntervalMillis - now
        if (ms2NextRenew <= 0) {
            invalidateCache()
            notifyForUpdate(null)
            return true
        }
        return false
    }

    /**
     * Replaces any lineup assigned through the setter with the live subset of the received lineup,
     * which also clears the cached subsets when the contents differ.
     */
    fun restoreChannelLineup() {
        channelLineup = getAllLiveTvChannels(receivedLineup)
    }

    //Search for displayed channel
    suspend fun searchChannels(query: String?, filterRestricted: Boolean): List<CommonInfo> = ArrayList<CommonInfo>().also { filteredChannels ->
        for (channel in filterChannels(query)) {
            var schedule: TvProgram? = null
            try {
                schedule = browseProgram(channel, System.currentTimeMillis())
            } catch (edgeCommException: EdgeCommException) {
                ItvLog.w(TAG, "collecting epg for ${channel.callSign} failed: $edgeCommException")
            } catch (ioException: IOException) {
                ItvLog.w(TAG, "collecting epg for ${channel.callSign} failed: $ioException")
            }

            if (ItvEdgeManager.getApiLevel() >= 4) {
                // && binds tighter than ||, so a channel passes when filtering is off, or when it
                // has a schedule that is not restricted.
                if (!filterRestricted || schedule != null && schedule.isRestricted == false) {
                    filteredChannels.add(ItvChannelWithSchedule(channel, schedule))
                }
            } else {
                filteredChannels.add(ItvChannelWithSchedule(channel, schedule))
            }
        }
    }

    /**
     * Builds one regex from the query's whitespace-separated words: each word is quoted literally,
     * a word that matches the channel keyword as a whole becomes optional, and the words are
     * joined by an optional space. With the keyword "Channel", the query "channel news" becomes
     * (quoted channel)? ? followed by quoted news, so it matches any title or call sign containing
     * news, ignoring case.
     */
    private fun filterChannels(query: String?): List<TvChannel> {
        if (query == null) {
            return emptyList()
        }
        val builder = StringBuilder()
        for (queryComponent in query.split("\\s".toRegex())) {
            // user input is matched literally
            val quotedComponent = Pattern.quote(queryComponent)
            val queryField = "(${quotedComponent})?".takeIf { channelPattern.matcher(queryComponent).matches() } ?: quotedComponent
            builder.append(queryField)
            builder.append(" ?")
        }
        // Removes the last " ?" appended by the loop, so the pattern does not end with a trailing
        // optional space.
        builder.setLength(Math.max(0, builder.length - 2))
        // Flag 2 is Pattern.CASE_INSENSITIVE.
        val pattern = Pattern.compile(builder.toString(), 2)
        val list = ItvList<TvChannel>()
        for (channel in channelLineup) {
            if (pattern.matcher(channel.title).find() || pattern.matcher(channel.callSign).find()) {
                list.add(channel)
            }
        }
        // The channel found by number is appended even if the text match already added it, so the
        // list can hold the same channel twice.
        getByNumber(query)?.let { list.add(it) }
        return list
    }

    /**
     * Finds the keyword, a space and digits anywhere in the query, ignoring case, and returns the
     * first displayed channel with that number. "channel 320" gives 320, and a number too large
     * for an Int is caught, logged and gives null.
     */
    private fun getByNumber(query: String): TvChannel? {
        //Looks for user search like this: "Channel 320"
        val matcher = channelNumberPattern.matcher(query)
        if (matcher.find()) {
            try {
                val channelNumber = Integer.parseInt(matcher.group(1))
                for (channel in channelLineup) {
                    if (channel.channelIntNumber == channelNumber) {
                        return channel
                    }
                }
            } catch (e: Exception) {
                ItvLog.d(TAG, "getByNumber() Unable to get channel  for query: $query", e)
            }
        }
        return null
    }

    /**
     * It extends Throwable rather than Exception, so a catch of Exception does not stop it. The
     * message is built at construction with !!, so a null channel throws NullPointerException
     * instead.
     */
    class EpgNotCollectedException(val channel: TvChannel?) :
        Throwable("""${channel!!.title} is still missing EPG data for ${System.currentTimeMillis()}""") {

        companion object {
            private const val serialVersionUID = 8080307246009297963L
        }
    }

    /**
     * DAY_BASED_CACHE lives in the companion object, so each construction overwrites it for every
     * instance. A missing LIVE_TV root aborts construction with InstantiationException.
     */
    init {
        DAY_BASED_CACHE = context.resources.getBoolean(R.bool.epg_day_based_cache)
        rootObject = edgeManager.getRoot(ItvObjectType.LIVE_TV) ?: throw InstantiationException("could not find LIVE_TV root object")

        isReverseEpgEnabled = sessionDataManager.hasReverseEpg()
        // With 7 reverse EPG days, minTime is this moment 7 days ago; maxTime is this moment 14
        // days ahead.
        minTime = GregorianCalendar.getInstance().apply {
            add(Calendar.DATE, -sessionDataManager.getReverseEpgDays())
        }.timeInMillis
        maxTime = GregorianCalendar.getInstance().apply {
            add(Calendar.DATE, 14)
        }.timeInMillis

        // The keyword comes from a resource string and is compiled as a regex itself, not quoted;
        // flag 2 makes both patterns case-insensitive.
        val channelKeyword = context.getString(R.string.search_lbl_channel)
        channelPattern = Pattern.compile(channelKeyword, 2)
        channelNumberPattern = Pattern.compile("$channelKeyword (\\d+)", 2)

        // Receives this manager before the remaining init steps finish; its stored entries are
        // loaded later by create.
        recentlyWatchedChannelManager = RecentlyWatchedChannelManager(context, preferences, this, context.resources.getInteger(R.integer.MAX_RECENTLY_WATCHED_CHANNELS))

        // A refresh preference of 0 or less falls back to the resync interval, and the minutes are
        // converted to milliseconds, for example 20 minutes gives 1,200,000 ms.
        PreferenceSetting.EPG_REFRESH_INTERVAL.getValueAsInt(context)
            .let { preferenceInt ->
                if (preferenceInt <= 0) PreferenceSetting.RESYNC_INTERVAL.getValueAsInt(context) else preferenceInt
            }.let { minutes ->
                epgRefreshIntervalMillis = TimeUnit.MINUTES.toMillis(minutes.toLong())
            }
    }

    companion object {
        private const val LOCAL_DEBUG = false
        private const val TAG = "EpgDataManager"

        /**
         * 30 minutes, that is 1,800,000 ms, used as the default slot by getStartTime.
         */
        val DEFAULT_EPG_TIME_SLOT = TimeUnit.MINUTES.toMillis(30)

        /**
         * Overwritten by each construction from a boolean resource, and read by invalidateCache to
         * choose the provider type.
         */
        private var DAY_BASED_CACHE = true

        /**
         * Mutable global class used by collectEpg and the five-argument page request.
         */
        @JvmField
        var defaultScheduleBrowseClass: Class<out TvProgram> = ItvProgramObject::class.java

        /**
         * Comma-separated string forms of the four channel types sent to the server; the mobile
         * list holds only LIVE and EAS.
         */
        private val REQUESTED_CHANNEL_TYPES = "%s,%s,%s,%s".format(
            TvChannelUnit.ChannelType.LIVE,
            TvChannelUnit.ChannelType.PPV,
            TvChannelUnit.ChannelType.EAS,
            TvChannelUnit.ChannelType.LIVE_LINK
        )
        private val REQUESTED_CHANNEL_TYPES_MOBILE = "%s,%s".format(TvChannelUnit.ChannelType.LIVE, TvChannelUnit.ChannelType.EAS)

        @JvmField
        val LIVE_CHANNELS_ROOT: ItvRootObject = ItvChannelsRoot()

        /**
         * Order matters: construct, reload the lineup, which also builds the cache provider,
         * reject an empty received lineup, pass the root to the session data manager, then load
         * recently watched channels. Missing session components throw NullPointerException through
         * the !!.
         */
        suspend fun create(session: ItvSession): EpgDataManager {
            val manager = EpgDataManager(
                session.context,
                session,
                session.sessionData!!,
                session.edgeManager!!,
                session.parental!!,
                session.preferences
            )
            manager.suspendReloadChannelLineup()
            if (manager.receivedLineup.isEmpty()) {
                throw InstantiationException("Received lineup is empty, disable EPG feature!")
            }
            manager.sessionDataManager.onDataManagerInstantiated(manager.rootObject!!)
            manager.recentlyWatchedChannelManager.loadFromSharedPreferences()
            return manager
        }

        /**
         * A newline comes before each title, so a non-empty result starts with a newline and an
         * empty lineup gives an empty string.
         */
        fun describe(lineup: Array<TvChannel>): String {
            val buffer = StringBuffer()
            for (channel in lineup) {
                buffer.append('\n')
                buffer.append(channel.title)
            }
            return buffer.toString()
        }

        /**
         * Keeps the channels that pass the predicate, in lineup order, in a new array.
         */
        private fun getChannels(channels: Array<TvChannel>, predicate: Functions.Predicate<TvChannel>): Array<TvChannel> {
            val list = ItvList<TvChannel>()
            for (channel in channels) {
                if (predicate.test(channel)) {
                    list.add(channel)
                }
            }
            return list.toTypedArray()
        }

        @JvmStatic
        fun findChannel(channel: TvChannel?, lineup: Array<TvChannel>?): Int {
            var index = -1
            if (channel != null && lineup != null) {
                for (i in lineup.indices) {
                    if (lineup[i] == channel) {
                        index = i
                        break
                    }
                }
            }
            if (index == -1) {
                ItvLog.w(TAG, "Channel not found in the lineup")
            }
            return index
        }

        /**
         * Returns the first channel with the given id, or null.
         */
        @JvmStatic
        fun findChannelById(channelId: String, lineup: Array<TvChannel>): TvChannel? {
            for (channel in lineup) {
                if (channel.channelId == channelId) {
                    return channel
                }
            }
            return null
        }

        @JvmStatic
        fun getNextPlayableChannel(currentLineup: Array<TvChannel>, currentChannel: Int, wrap: Boolean): TvChannel? {
            var i = currentChannel
            var defaultPlayableResource: PlayableResource?
            do {
                if (i < currentLineup.size - 1) {
                    i++
                } else {
                    if (!wrap) {
                        ItvLog.d(TAG, "Next playable channel not found, wrap is false")
                        return null
                    }
                    i = 0
                }
                if (i == currentChannel) {
                    ItvLog.d(TAG, "Next playable channel not found, wrap is $wrap, got to $currentChannel again")
                    return null
                }
                defaultPlayableResource = currentLineup[i].defaultPlayableResource
                val playbackUrl = if (defaultPlayableResource != null) defaultPlayableResource.playbackUrl else ""
                ItvLog.d(TAG, "${currentLineup[i].callSign} <$playbackUrl>")
            } while (defaultPlayableResource == null || !defaultPlayableResource.hasPlaybackUrl())
            ItvLog.d(TAG, "Next playable channel found: $i")
            return currentLineup[i]
        }

        @JvmStatic
        fun getPrevPlayableChannel(currentLineup: Array<TvChannel>, currentChannel: Int, wrap: Boolean): TvChannel? {
            var i = currentChannel
            var defaultPlayableResource: PlayableResource?
            do {
                if (i > 0) {
                    i--
                } else {
                    if (!wrap) {
                        ItvLog.d(TAG, "Prev playable channel not found, wrap is false")
                        return null
                    }
                    i = currentLineup.size - 1
                }
                if (i == currentChannel) {
                    ItvLog.d(TAG, "Prev playable channel not found, wrap is $wrap, got to $currentChannel again")
                    return null
                }
                defaultPlayableResource = currentLineup[i].defaultPlayableResource
                val playbackUrl = if (defaultPlayableResource != null) defaultPlayableResource.playbackUrl else ""
                ItvLog.d(TAG, "${currentLineup[i].callSign} <$playbackUrl>")
            } while (defaultPlayableResource == null || !defaultPlayableResource.hasPlaybackUrl())
            ItvLog.d(TAG, "Previous playable channel found: $i")
            return currentLineup[i]
        }
    }

    /**
     * Runnable adapter for suspending work: run blocks the calling thread with runBlocking, while
     * executeRunnable detects this type and launches suspendRun as a coroutine instead.
     */
    abstract class SuspendRunnable : Runnable {
        override fun run() {
            runBlocking {
                suspendRun()
            }
        }

        abstract suspend fun suspendRun()

        companion object {
            // Wraps a suspending lambda so it can go wherever a Runnable is expected.
            fun create(function: suspend () -> Unit): Runnable {
                return object : SuspendRunnable() {
                    override suspend fun suspendRun() {
                        function()
                    }
                }
            }
        }
    }
}
