/*
 * Talks to the remote recording service's "rs" collection to schedule, enable or disable, protect,
 * cancel and delete recordings, and to read the storage quota. It also keeps paged caches of
 * recorded assets and upcoming tasks, which ChunkStore indexes into hash maps so EPG programs can
 * be marked with their recording status. Mutating calls run as promises on the network bus, and
 * most of them end with a "status" request; callers drop the cached pages through the invalidate
 * methods. EPG pages flow through a shared flow to one collector job, and markForRecording may
 * push the work back through a main-looper handler after a random delay. For the detail screen,
 * the recordings, recorded asset and schedule of an item are combined into a
 * RecordingInfoBundleObject, and the confirm methods turn the user's choice into one of the
 * promises above.
 */
package com.vallenex.android.remotescheduler

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import androidx.core.util.Pair

import com.vallenex.android.AbsDataManager
import com.vallenex.android.BaseResponseDataMapper
import com.vallenex.android.ItvJSONParser
import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvPresetObject
import com.vallenex.android.ItvSession
import com.vallenex.android.ManagerHolder
import com.vallenex.android.PagerPromise
import com.vallenex.android.R
import com.vallenex.android.backoffice.Cacheable
import com.vallenex.android.backoffice.Cacheable.Parent
import com.vallenex.android.backoffice.ItvEdgeManager
import com.vallenex.android.backoffice.session.SessionDataManager
import com.vallenex.android.backoffice.tv.EpgDataManager
import com.vallenex.android.backoffice.tv.EpgPage
import com.vallenex.android.backoffice.tv.ItvSeriesObject
import com.vallenex.android.constants.ItvObjectType
import com.vallenex.android.constants.ScheduleStatus
import com.vallenex.android.constants.Task
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.Episodic
import com.vallenex.android.interfaces.PlayableResource
import com.vallenex.android.interfaces.PlayableUnit
import com.vallenex.android.interfaces.ResponseDataMapper
import com.vallenex.android.interfaces.TvAsset
import com.vallenex.android.interfaces.TvProgram
import com.vallenex.android.interfaces.TvRecording
import com.vallenex.android.interfaces.VideoDetails
import com.vallenex.android.interfaces.impl.PlayableImpl
import com.vallenex.android.throwables.EdgeCommException
import com.vallenex.android.throwables.InsufficientQuotaException
import com.vallenex.android.utils.Functions
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.HopelessFuture
import com.vallenex.android.utils.async.Present
import com.vallenex.android.utils.async.Promise
import com.vallenex.android.utils.async.PromiseGroup
import com.vallenex.android.utils.async.SuspendCallable
import com.vallenex.android.utils.async.SyncAdapter
import com.vallenex.m11.client.sdk.Serializer

import java.util.Collections
import java.util.Objects

import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.net.HttpURLConnection.HTTP_INTERNAL_ERROR
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.MalformedURLException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The session and edge manager are unwrapped with !!, so passing null for either throws a
 * NullPointerException at construction; the EPG manager may be null and is then skipped when
 * programs are linked to channels.
 */
class RecordingsDataManager_v3(itvSession: ItvSession?, private val mSessionDataManager: SessionDataManager,
                               edgeManager: ItvEdgeManager?, private val mEpg: EpgDataManager?) : AbsDataManager(itvSession!!, edgeManager!!) {

    /**
     * The one collector of markRecordingCommands, started by the first launchMarkForRecordings
     * call and cancelled by destroy.
     */
    private var markRecordingsJob: Job? = null

    /**
     * Created with no replay and no buffer, so emit suspends until the collector takes the page,
     * and a page emitted while nobody collects is lost.
     */
    private val markRecordingCommands = MutableSharedFlow<EpgPage>()

    /**
     * Hash-map index over the past and future chunk pages, rebuilt by checkForUpdate and read by
     * markForRecording and getRecordingAsset.
     */
    private val chunkStore = ChunkStore()

    /**
     * Listeners are held weakly, so registering does not keep one alive. The list is synchronized,
     * but iteration still needs the explicit synchronized blocks used below.
     */
    private val listeners: MutableList<WeakReference<RecordingsDataListener?>> =
        Collections.synchronizedList(ArrayList())

    /**
     * Part of categoriesList and dropped together with the recordings by invalidateRecordings.
     */
    val quotaParent = NdvrQuotaParent()

    /**
     * Preset collection of every recording. getRecordings filters its pages, and it is not part of
     * categoriesList.
     */
    val allRecordingsCategory = makeCategory("collection://recordings.allRecordings", R.string.default_ui_lbl_search_rec_stripe_name)

    val singleRecordingsCategory = makeCategory("collection://recordings.singleRecordings", R.string.rec_lbl_singles_stripe_title_default_page)

    val seasonRecordingsCategory = makeCategory("collection://recordings.seasonRecordings", R.string.rec_lbl_series_stripe_title_default_page)

    /**
     * Recorded assets from the "listRecordings" collection, each parsed as PastRecordChunk. Up to
     * 1000 per page, with page normalization turned off.
     */
    private val mPastRecordChunks = RecordChunkParent("listRecordings", PastRecordChunk::class.java).apply {
        pagingPromise.setTag("$TAG.pastRecordChunks")
        pagingPromise.setAllowPageNormalization(false)
        pagingPromise.setPageSize(1000)
    }

    /**
     * Upcoming recording tasks from the "listTasks" collection, parsed as plain RecordChunk, 250
     * per page. These fill ChunkStore.futureMap.
     */
    internal val mFutureRecordChunks = RecordChunkParent("listTasks", RecordChunk::class.java).apply {
        pagingPromise.setTag("$TAG.futureRecordChunks")
        pagingPromise.setAllowPageNormalization(false)
        pagingPromise.setPageSize(250)
    }

    val allSchedulesCategory: ItvParentObject = ScheduledRecordingsCategory(R.string.rec_lbl_scheduled_recordings_title).apply {
        pagingPromise.setPageSize(1000)
        pagingPromise.setTag("$TAG.allSchedules")
    }

    /**
     * markForRecording reads these schedules, and their expiry decides whether the marking is
     * postponed.
     */
    val rsSchedules: ItvParentObject = RsSchedulesCategory(this).apply {
        pagingPromise.setPageSize(1000)
        pagingPromise.setTag("$TAG.rsSchedules")
    }

    /**
     * A new list is built on each read, in the order quota, singles, seasons, all schedules.
     * allRecordingsCategory and rsSchedules are not in it.
     */
    val categoriesList: List<ItvParentObject?>
        get() {
            val categories: MutableList<ItvParentObject?> = ArrayList()
            categories.add(quotaParent)
            categories.add(singleRecordingsCategory)
            categories.add(seasonRecordingsCategory)
            categories.add(allSchedulesCategory)
            return categories
        }

    private val futureRecordPager: PagerPromise<Array<RecordChunk>>
        private get() = mFutureRecordChunks!!.pagingPromise

    val pastRecordPager: PagerPromise<Array<RecordChunk>>
        get() = mPastRecordChunks!!.pagingPromise

    /**
     * Drops both the recording pages and the schedule pages, so every cached list is fetched again
     * on next use.
     */
    override fun invalidateCache() {
        ItvLog.d(TAG, "invalidateCache")
        invalidateRecordings()
        invalidateSchedules()
    }

    /**
     * Invalidating a parent sets its invalidate time and makes its pager forget its result, so the
     * next read goes back to the server.
     */
    fun invalidateRecordings() {
        invalidateChildren(allRecordingsCategory)
        invalidateChildren(singleRecordingsCategory)
        invalidateChildren(seasonRecordingsCategory)
        invalidateChildren(mPastRecordChunks)
        invalidateChildren(quotaParent)
    }

    fun invalidateSchedules() {
        invalidateChildren(allSchedulesCategory)
        invalidateChildren(mFutureRecordChunks)
        invalidateChildren(rsSchedules)
    }

    /**
     * Drops only the past chunk pages. The category lists and schedules keep their cached results.
     */
    fun invalidateRecordedAssets() {
        invalidateChildren(mPastRecordChunks)
    }

    /**
     * Resolves on the CPU bus to the subset of allRecordingsCategory that belongs to the item.
     * Which rule applies depends on ItvEdgeManager.isM11().
     */
    private fun getRecordings(info: CommonInfo): Promise<List<SingleRecording>> {
        val startTime = getStartTime(info)
        val programId: String? = getProgramId(info)
        val seriesId: String? = getSeriesId(info)
        // With neither id there is nothing to match against, so the category is not fetched at
        // all.
        if (TextUtils.isEmpty(programId) && TextUtils.isEmpty(seriesId)) {
            return Promise.forValue<List<SingleRecording>>(emptyList())
        }

        // Keep the recordings that belong to the given program or series.
        @Suppress("UNCHECKED_CAST")
        return (allRecordingsCategory.pagingPromise as Promise<List<SingleRecording>>).then(
            getEdgeManager().getBus().cpu) { recordings: List<SingleRecording> ->

            Functions.filter(
                Functions.F1<Boolean, SingleRecording> { input ->
                    if (ItvEdgeManager.isM11()) {
                        // True here means mismatch. A season is kept only when its series id
                        // equals a non-empty seriesId; any other recording is kept only when
                        // startTime is positive and equals its start time.
                        val dateOrSeriesMatch = if (input is SeasonRecording) {
                            TextUtils.isEmpty(seriesId) || seriesId != input.seriesId
                        } else {
                            startTime <= 0 || startTime != input!!.startDateTime
                        }
                        return@F1 !dateOrSeriesMatch
                    } else {
                        // dateMatch is true when a non-zero start time differs and the item is not
                        // a season. idMatch is true when neither the series id nor the program id
                        // matches, and an empty id counts as no match. Example: startTime 0 and
                        // programId "p1" keeps every non-season recording whose programId is "p1".
                        val dateMatch = (startTime != 0L && startTime != input!!.startDateTime
                                && input !is SeasonRecording)
                        val idMatch = ((TextUtils.isEmpty(seriesId) || seriesId != input.seriesId)
                                && (TextUtils.isEmpty(programId) || programId != input.programId))
                        // Drop the recording if its date or its ids don't match.
                        return@F1 !(dateMatch || idMatch)
                    }
                }, recordings)
        }
    }

    /**
     * Resolves to null when the server has no schedule, or answers 404 or 500; other errors fail
     * the promise.
     */
    private fun promiseRecordingSchedule(info: CommonInfo): Promise<RsSchedule?> {
        return getEdgeManager().getNetwork()
            .makePromise(SuspendCallable.create { Promise.forValue<RsSchedule?>(getRecordingSchedule(info)) })
    }

    /**
     * Only enabling without forceEnable is gated by ensureQuota. Disabling and forced enabling
     * return the network promise as it is.
     */
    private fun promiseEnableTask(
        isEnabled: Boolean,
        task: RecordChunk,
        forceEnable: Boolean
    ): Promise<String?> {
        val promise = getEdgeManager().getNetwork()
            .makePromise(SuspendCallable.create { Promise.forValue<String?>(setTaskEnabled(isEnabled, task)) })
        if (isEnabled && !forceEnable) {
            return ensureQuota(promise)
        }
        return promise
    }

    /**
     * setProtectRecording ends with a status request and a one-second delay before the promise
     * completes.
     */
    fun promiseProtectRecording(isEnabled: Boolean, task: RecordChunk): Promise<Void?> {
        return getEdgeManager().getNetwork()
            .makePromise(SuspendCallable.create { setProtectRecording(isEnabled, task); Promise.VOID })
    }

    /**
     * Without a running task, a new single (non-series) recording of the program is scheduled.
     * With a task, that task is enabled again. Both paths check the quota, and the tags only label
     * the promises.
     */
    fun promiseRecord(program: CommonInfo, ongoingRecTask: RecordChunk?): Promise<String?> {
        if (ongoingRecTask == null) {
            val rec = promiseRecord(program, RecordParameters(false), false)
            rec.setTag("promiseRecord")
            return rec
        }
        val record = promiseEnableTask(true, ongoingRecTask, false)
        record.setTag("promiseEnableTask")
        return record
    }

    /**
     * The forceRecord argument alone decides whether the quota check is skipped;
     * params.forceRecord is not read here.
     */
    fun promiseRecord(
        program: CommonInfo,
        params: RecordParameters,
        forceRecord: Boolean
    ): Promise<String?> {
        val promise = getEdgeManager().getNetwork()
            .makePromise(SuspendCallable.create(RecordProgramPromise(params, this, program)))
        if (forceRecord) {
            return promise
        }
        return ensureQuota(promise)
    }

    /**
     * Takes a (total, used) pair. A total of 0 or null, or a null used, counts as full (100), and
     * a negative total counts as empty (0). Otherwise the value is used/total*100, truncated and
     * capped at 100. Example: total 3600, used 2700 gives 75; used 4000 gives 111, capped to 100.
     */
    private fun getQuotaPercentage(quotaPair: Pair<Long, Long>): Int {
        if (quotaPair.first == 0L || quotaPair.first == null || quotaPair.second == null) {
            return 100
        }
        if (quotaPair.first!! < 0) {
            return 0
        }
        val percentOfQuota = (quotaPair.second!!.toFloat() / quotaPair.first!!.toFloat() * 100).toInt()
        return if (percentOfQuota <= 100) percentOfQuota else 100
    }

    fun promiseCancelRecording(schedule: ScheduleBrowse): Promise<String?> {
        return getEdgeManager().getNetwork()
            .makePromise(SuspendCallable.create { Promise.forValue<String?>(cancelRecording(schedule)) })
    }

    /**
     * invalidateCache runs in finally, so the caches are dropped even when the stop request fails.
     */
    fun promiseStopRecording(recordingTaskId: String?): Promise<String?> {
        return getEdgeManager().getNetwork()
            .makePromise(SuspendCallable.create { try {
                Promise.forValue<String?>(deleteRecordingTask(recordingTaskId))
            } finally {
                invalidateCache()
            }})
    }

    /**
     * Starts one deletion per recording, and the group waits for all of them. The first future
     * that throws, checked in list order, becomes the group's error. If none throws, the value is
     * an empty string.
     */
    private fun promiseDeleteRecordingList(seasons: List<TvRecording>): Promise<String?> {
        val deletions: MutableList<Promise<String?>> = ArrayList(seasons.size)
        for (seasonRecording in seasons) {
            deletions.add(promiseDeleteRecording(seasonRecording))
        }
        return PromiseGroup({ args: Array<out Any?> ->
            for (arg in args) {
                try {
                    (arg as Future<*>).get()
                } catch (e: Exception) {
                    return@PromiseGroup HopelessFuture<String?>(e)
                }
            }
            Present<String?>("")
        }, deletions)
    }

    private fun promiseDeleteRecording(recording: TvRecording): Promise<String?> {
        return getEdgeManager().getNetwork()
            .makePromise(SuspendCallable.create { deleteRecordingPromise(recording) })
    }

    private fun promiseDeleteRecording(recordChunk: RecordChunk): Promise<String?> {
        return getEdgeManager().getNetwork()
            .makePromise(SuspendCallable.create { deleteRecordChunkPromise(recordChunk) })
    }

    /**
     * Resolves to (total, used) as read by getQuota, on the network bus.
     */
    fun promiseGetQuota(): Promise<Pair<Long, Long>> {
        ItvLog.d(TAG, "promiseGetQuota")
        return getEdgeManager().getNetwork().makePromise(
            SuspendCallable.create { Promise.forValue(getQuota()) }
        )
    }

    /**
     * Sends editTask with the state string and the task's schedule and task ids, then asks for
     * status. The serialized editTask response is the result.
     */
    @Throws(EdgeCommException::class)
    private suspend fun setTaskEnabled(isEnabled: Boolean, task: RecordChunk): String {
        val params: MutableMap<String?, Any?> = HashMap()
        params["state"] = if (isEnabled) "ENABLED" else "DISABLED"
        params["scheduleId"] = task.scheduleId
        params["taskId"] = task.id
        val result: String = Serializer.serialize(getEdgeManager().suspendRequestCollection("rs", "editTask", params))
        status()
        return result
    }

    /**
     * Once the quota is known, the check fails the returned promise with
     * InsufficientQuotaException when the usage percentage has reached the session's warning
     * percent; otherwise the given promise is returned. A warning percent of 0 or less turns the
     * check off. Example: warning 90, total 100, used 92 gives 92, which fails. A total of 0
     * always fails while warnings are on.
     */
    private fun <T> ensureQuota(onQuotaEnsured: Promise<T?>): Promise<T?> {
        return promiseGetQuota().alsoPromise(
            Functions.F1<Promise<T?>, Pair<Long, Long>> { input ->
                if (mSessionDataManager.quotaWarningPercent > 0) {
                    val quotaPercent = getQuotaPercentage(input!!)
                    if (mSessionDataManager.quotaWarningPercent <= quotaPercent) {
                        return@F1 Promise.forError<T?>(
                            InsufficientQuotaException()
                        )
                    }
                }
                onQuotaEnsured
            })
    }

    /**
     * Locks or unlocks the asset by the chunk's id, asks for status, then waits RS_SLEEP_TIMEOUT.
     */
    @Throws(EdgeCommException::class)
    private suspend fun setProtectRecording(isProtected: Boolean, task: RecordChunk) {
        val params: MutableMap<String?, Any?> = HashMap()
        params["lockAsset"] = isProtected
        params["assetId"] = task.id
        getEdgeManager().suspendRequestCollection("rs", "protectRecording", params)
        status()
        delay(RS_SLEEP_TIMEOUT)
    }

    /**
     * A series request is built from the program's series id and the parameters. A single request
     * casts the program to TvProgram, so any other CommonInfo throws ClassCastException there. The
     * response is serialized and status is requested before returning.
     */
    @Throws(EdgeCommException::class)
    suspend fun scheduleRecording(program: CommonInfo?, params: RecordParameters): String {
        var result: Any?
        if (params.isSeries) {
            val args = createSeriesRecordParams(program, params)
            result = getEdgeManager().suspendRequestCollection("rs", "scheduleSeriesRecording", args)
        } else {
            val args = createSingleRecordParams(program as TvProgram)
            result = getEdgeManager().suspendRequestCollection("rs", "scheduleSingleRecording", args)
        }
        result = Serializer.serialize(result)
        status()
        return result
    }

    /**
     * An RsSchedule already carries the schedule id as its contentId. Any other schedule needs a
     * findSchedule lookup first, and a null schedule or a lookup with no match throws at the !!.
     */
    @Throws(EdgeCommException::class)
    private suspend fun cancelRecording(schedule: ScheduleBrowse?): String {
        val scheduleId: String?
        if (schedule is RsSchedule) {
            scheduleId = schedule.contentId
        } else {
            scheduleId = getSchedule(schedule!!)!!.getString("id")
        }
        return cancelRecording(scheduleId!!)
    }

    /**
     * Deletes the schedule by id with deleteSchedule, then requests status.
     */
    @Throws(EdgeCommException::class)
    private suspend fun cancelRecording(scheduleId: String): String {
        val params: MutableMap<String?, Any?> = HashMap()
        params["scheduleId"] = scheduleId
        val result: String = Serializer.serialize(getEdgeManager().suspendRequestCollection("rs", "deleteSchedule", params))
        status()
        return result
    }

    /**
     * Stops the task with stopRecording, requests status, then waits RS_SLEEP_TIMEOUT before
     * returning the serialized reply.
     */
    @Throws(EdgeCommException::class)
    suspend fun deleteRecordingTask(recordingTaskId: String?): String {
        val params: MutableMap<String?, Any?> = HashMap()
        params["taskId"] = recordingTaskId
        val result: String = Serializer.serialize(getEdgeManager().suspendRequestCollection("rs", "stopRecording", params))
        status()
        delay(RS_SLEEP_TIMEOUT)
        return result
    }

    /**
     * A season is deleted episode by episode; any other recording is deleted by its id. In both
     * cases one status request follows.
     */
    @Throws(Exception::class)
    suspend fun deleteRecording(recording: TvRecording): String {
        val result: String
        if (recording !is SeasonRecording) {
            result = deleteSingleRecording(recording.id)
        } else {
            result = deleteSeriesRecording(recording)
        }
        status()
        return result
    }

    /**
     * When the season holds no episodes, its full info is fetched and the method runs again on the
     * result, returning an empty string on that path. If the fetched season is still empty, an
     * EdgeCommException is thrown.
     */
    @Throws(Exception::class)
    private suspend fun deleteSeriesRecording(seasonRec: SeasonRecording): String {
        var rec = seasonRec
        var result = ""
        if (rec.recordings.size <= 0) {
            rec = getEdgeManager().getInfo(rec) as SeasonRecording
            if (rec.recordings.size <= 0) {
                throw EdgeCommException("Can't delete season recording!")
            }
            deleteSeriesRecording(rec)
            return result
        }
        // Protected episodes are skipped. The result is the reply to the last deletion sent, or an
        // empty string if every episode is protected.
        for (singleRecording in rec.recordings) {
            if (!singleRecording.isProtected()) {
                result = deleteSingleRecording(singleRecording.id)
            }
        }
        return result
    }

    /**
     * Sends deleteRecording by asset id and requests no status; deleteRecording does that for its
     * callers.
     */
    @Throws(EdgeCommException::class)
    internal suspend fun deleteSingleRecording(recordingId: String?): String {
        val params: MutableMap<String?, Any?> = HashMap()
        params["assetId"] = recordingId
        return Serializer.serialize(getEdgeManager().suspendRequestCollection("rs", "deleteRecording", params))
    }

    /**
     * The pair is (total, used), and a missing field reads as 0. getQuotaPercentage and
     * getQuotaString depend on that order.
     */
    @Throws(EdgeCommException::class, JSONException::class)
    suspend fun getQuota(): Pair<Long, Long> {
        val result: JSONObject = getEdgeManager().suspendRequestM11Object("rs", "getQuota", null)
        val total = result.optLong("total", 0)
        var used = result.optLong("used", 0)

        // Don't let the used amount exceed the total.
        if (used > total) used = total

        return Pair.create(total, used)
    }

    /**
     * The reply is ignored. Most mutating calls here send this request after their own request.
     */
    @Throws(EdgeCommException::class)
    private suspend fun status() {
        getEdgeManager().suspendRequestCollection("rs", "status", null)
    }

    /**
     * Every field is read as non-null, so a schedule lacking any of them fails here, before the
     * request.
     */
    @Throws(EdgeCommException::class, JSONException::class)
    private suspend fun getSchedule(schedule: ScheduleBrowse): JSONObject? {
        val programId: String = schedule.programId
        val seriesId: String = schedule.seriesId
        val startTime = schedule.startDateTime
        val channelId: String = schedule.channelId
        return getSchedule(programId, seriesId, startTime, channelId)
    }

    /**
     * Finds the schedule of a program or series.
     * @return null if the server found none
     */
    @Throws(EdgeCommException::class, JSONException::class)
    private suspend fun getSchedule(
        programId: String?,
        seriesId: String?,
        startTime: Long,
        channelId: String?
    ): JSONObject? {
        // findSchedule takes lowercase parameter names, unlike the camelCase names of the other rs
        // calls. At least one id must be present.
        val params: MutableMap<String?, Any?> = HashMap()
        if (!TextUtils.isEmpty(programId)) {
            params["programid"] = programId
        }
        if (!TextUtils.isEmpty(seriesId)) {
            params["seriesid"] = seriesId
        }
        if (params.isEmpty()) {
            throw EdgeCommException("getSchedule(): Both programId and seriesId are emtpty!")
        }
        // A start time of 0 or less is replaced by the current time. getStartTime returns 0 for
        // series schedules, so those are searched from now.
        params["startdatetime"] = if (startTime > 0) startTime else System.currentTimeMillis()
        params["channelid"] = channelId
        return getEdgeManager().suspendRequestM11ObjectNullable("rs", "findSchedule", params)
    }

    /**
     * persistedRecordings is the number of episodes to keep. matchingEpisodeType is sent only as
     * FIRST_RUN and is left out otherwise. The channel restriction is a one-element list sent only
     * when a channel id is set.
     */
    private fun createSeriesRecordParams(
        program: CommonInfo?,
        params: RecordParameters
    ): MutableMap<String?, Any?> {
        val seriesArgs: MutableMap<String?, Any?> = HashMap()
        seriesArgs["seriesId"] = getSeriesId(program)
        seriesArgs["persistedRecordings"] = params.episodesCount
        if (params.recordNewEpisodesOnly) {
            seriesArgs["matchingEpisodeType"] = "FIRST_RUN"
        }
        if (params.shouldRecordFromCurrentChannel()) {
            val matchingIds: MutableList<String?> = ArrayList(1)
            matchingIds.add(params.matchingChannelId)
            seriesArgs["matchingChannelIds"] = matchingIds
        }
        return seriesArgs
    }

    /**
     * The request holds the program id plus a recordingTasks list with one task map. The map is
     * added to the list before it is filled, which works because the list holds the same
     * reference.
     */
    private fun createSingleRecordParams(program: TvProgram?): MutableMap<String?, Any?> {
        val singleArgs: MutableMap<String?, Any?> = HashMap()
        singleArgs["programId"] = getProgramId(program)
        val singleParams: MutableMap<String?, Any?> = HashMap()
        val singleRecordingTasks: MutableList<MutableMap<String?, Any?>?> = ArrayList()
        singleRecordingTasks.add(singleParams)
        singleArgs["recordingTasks"] = singleRecordingTasks
        singleParams["channelId"] = program!!.getChannelId()
        singleParams["duration"] = program.getDuration()
        singleParams["startDateTime"] = program.startDateTime
        return singleArgs
    }

    /**
     * @return null if not found
     */
    @Throws(EdgeCommException::class)
    private suspend fun getRecordingSchedule(info: CommonInfo): RsSchedule? {
        val programId: String? = getProgramId(info)
        val seriesId: String? = getSeriesId(info)
        if (TextUtils.isEmpty(programId) && TextUtils.isEmpty(seriesId)) {
            return null
        }
        val channelId: String? = getChannelId(info)
        val startTime = getStartTime(info)
        var response: JSONObject?

        try {
            response = getSchedule(programId, seriesId, startTime, channelId)
            if (response == null) {
                return null
            }
        } catch (ex: EdgeCommException) {
            val errorCode = ex.responseCode
            if (errorCode == HTTP_NOT_FOUND || errorCode == HTTP_INTERNAL_ERROR) {
                return null
            }
            throw ex
        }

        // The parsed schedule also keeps its recording task and the raw JSON, which
        // createPresentRecordingPromiseCall later reads the series parameters from.
        val schedule: RsSchedule = ItvJSONParser.parse<RsSchedule>(
            RsSchedule::class.java,
            response
        ) as RsSchedule
        schedule.setRsTask(RsSchedule.parseRecordingTask(response))
        schedule.setJsonObject(response)
        return schedule
    }

    /**
     * Same as the base lookup, except that programs are linked to their channel when an EPG
     * manager is present.
     */
    @Throws(Exception::class)
    override suspend fun <T : CommonInfo> get(parent: CommonInfo?): T? {
        val info = super<AbsDataManager>.get<CommonInfo>(parent) as T
        if (info is TvProgram) {
            // Link the program to its channel.
            mEpg?.setChannelForProgram(info)
        }
        return info
    }

    /**
     * Starts a refresh if the pager needs one, then waits up to PAGE_CALL_TIMEOUT (4 s) for the
     * pages. A null value throws at the !!.
     */
    @Throws(Exception::class)
    private suspend fun getChunks(promise: PagerPromise<Array<RecordChunk>>): Array<RecordChunk> {
        promise.checkRefresh()
        return SyncAdapter.suspendValueForPromise<Array<RecordChunk>>(promise, PAGE_CALL_TIMEOUT, TimeUnit.MILLISECONDS)!!
    }

    @Throws(Exception::class)
    private suspend fun getSchedules(promise: PagerPromise<List<CommonInfo>>): List<CommonInfo?> {
        promise.checkRefresh()
        return SyncAdapter.suspendValueForPromise<List<CommonInfo?>>(promise, PAGE_CALL_TIMEOUT, TimeUnit.MILLISECONDS)!!
    }

    /**
     * On M11 a series is always a series asset, even with no chunk. Otherwise ASSET_FULL maps to
     * an asset status, any other status except TASK_DISABLED (null included) maps to a recording,
     * and a disabled or missing chunk means unscheduled. Example: non-M11, a single with status
     * TASK_DISABLED gives UNSCHEDULED.
     */
    private fun getRecordingTaskStatus(rec: RecordChunk?, isSeries: Boolean): Task {
        if (ItvEdgeManager.isM11() && isSeries) {
            return Task.SERIES_ASSET
        }
        if (rec != null) {
            if (rec.status == ScheduleStatus.ASSET_FULL) {
                return if (isSeries) Task.SERIES_ASSET else Task.SINGLE_ASSET
            }
            if (rec.status != ScheduleStatus.TASK_DISABLED) {
                return if (isSeries) Task.SERIES_RECORDING else Task.SINGLE_RECORDING
            }
        }
        return Task.UNSCHEDULED
    }

    /**
     * Compares with equals on each live reference; cleared references never match.
     */
    fun isListenerRegistered(listener: RecordingsDataListener): Boolean {
        synchronized(listeners) {
            for (wref in listeners) {
                if (wref.get() == listener) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Queues an EPG page so that the recording marks of its programs get updated. If the schedules
     * need a refresh, the marking is postponed by a random time of up to 10 minutes.
     * @param epgPage
     */
    fun launchMarkForRecordings(epgPage: EpgPage) {
        // Only the first call starts the collector; later calls just emit.
        if (markRecordingsJob == null) {
            // UNDISPATCHED runs the block on this thread up to its first suspension, so collect
            // has subscribed before launch returns, and the emit below is not dropped for lack of
            // a subscriber.
            markRecordingsJob = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
                markRecordingCommands.collect(LaunchMarkForRecordingsCollector(this@RecordingsDataManager_v3))
            }
        }
        // Each page is emitted from its own coroutine on the default dispatcher, so pages from
        // close calls may reach the collector in any order.
        CoroutineScope(Dispatchers.Default).launch {
            markRecordingCommands.emit(epgPage)
        }
    }

    /**
     * Passes true for allowDelay, so expired schedules postpone the marking.
     */
    suspend fun markForRecording(data: EpgPage?): Boolean {
        return markForRecording(data, true)
    }

    /**
     * Updates the recording marks of the programs on the page.
     * @return true if the status of any program changed
     */
    @Throws(Exception::class)
    suspend fun markForRecording(data: EpgPage?, allowDelay: Boolean): Boolean {
        if (LOCAL_DEBUG) {
            ItvLog.d(TAG, "    markForRecording 11")
        }
        // rsSchedules' pager supplies the schedule list. Its expiry alone decides whether to
        // postpone.
        val future = rsSchedules.pagingPromise

        // If the schedules need a refresh, postpone the work.
        if (allowDelay && future.isExpired) {
            // The page goes to the shared handler and nothing is marked now, so false is returned.
            MARK_RECORDINGS_HANDLER.markForRecordingDelayed(this, data)
            return false
        }

        // Cancel any pending delayed request.
        cancelDelayedMarkForRecording()
        var bReturn = false
        var scheduledRecordings: Array<RecordChunk>? = null
        // Each entry of channels is one channel's list of programs; a null page throws here.
        val channels = data!!.channels

        // Outer loop goes down by channel.
        var schedules: List<CommonInfo?>? = null
        var recKey: RecordChunk? = null
        for (channel in channels) {
            // An empty channel list gives no program and is skipped by the check below.
            val program = if (channel.isEmpty()) null else channel[0] as TvProgram
            val channel1 = if (program == null) null else program.channel

            // Programs on non-NDVR channels cannot be recorded.
            if (channel1 == null || !channel1.isNDVREnabled) {
                continue
            }
            // Loaded on the first NDVR channel only, so a page with no NDVR channels causes no
            // fetch. recKey is then a single chunk that is overwritten for each program.
            if (recKey == null) {
                schedules = getSchedules(future)
                chunkStore.checkForUpdate()
                scheduledRecordings = chunkStore.pastRecordings
                recKey = RecordChunk()
            }
            // Every program is checked, so one change is enough to make the result true.
            for (program in channel) {
                if (isRecordingStatusForProgramChanged(
                        program as TvProgram?, scheduledRecordings, schedules!!,
                        recKey
                    )
                ) {
                    bReturn = true
                }
            }
        }
        if (LOCAL_DEBUG) {
            ItvLog.d(TAG, "    markForRecording 99")
        }
        return bReturn
    }

    /**
     * Decides whether a program counts as a series recording, given its chunk (which may be null),
     * the schedule list and the past chunks.
     */
    private fun isSeriesRecording(
        schedule: TvProgram,
        rec: RecordChunk?,
        schedules: List<CommonInfo?>,
        pastRecordings: Array<RecordChunk>?
    ): Boolean {
        val seriesId: String? = getSeriesId(schedule)
        if (TextUtils.isEmpty(seriesId)) {
            return false
        }
        // With no chunk, only M11 looks further. The first schedule with the same series id
        // decides, and the program counts as part of the series unless its content id is in that
        // schedule's excluded episodes.
        if (rec == null) {
            if (ItvEdgeManager.isM11()) {
                for (info in schedules) {
                    if (seriesId == getSeriesId(info)) {
                        val excludedEpisodes = (info as ScheduleBrowse).excludedEpisodes
                        return !excludedEpisodes.contains(schedule.contentId)
                    }
                }
            }
            return false
        }
        // Finds the schedule the chunk belongs to and casts it to RsSchedule; a non-empty series
        // id there settles it.
        for (info in schedules) {
            if (info!!.contentId == rec.scheduleId) {
                if (!TextUtils.isEmpty((info as RsSchedule).seriesId)) {
                    return true
                }
            }
        }

        // A recording of the same schedule at another start time also marks a series.
        for (past in pastRecordings!!) {
            // Example: the chunk has schedule "s1" at start 1000, and a past chunk has "s1" at
            // 2000, so true. The chunk itself has the same start and does not count. A null past
            // array throws at the !! above.
            if (rec.scheduleId == past.scheduleId) {
                if (rec.startTime != past.startTime) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Check the status of a program for recording (schedule). If it does not match, update it.
     * @param tvProgram
     * @param pastRecordings
     * @param schedules
     * @param recKey a key for reuse; its values are overwritten.
     * @return true if program status was updated.
     */
    private fun isRecordingStatusForProgramChanged(
        tvProgram: TvProgram?,
        pastRecordings: Array<RecordChunk>?,
        schedules: List<CommonInfo?>,
        recKey: RecordChunk?
    ): Boolean {
        // The caller checks only each channel's first program, so every program is checked again
        // here.
        val channel = tvProgram!!.getChannel()
        if (channel == null || !channel.isNDVREnabled()) {
            return false
        }

        // Look the program up among the future chunks first, then among the past ones.
        recKey!!.setSchedule(tvProgram)
        // The future maps are searched before the past ones, so a scheduled task wins over an
        // older asset that has the same key.
        val rec = chunkStore.getFutureOrPastChunk(recKey)
        val isSeries = isSeriesRecording(tvProgram, rec, schedules, pastRecordings)
        val newStatus = getRecordingTaskStatus(rec, isSeries)

        // The program is written to only when its status differs, so repeated passes over the same
        // page return false.
        if (tvProgram.isScheduled() != newStatus) {
            ItvLog.d(
                TAG,
                "isRSFPC (status: %s) (isSeries: %s) (program: %s) (rec: %s)",
                newStatus, isSeries, tvProgram, rec
            )
            tvProgram.scheduleForRecording(newStatus)
            return true
        }
        return false
    }

    /**
     * Looks up the recorded asset of a program that has already started.
     * @param info
     * @return Will have a null value if no chunk was found. Only returns an error if it is thrown.
     */
    fun getRecordingAsset(info: CommonInfo?): Promise<RecordChunk?> {
        // Only a TvProgram that has started can have a recorded asset. Everything else resolves to
        // null without work.
        if (info is TvProgram) {
            if (info!!.getStartDateTime() <= System.currentTimeMillis()) {
                return getEdgeManager().getBus().cpu
                    .makePromise(SuspendCallable.create {
                        // The chunk pages are refreshed on the CPU bus, and a new key chunk is
                        // built so lookups don't share state with markForRecording's key.
                        chunkStore.checkForUpdate()
                        val chunk = RecordChunk()
                        chunk.setSchedule(info as TvProgram)
                        Promise.forValue<RecordChunk?>(chunkStore.getPastChunk(chunk))
                    })
            }
        }

        return Promise.forValue<RecordChunk?>(null)
    }

    /**
     * Linear search of the past pages for the first asset whose task id matches, or null. The cast
     * holds because that pager parses every entry as PastRecordChunk.
     */
    fun getRecordingAsset(taskId: String): Promise<PastRecordChunk?> {
        return pastRecordPager.then(getEdgeManager().getBus().cpu,
            Functions.F1<PastRecordChunk?, Array<RecordChunk>> { chunks ->
                for (chunk in chunks) {
                    val asset = chunk as PastRecordChunk
                    if (asset.taskId == taskId) {
                        return@F1 asset
                    }
                }
                null
            })
    }

    /**
     * Same search as the task-id lookup, matching on the asset's own id.
     */
    fun getRecordingAssetById(id: String): Promise<PastRecordChunk?> {
        return pastRecordPager.then(getEdgeManager().getBus().cpu,
            Functions.F1<PastRecordChunk?, Array<RecordChunk>> { chunks ->
                for (chunk in chunks) {
                    val asset = chunk as PastRecordChunk
                    if (asset.id == id) {
                        return@F1 asset
                    }
                }
                null
            })
    }

    /**
     * Resolves to the task attached to the item's schedule, or null when there is no schedule.
     */
    fun getRecordingTask(info: CommonInfo): Promise<RecordChunk?> {
        return promiseRecordingSchedule(info)
            .then(Functions.F1<RecordChunk?, RsSchedule?> { schedule -> if (schedule == null) null else schedule.getRsTask() })
    }

    /**
     * The argument is ignored; every cache is invalidated.
     */
    fun resync(rec_v3: RecordingsDataManager_v3?) {
        invalidateCache()
    }

    /**
     * Any earlier registration of the same listener is removed first, so it is never held twice.
     * The nested synchronized block works because Java monitors are reentrant.
     */
    fun registerListener(recordingsDataListener: RecordingsDataListener) {
        synchronized(listeners) {
            unregisterListener(recordingsDataListener)
            ItvLog.d(
                RecordingsDataListener.TAG,
                "registerListener: " + recordingsDataListener.debugTag + " / " + recordingsDataListener
            )
            listeners.add(WeakReference(recordingsDataListener))
        }
    }

    /**
     * Removes the references to this exact instance and every reference whose listener was
     * collected. It returns true if anything was removed, and false for a null argument.
     */
    fun unregisterListener(recordingsDataListener: RecordingsDataListener?): Boolean {
        if (recordingsDataListener == null) {
            return false
        }
        synchronized(listeners) {
            val toRemove = ArrayList<WeakReference<RecordingsDataListener?>>()
            for (reference in listeners) {
                val listener = reference.get()
                if (listener !== recordingsDataListener && listener != null) {
                    continue
                }
                ItvLog.d(
                    RecordingsDataListener.TAG,
                    "unregisterListener: " + listener?.debugTag + " / " + listener
                )
                toRemove.add(reference)
            }
            return listeners.removeAll(toRemove)
        }
    }

    /**
     * The base class is notified first. onUpdate then runs on the calling thread while the list
     * lock is held, so a listener must not add or remove listeners from inside onUpdate.
     */
    fun notifyListenersForUpdate() {
        notifyForUpdate(null, null)
        synchronized(listeners) {
            for (reference in listeners) {
                val listener = reference.get()
                if (listener != null) {
                    ItvLog.d(
                        RecordingsDataListener.TAG,
                        "notifyListenersForUpdate: " + Thread.currentThread() + " | " + listener.debugTag
                                + " / " + listener
                    )
                    listener.onUpdate()
                    continue
                }
                ItvLog.d(RecordingsDataListener.TAG, "notifyListenersForUpdate: weakRef is null")
            }
        }
    }

    /**
     * The bundle starts with the selected item. Once the session's ManagerHolder is available, the
     * recordings, the asset and the schedule are fetched in parallel. Their futures come in that
     * order, which fixes their indices, and the combining step runs on the network bus.
     */
    fun createPresentRecordingPromise(info: CommonInfo): Promise<RecordingInfoBundleObject> {
        val bundle = RecordingInfoBundleObject()
        bundle.setSelectedAsset(info)
        return ItvSession.getInstance().home().alsoPromise { managerHolder: ManagerHolder ->
            PromiseGroup({ futures ->
                Present(getEdgeManager().getNetwork().makePromise(SuspendCallable.create {
                    createPresentRecordingPromiseLambda(futures, info, managerHolder, bundle)
                }))
            }, arrayOf(
                Promise.upcast(getRecordings(info)),
                Promise.upcast(getRecordingAsset(info)),
                Promise.upcast(promiseRecordingSchedule(info))
            ))
        }
    }

    /**
     * Reads futures 0, 1 and 2 as recordings, recorded asset and schedule; any failed future turns
     * the whole result into an error promise.
     */
    suspend fun createPresentRecordingPromiseCall(
        recordingFutures: Array<Future<Any>>,
        info: CommonInfo,
        managerHolder: ManagerHolder,
        recordingInfoBundleObject: RecordingInfoBundleObject
    ): Promise<RecordingInfoBundleObject> {
        val recordings: List<*>?
        val recordingAsset: RecordChunk?
        val schedule: RsSchedule?
        try {
            recordings = recordingFutures[0].get() as? List<*>
            recordingAsset = recordingFutures[1].get() as? RecordChunk
            schedule = recordingFutures[2].get() as? RsSchedule
        } catch (e: Exception) {
            return Promise.forError(e)
        }
        var recordingSchedule: ScheduleBrowse? = null
        var seriesRecordingSchedule: ScheduleBrowse? = null
        var singleRecording: SingleRecording? = null
        // The selected item fills a role of its own: a schedule with a series id is the series
        // schedule, any other schedule is the single schedule, and a SingleRecording is the single
        // recording.
        if (info is ScheduleBrowse) {
            if (!TextUtils.isEmpty(info.seriesId)) {
                seriesRecordingSchedule = info
            } else {
                recordingSchedule = info
            }
        } else if (info is SingleRecording) {
            singleRecording = info
        }
        val seasonRecordings: MutableList<SeasonRecording> = ArrayList()
        val recDetails: MutableMap<String, SeasonRecording> = HashMap()
        if (recordings != null) {
            for (item in recordings) {
                val recording = item as SingleRecording
                if (recording is SeasonRecording) {
                    // The season is added before its details are fetched, so it stays in the list
                    // when those fail. Parent seasons are keyed as seriesId_seasonNumber, for
                    // example "S1_2". The wait here has no timeout.
                    try {
                        seasonRecordings.add(recording)
                        val details: VideoDetails =
                            SyncAdapter.suspendValueForPromise(recording.getDetailsPromise(managerHolder))!!
                        if (details is SingleRecordingDetails) {
                            val parentSeason = details.parentSeason
                            if (parentSeason != null) {
                                recDetails[parentSeason.seriesId + "_" + parentSeason.seasonNumber] = parentSeason
                            }
                        }
                    } catch (e: InterruptedException) {
                        // The details of this season are skipped.
                    } catch (e: ExecutionException) {
                        // The details of this season are skipped.
                    }
                } else if (singleRecording == null) {
                    // The first non-season recording fills the single recording, but only if the
                    // selected item was not one.
                    singleRecording = recording
                }
            }
        }
        // A fetched schedule replaces whatever role the selected item filled, using the same
        // series-id rule.
        if (schedule != null) {
            if (!TextUtils.isEmpty(schedule.seriesId)) {
                seriesRecordingSchedule = schedule
            } else {
                recordingSchedule = schedule
            }
        }
        // With no series schedule, no season, no asset and no fetched schedule, the button offers
        // recording; anything found makes it an edit button. A single schedule coming only from
        // the selected item still gives RECORDING.
        if (seriesRecordingSchedule == null && seasonRecordings.isEmpty() && recordingAsset == null && schedule == null) {
            recordingInfoBundleObject.setButtonState(RecordingInfoBundleObject.RecordingButtonState.RECORDING)
        } else {
            if (seriesRecordingSchedule != null) {
                // The parameters come from the fetched schedule's JSON. When no schedule was
                // fetched, the parameters are null.
                seriesRecordingSchedule.setRecordParameters(
                    RecordParameters.createSeriesRecParamsFromJSON(schedule?.getJsonObject())
                )
            }
            recordingInfoBundleObject.setButtonState(RecordingInfoBundleObject.RecordingButtonState.EDIT)
        }
        recordingInfoBundleObject.setRsSchedules(if (schedule != null) listOf(schedule) else emptyList())
        recordingInfoBundleObject.setRecordingAsset(recordingAsset)
        recordingInfoBundleObject.setRecordingTask(schedule?.getRsTask())
        recordingInfoBundleObject.setRecordingSchedule(recordingSchedule)
        recordingInfoBundleObject.setSeriesRecordingSchedule(seriesRecordingSchedule)
        recordingInfoBundleObject.setSingleRecording(singleRecording)
        recordingInfoBundleObject.setSeasonRecordings(seasonRecordings)
        recordingInfoBundleObject.setRecDetails(recDetails)
        recordingInfoBundleObject.generateRecordingOptions(managerHolder.epg, 0, managerHolder.itvSession.getContext())
        return Promise.forValue(recordingInfoBundleObject)
    }

    fun recordConfirmedPromise(
        msg: ChoiceDefinition,
        recordingInfoBundleObject: RecordingInfoBundleObject,
        forceRecord: Boolean
    ): Promise<String?> {
        // The recording request uses a copy of the bundle's parameters.
        val parameters = recordingInfoBundleObject.getRecordParameters().copy()
        val promise: Promise<String?>
        // Enabling an episode forces the task on without the quota check. Any other choice records
        // the selected item, and forceRecord decides whether the quota is checked.
        if (msg.getChoiceId() == RecordingInfoBundleObject.ENABLE_EPISODE_RECORDING) {
            val recordingTask: RecordChunk = recordingInfoBundleObject.getRecordingTask()
            promise = promiseEnableTask(true, recordingTask, true)
        } else {
            val selectedAsset: CommonInfo = recordingInfoBundleObject.getSelectedAsset()
            promise = promiseRecord(selectedAsset, parameters, forceRecord)
        }
        return promise
    }

    fun deleteRecordingConfirmed(
        msg: ChoiceDefinition,
        recordingInfoBundleObject: RecordingInfoBundleObject,
        series: Boolean
    ): Promise<String?>? {
        // Picks the chunk to delete. A task is preferred, except when the selected item is a
        // recording detail with a different task id; in that case the recorded asset is used. With
        // no task, the asset is used.
        val currentRecording = getCurrentRecording(series, recordingInfoBundleObject)
        val recordingTask: RecordChunk?
        if (recordingInfoBundleObject.getRecordingTask() != null) {
            if (recordingInfoBundleObject.getSelectedAsset() is SingleRecordingDetails) {
                val selectedAsset = recordingInfoBundleObject.getSelectedAsset() as SingleRecordingDetails
                if (selectedAsset.getSrsRecordTaskId() == recordingInfoBundleObject.getRecordingTask().id) {
                    recordingTask = recordingInfoBundleObject.getRecordingTask()
                } else {
                    recordingTask = recordingInfoBundleObject.getRecordingAsset()
                }
            } else {
                recordingTask = recordingInfoBundleObject.getRecordingTask()
            }
        } else {
            recordingTask = recordingInfoBundleObject.getRecordingAsset()
        }
        // A non-series delete of a known chunk deletes just that chunk.
        var promise: Promise<String?>? = if (!series && recordingTask != null) {
            promiseDeleteRecording(recordingTask)
        } else {
            null
        }
        // Otherwise, when seasons exist, the "delete season" choice on an episodic item deletes
        // only its season (nothing if it isn't found), and any other choice deletes every season.
        // The result is null when nothing applies.
        if (promise == null && currentRecording.size > 0) {
            if (msg.getChoiceId() == R.string.rec_btn_delete_season_long
                && recordingInfoBundleObject.getSelectedAsset() is Episodic
            ) {
                val selectedAsset = recordingInfoBundleObject.getSelectedAsset() as Episodic
                val seasonRecording = recordingInfoBundleObject.getSeasonRecording(selectedAsset)
                if (seasonRecording != null) {
                    promise = promiseDeleteRecording(seasonRecording as TvRecording)
                }
            } else {
                promise = promiseDeleteRecordingList(currentRecording)
            }
        }
        return promise
    }

    /**
     * Disabling an episode turns its task off without a quota check. Any other choice cancels the
     * series or the single schedule, and the result is null when that schedule is missing.
     */
    fun cancelRecordConfirmed(
        msg: ChoiceDefinition,
        recordingInfoBundleObject: RecordingInfoBundleObject,
        series: Boolean
    ): Promise<String?>? {
        val schedule: ScheduleBrowse? = if (series) {
            recordingInfoBundleObject.getSeriesRecordingSchedule()
        } else {
            recordingInfoBundleObject.getRecordingSchedule()
        }
        return if (msg.getChoiceId() == RecordingInfoBundleObject.DISABLE_EPISODE_RECORDING) {
            val recordingTask: RecordChunk = recordingInfoBundleObject.getRecordingTask()
            promiseEnableTask(false, recordingTask, false)
        } else {
            if (schedule != null) promiseCancelRecording(schedule) else null
        }
    }

    /**
     * Empty for a non-series delete that already has a chunk; otherwise the bundle's season
     * recordings.
     */
    private fun getCurrentRecording(
        series: Boolean,
        recordingInfoBundleObject: RecordingInfoBundleObject
    ): List<TvRecording> {
        val chunk = if (recordingInfoBundleObject.getRecordingTask() != null)
            recordingInfoBundleObject.getRecordingTask() else recordingInfoBundleObject.getRecordingAsset()
        if (!series && chunk != null) {
            return emptyList()
        }
        return recordingInfoBundleObject.getSeasonRecordings()
    }

    /**
     * Unlike the other network promises, this one wraps a plain blocking Callable.
     */
    fun getMemorizedObjectPromise(memorizedId: String?): Promise<CommonInfo> {
        return getEdgeManager().getNetwork().makePromise(Callable {
            Promise.forValue(getMemorizedObject(memorizedId))
        })
    }

    @Throws(
        MalformedURLException::class, EdgeCommException::class, InvocationTargetException::class,
        NoSuchMethodException::class, InstantiationException::class, IllegalAccessException::class,
        InterruptedException::class
    )
    /**
     * Parses the recording asset info of the id into an object; a null id throws at the !!, and a
     * parsed value that is not a CommonInfo throws ClassCastException.
     */
    fun getMemorizedObject(memorizedId: String?): CommonInfo {
        val parsed: Any = ItvJSONParser.parse(getEdgeManager().getRecordingAssetsInfo(memorizedId!!), false)
        return parsed as CommonInfo
    }

    fun cancelDelayedMarkForRecording() {
        // The handler lives in the companion object, so this cancels a pending delayed run started
        // by any manager.
        MARK_RECORDINGS_HANDLER.cancelDelayedMarkForRecording()
    }

    override fun cleanup() {
        super<AbsDataManager>.cleanup()
        // Besides the base cleanup, a pending delayed marking is dropped. The collector job keeps
        // running until destroy.
        cancelDelayedMarkForRecording()
    }

    fun destroy() {
        // Stops collecting EPG pages. The next launchMarkForRecordings starts a new collector.
        markRecordingsJob?.cancel()
        markRecordingsJob = null
    }

    /**
     * Serves both as a parsed task or asset and, when built empty, as a lookup key whose fields
     * setSchedule fills.
     */
    open class RecordChunk {
        @JvmField
        var id: String? = null
        var channelId: String? = null
        var startTime: Long = 0
        @JvmField
        var status: ScheduleStatus? = null
        var m11TvScheduleId: String? = null
        var scheduleId: String? = null
        @JvmField
        var isProtected = false
        @JvmField
        var uuid: String? = null
        @JvmField
        var playableUnit: PlayableUnit? = null
        var taskStartTime: Long = 0

        /**
         * Creates an empty chunk, used as a lookup key.
         */
        constructor() {}
        constructor(parser: ItvJSONParser<*>?, unitRoot: JSONObject) : this(parser, unitRoot, RESP_MAPPER)
        /**
         * Each field is read through the mapper with a default, and the casts throw if the mapper
         * returns another type. tvScheduleId is read straight from the JSON, and optString gives
         * an empty string when it is missing.
         */
        constructor(
            parser: ItvJSONParser<*>?,
            unitRoot: JSONObject,
            mapper: ResponseDataMapper
        ) {
            id = mapper.valueFor(
                parser,
                unitRoot,
                "CommonInfoUnit.content_id",
                ""
            ) as String
            channelId = mapper.valueFor(
                parser,
                unitRoot,
                "TvProgramUnit.channel_id",
                ""
            ) as String
            startTime = mapper.valueFor(
                parser,
                unitRoot,
                "TvProgramUnit.start_date_time",
                0L
            ) as Long
            status = mapper.valueFor(
                parser,
                unitRoot,
                "TvRecordingUnit.status",
                ScheduleStatus.INVALID
            ) as ScheduleStatus
            m11TvScheduleId = unitRoot.optString("tvScheduleId")
            scheduleId = mapper.valueFor(
                parser,
                unitRoot,
                "TvRecordingsUnit.rec_schedule_id",
                ""
            ) as String
            isProtected = mapper.valueFor(
                parser,
                unitRoot,
                "TvRecordingUnit.lockAsset",
                false
            ) as Boolean
            uuid = mapper.valueFor(
                parser,
                unitRoot,
                "TvRecordingUnit.uuid",
                ""
            ) as String?
            playableUnit = PlayableImpl(
                mapper,
                parser,
                unitRoot
            )
        }

        /**
         * Copies the lookup keys of the program.
         * @param program
         */
        fun setSchedule(program: TvProgram) {
            channelId = program.getChannelId()
            startTime = program.getStartDateTime()
            if (program is TvRecording) {
                id = program.id
                startTime = program.scheduleStartDateTime
            } else {
                m11TvScheduleId = program.contentId
            }
            if (LOCAL_DEBUG) {
                logChunk("setSchedule scheduleKey", mapKeySchedule(), this)
                if (ItvEdgeManager.isM11() && m11TvScheduleId != null && !m11TvScheduleId!!.isEmpty()) {
                    logChunk(
                        "setSchedule scheduleKeyM11",
                        mapKeyScheduleM11(),
                        this
                    )
                }
                logChunk("setSchedule recordingKey", mapKeyRecording(), this)
            }
        }

        @Suppress("unused")
        fun logInfo(tag: String?, logPrefix: String) {
            ItvLog.v(tag, "$logPrefix id: $id")
            ItvLog.v(tag, "$logPrefix channelId: $channelId")
            ItvLog.v(tag, "$logPrefix scheduleId: $scheduleId")
            ItvLog.v(tag, "$logPrefix status: $status")
            ItvLog.v(tag, "$logPrefix startTime: $startTime")
        }

        /**
         * Keys are the hash values, not the fields themselves, so two chunks with the same hash
         * share one map slot.
         */
        fun mapKeySchedule(): Int {
            return Objects.hash(channelId, startTime)
        }

        /**
         * Used only on M11, and only for chunks whose M11 schedule id is not empty.
         */
        fun mapKeyScheduleM11(): Int {
            return Objects.hash(m11TvScheduleId)
        }

        /**
         * Hash of the asset id. pastMap holds these next to the schedule keys.
         */
        fun mapKeyRecording(): Int {
            return Objects.hash(id)
        }

        /**
         * Maps the mapper's logical keys to the field names of the task JSON, and adds value
         * transformations for encryption, protocol, status and task start.
         */
        protected open class RecordChunkDataMapper : BaseResponseDataMapper() {
            public override fun initResponseMap(responseMap: HashMap<String?, Array<String?>?>) {
                responseMap["CommonInfoUnit.content_id"] = arrayOf("id")
                responseMap["TvProgramUnit.channel_id"] = arrayOf("channelId")
                responseMap["TvProgramUnit.start_date_time"] = arrayOf("startDateTime")
                responseMap["TvProgramUnit.task_start_date_time"] = arrayOf("taskId")
                responseMap["TvRecordingUnit.status"] = arrayOf("state")
                responseMap["TvRecordingsUnit.rec_schedule_id"] = arrayOf("scheduleId")
                responseMap["TvRecordingUnit.lockAsset"] = arrayOf("lockAsset")
                responseMap["TvRecordingUnit.uuid"] = arrayOf("memorizedEpgId")
                responseMap["PlayableUnit.playable_id"] = arrayOf("id")
                responseMap["PlayableUnit.multiple_playback_resources"] = arrayOf("resources")
                responseMap["PlayableResource.resource_playback_url"] = arrayOf("url")
                responseMap["PlayableResource.resource_protocol"] = arrayOf("protocolInfo")
                responseMap["PlayableResource.resource_padin"] = arrayOf("padIn")
                responseMap["PlayableResource.resource_padout"] = arrayOf("padOut")
                responseMap["PlayableResource.resource_start_offset"] = arrayOf("startOffset")
                responseMap["PlayableResource.resource_end_offset"] = arrayOf("endOffset")
                responseMap["PlayableResource.resource_encryption"] = arrayOf("protocolInfo")
                responseMap["PlayableResource.resource_analytics_sub_object_id"] = arrayOf("id")
                super.setTransformation(
                    "PlayableResource.resource_encryption",
                    ResourceEncryptionTransformation()
                )
                super.setTransformation(
                    "PlayableResource.resource_encryption",
                    ResourceEncryptionFallbackTransformation()
                )
                super.setTransformation(
                    "PlayableResource.resource_protocol",
                    ResourceProtocolTransformation()
                )
                responseMap["PlayableResource.resource_playback_url"] = arrayOf("url")
                val status: ScheduleStatus = ScheduleStatus.INVALID
                super.setTransformation(
                    "TvRecordingUnit.status",
                    ScheduleStatusTransformation(status)
                )
                super.setTransformation(
                    "TvProgramUnit.task_start_date_time",
                    TaskStartTransformation()
                )
            }
        }

        companion object {
            /**
             * One mapper shared by every chunk parsed with the default constructor.
             */
            private val RESP_MAPPER: ResponseDataMapper = RecordChunkDataMapper()
            val EMPTY: Array<RecordChunk> = arrayOf()
        }
    }

    /**
     * A recorded asset. It is parsed with PAST_RESP_MAPPER, which reads the start time from
     * programStartDateTime, the status from "status", and the task id as well.
     */
    class PastRecordChunk : RecordChunk {
        var taskId: String
        private val playableResources: MutableList<PlayableResource?>

        constructor(assetParser: ItvJSONParser<*>?, assetRoot: JSONObject) : super(
            assetParser,
            assetRoot,
            PAST_RESP_MAPPER
        ) {
            taskId = PAST_RESP_MAPPER.valueFor(
                assetParser,
                assetRoot,
                "TvRecordingUnit.srs_task_id",
                ""
            ) as String
            // Set after the parse, so every past chunk counts as an asset in
            // getRecordingTaskStatus whatever its JSON says.
            status = ScheduleStatus.ASSET_FULL
            playableResources = ArrayList()
            // Every resource of the asset is copied through PlayableResource.makePrivate. If
            // RecAsset cannot be built, the list stays empty.
            try {
                val rec: RecAsset = ItvJSONParser.parse(RecAsset::class.java, assetRoot)

                // Add all of the resources (encryptions) rather than just
                // returning a single one from the Playable interface.
                val resources: List<PlayableResource> = rec.getMultiplePlayableResources()
                for (res in resources) {
                    playableResources.add(PlayableResource.makePrivate(res))
                }
            } catch (ex: InstantiationException) {
            }
        }

        /**
         * Returns the internal list itself, as a read-only view type.
         */
        val multiplePlayableResources: List<PlayableResource?>?
            get() = playableResources

        protected class PastRecordChunkDataMapper : RecordChunkDataMapper() {
            public override fun initResponseMap(responseMap: HashMap<String?, Array<String?>?>) {
                super.initResponseMap(responseMap)
                responseMap["TvProgramUnit.start_date_time"] = arrayOf("programStartDateTime")
                responseMap["TvRecordingUnit.status"] = arrayOf("status")
                responseMap["TvRecordingUnit.srs_task_id"] = arrayOf("taskId")
            }
        }

        companion object {
            private val PAST_RESP_MAPPER: ResponseDataMapper = PastRecordChunkDataMapper()
        }
    }

    /**
     * Base of the weakly held listeners. debugTag only labels log lines.
     */
    abstract class RecordingsDataListener {
        var debugTag: String? = null

        /**
         * Called when the recordings data has changed.
         */
        abstract fun onUpdate()

        companion object {
            val TAG = RecordingsDataListener::class.java.simpleName
        }
    }

    /**
     * Pages one rs collection into arrays of the given chunk class. ChunkStore compares updateTime
     * to decide when to rebuild its maps.
     */
    internal inner class RecordChunkParent(
        private val mCollection: String,
        private val mClass: Class<out RecordChunk?>
    ) : Parent<Array<RecordChunk>> {
        var mPagingPromise: PagerPromise<Array<RecordChunk>>? = null
        private val mCachable: Cacheable = Cacheable.DEFAULT
        private var mInvalidateTime: Long = 0

        var updateTime: Long = 0
        /**
         * Expired when the invalidate time is at or after the response time, or when the default
         * Cacheable says so. Example: invalidated at 1000, a response from 900 is expired; one
         * from 1100 is not expired by the first rule.
         */
        override fun isExpired(responseTime: Long): Boolean {
            return mInvalidateTime >= responseTime || mCachable.isExpired(responseTime)
        }

        /**
         * The pager is built on first use and kept, so the tag, page size and normalization
         * settings made after construction stay on the same object.
         */
        override fun getPagingPromise(): PagerPromise<Array<RecordChunk>> {
            if (mPagingPromise == null) {
                mPagingPromise = makeRecordChunkPromise(mCollection, mClass)
            }
            return mPagingPromise!!
        }

        /**
         * Stamps the invalidate time so older responses count as expired, and makes an existing
         * pager forget its whole result.
         */
        override fun invalidateChildren() {
            mInvalidateTime = System.currentTimeMillis()
            if (mPagingPromise != null) {
                mPagingPromise!!.forgetResult(Promise.Amnesia.FULL)
            }
        }

        private fun makeRecordChunkPromise(
            collection: String,
            clazz: Class<out RecordChunk?>
        ): PagerPromise<Array<RecordChunk>> {
            val instance: ItvSession = ItvSession.getInstance()
            return PagerPromise<Array<RecordChunk>>(
                instance, RecordChunkPromiseFactory(instance, this, collection, clazz, this@RecordingsDataManager_v3)
            )
        }
    }

    /**
     * Arguments for recording a program or series.
     */
    class RecordParameters : Parcelable {

        /**
         * An empty id means no channel restriction; see shouldRecordFromCurrentChannel.
         */
        @JvmField
        var matchingChannelId: String? = ""

        /**
         * If true, only first-run episodes are recorded.
         */
        @JvmField
        var recordNewEpisodesOnly: Boolean = true

        /**
         * Number of episodes to keep.
         */
        @JvmField
        var episodesCount: Int = 5

        /**
         * True if is a series.
         */
        @JvmField
        var isSeries: Boolean

        /**
         * If true will record regardless of the quota.
         */
        var forceRecord: Boolean = false

        var repeat: Boolean = false

        /**
         * Id of an existing schedule; empty for a new recording.
         */
        var scheduleId: String? = null

        constructor(isSeries: Boolean) : super() {
            this.isSeries = isSeries
        }

        constructor() {
            this.isSeries = false
        }

        /**
         * Copies each field into a new object, so changing the copy leaves the original untouched.
         */
        fun copy(): RecordParameters {
            val copy = RecordParameters()
            copy.isSeries = this.isSeries
            copy.forceRecord = this.forceRecord
            copy.matchingChannelId = matchingChannelId
            copy.recordNewEpisodesOnly = recordNewEpisodesOnly
            copy.episodesCount = episodesCount
            copy.repeat = repeat
            copy.scheduleId = scheduleId
            return copy
        }

        /**
         * The reads must follow the same sequence and types as the writes in writeToParcel.
         */
        constructor(parcel: Parcel) {
            this.isSeries = parcel.readByte().toInt() == 1
            this.forceRecord = parcel.readByte().toInt() == 1
            this.matchingChannelId = parcel.readString()
            this.recordNewEpisodesOnly = parcel.readByte().toInt() == 1
            this.episodesCount = parcel.readInt()
            this.repeat = parcel.readByte().toInt() == 1
            this.scheduleId = parcel.readString()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeByte((if (this.isSeries) 1 else 0).toByte())
            parcel.writeByte((if (this.forceRecord) 1 else 0).toByte())
            parcel.writeString(matchingChannelId)
            parcel.writeByte((if (this.recordNewEpisodesOnly) 1 else 0).toByte())
            parcel.writeInt(this.episodesCount)
            parcel.writeInt(if (this.repeat) 1 else 0)
            parcel.writeString(scheduleId)
        }

        /**
         * Null or empty means the parameters describe a new recording.
         */
        val isNewRecording: Boolean
            get() = TextUtils.isEmpty(scheduleId)

        fun shouldRecordFromCurrentChannel(): Boolean {
            return !TextUtils.isEmpty(matchingChannelId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<RecordParameters> =
                object : Parcelable.Creator<RecordParameters> {
                    override fun createFromParcel(parcel: Parcel): RecordParameters? {
                        return RecordParameters(parcel)
                    }

                    override fun newArray(size: Int): Array<RecordParameters?> {
                        return arrayOfNulls(size)
                    }
                }

            /**
             * Reads the series recording parameters from the JSON of a schedule.
             * @param json
             * @return null unless the JSON is a series schedule
             */
            @Throws(JSONException::class)
            fun createSeriesRecParamsFromJSON(json: JSONObject?): RecordParameters? {
                if (json == null) {
                    return null
                }
                var p: RecordParameters? = null
                if (TextUtils.equals(
                        "SERIES_SCHEDULE",
                        json.getString("type")
                    )
                ) {
                    p = RecordParameters()
                    p.isSeries = true
                    p.episodesCount = json.optInt("persistedRecordings", -1)
                    p.recordNewEpisodesOnly = TextUtils.equals(
                        "FIRST_RUN",
                        json.optString("matchingEpisodeType", "ALL")
                    )
                    val channelIds: JSONArray? = json.optJSONArray("matchingChannelIds")
                    p.matchingChannelId =
                        if ((channelIds != null && channelIds.length() > 0)) channelIds.getString(
                            0
                        ) else ""
                    p.scheduleId = json.getString("id")
                }
                return p
            }
        }
    }

    /**
     * Keeps the past and future record chunks mapped for quick lookups.
     */
    inner class ChunkStore {
        var pastUpdateTime: Long = 0
        var futureUpdateTime: Long = 0
        val pastMap = HashMap<Int, RecordChunk>()
        val futureMap = HashMap<Int, RecordChunk>()
        // The data that builds the maps.
        var pastRecordings: Array<RecordChunk> = arrayOf()
        var futureRecordings: Array<RecordChunk> = arrayOf()

        fun clear() {
            pastMap.clear()
            futureMap.clear()
        }

        /**
         * Lookup order: future by channel and start, then on M11 future by M11 schedule id, then
         * past by asset id, then past by channel and start. Example: a program that has already
         * been recorded and has no pending task is found in pastMap.
         */
        fun getFutureOrPastChunk(recKey: RecordChunk): RecordChunk? {
            synchronized(this) {
                var rec: RecordChunk? = futureMap[recKey.mapKeySchedule()]
                if (rec == null) {
                    if (ItvEdgeManager.isM11()) {
                        rec = futureMap[recKey.mapKeyScheduleM11()]
                    }
                    if (rec == null) {
                        rec = getPastChunk(recKey)
                    }
                }
                return rec
            }
        }

        fun getPastChunk(recKey: RecordChunk): RecordChunk? {
            synchronized(this) {
                var rec: RecordChunk? = pastMap[recKey.mapKeyRecording()]
                if (rec == null) {
                    rec = pastMap[recKey.mapKeySchedule()]
                }
                return rec
            }
        }

        /**
         * Loads the chunks and rebuilds the maps when either pager has been updated.
         */
        @Throws(Exception::class)
        suspend fun checkForUpdate() {
            pastRecordings = getChunks(pastRecordPager)
            futureRecordings = getChunks(futureRecordPager)
            synchronized(this) {
                if (mFutureRecordChunks!!.updateTime == futureUpdateTime
                        && mPastRecordChunks!!.updateTime == pastUpdateTime
                ) {
                    return
                }
                futureUpdateTime = mFutureRecordChunks!!.updateTime
                pastUpdateTime = mPastRecordChunks!!.updateTime
                clear()
                if (LOCAL_DEBUG) {
                    ItvLog.d(
                        TAG,
                        "   update past: " + pastRecordings.size
                    )
                }
                update(pastMap, pastRecordings)
                if (LOCAL_DEBUG) {
                    ItvLog.d(
                        TAG,
                        "   update future: " + futureRecordings.size
                    )
                }
                update(futureMap, futureRecordings)
            }
        }

        /**
         * Maps the chunks by schedule key. Past chunks are also mapped by recording key,
         * future ones on M11 also by M11 schedule key.
         * @param map
         * @param chunks
         */
        fun update(map: HashMap<Int, RecordChunk>, chunks: Array<RecordChunk>?) {
            if (chunks == null) {
                return
            }
            for (chunk in chunks) {
                val schedKey: Int = chunk.mapKeySchedule()
                if (LOCAL_DEBUG) {
                    logChunk("update chunk schedule", schedKey, chunk)
                }
                if (map == pastMap) {
                    // Both keys go into the same map.
                    val recKey: Int = chunk.mapKeyRecording()
                    if (LOCAL_DEBUG) {
                        logChunk("update chunk recording", recKey, chunk)
                    }
                    map[recKey] = chunk
                    map[schedKey] = chunk
                } else {
                    map[schedKey] = chunk
                    if (ItvEdgeManager.isM11() && chunk.m11TvScheduleId != null && !chunk.m11TvScheduleId!!.isEmpty()) {
                        val schedKeyM11: Int = chunk.mapKeyScheduleM11()
                        if (LOCAL_DEBUG) {
                            logChunk("update chunk scheduleM11", schedKeyM11, chunk)
                        }
                        map[schedKeyM11] = chunk
                    }
                }
            }
        }
    }

    /**
     * Runs on the main looper and holds only the latest manager and page, so a delayed run marks
     * the last page that was requested.
     */
    private class MarkRecordingsHandler : Handler(Looper.getMainLooper()) {
        private val mRecordings = AtomicReference<RecordingsDataManager_v3?>(null)
        private val epgPage = AtomicReference<EpgPage?>(null)

        /**
         * The delayed run goes back through launchMarkForRecordings and the shared flow rather
         * than marking on the main thread.
         */
        override fun handleMessage(msg: Message) {
            val recordings = mRecordings.get()
            val page = epgPage.get()
            if (recordings != null && page != null) {
                recordings.launchMarkForRecordings(page)
            }
        }

        /**
         * The page and manager are always replaced, but a new timer starts only when no message is
         * pending. Example: nextInt(600) returns 137, so the run fires after 137000 ms. A null
         * page sets nothing off.
         */
        fun markForRecordingDelayed(recordings: RecordingsDataManager_v3?, epgPage: EpgPage?) {
            mRecordings.set(recordings)
            this.epgPage.set(epgPage)
            if (epgPage != null && !hasMessages(0)) {
                val sec: Int = Random().nextInt(RANDOM_BOUND_SECONDS)
                ItvLog.d(TAG, "markForRecording in $sec seconds")
                sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(sec.toLong()))
            }
        }

        fun cancelDelayedMarkForRecording() {
            // Drops the pending delayed run, if any.
            removeMessages(0)
        }

        companion object {
            private const val RANDOM_BOUND_SECONDS = 600
        }
    }

    companion object {
        val TAG = RecordingsDataManager_v3::class.java.simpleName

        /**
         * Timeout for fetching pages, in milliseconds.
         */
        private const val PAGE_CALL_TIMEOUT = 4000L

        /*
         * Delay after some RS operations, in milliseconds.
         */
        private const val RS_SLEEP_TIMEOUT = 1000L

        /**
         * A program can be recorded if it isn't restricted and, unless it is a recording,
         * is on an NDVR channel and hasn't ended yet.
         * @param program
         */
        @JvmStatic
        fun isRecordable(program: CommonInfo): Boolean {
            var bReturn: Boolean = !program.isRestricted() && ((program is TvProgram
                    || program is ItvSeriesObject
                    || program is ScheduleBrowse))
            if (bReturn && program is TvProgram &&  !(program is SingleRecording)) {
                val tvProgram = program as TvProgram
                bReturn =
                    program.isNdvrEnabled() && tvProgram.getEndDateTime() > System.currentTimeMillis()
            }
            return bReturn
        }

        /**
         * Channel id of a program or schedule; empty otherwise.
         * @param info
         */
        private fun getChannelId(info: CommonInfo): String {
            if (info is TvProgram) {
                return info.getChannelId().toString()
            }
            if (info is ScheduleBrowse) {
                return info.channelId
            }
            return ""
        }

        /**
         * Find a start time in incoming object.
         * @param info
         */
        private fun getStartTime(info: CommonInfo): Long {
            if (info is TvProgram) {
                return info.getStartDateTime()
            }
            if (info is ScheduleBrowse) {
                return if (TextUtils.isEmpty(info.seriesId)) info.startDateTime else 0
            }
            return 0
        }

        /**
         * The SINGLE_RECORDING type is checked before TvProgram, so such an item gives its content
         * id even if it is also a program.
         */
        fun getProgramId(info: CommonInfo?): String {
            if (info == null) {
                return ""
            }
            if (info.getType() == ItvObjectType.SINGLE_RECORDING) {
                return info.contentId
            }
            if (info is TvProgram) {
                return info.programId
            }
            if (info is ScheduleBrowse) {
                return info.programId
            }
            return ""
        }

        @JvmStatic
        fun getSeriesId(info: CommonInfo?): String {
            if (info == null) {
                return ""
            }
            if (info.getType() == ItvObjectType.SINGLE_RECORDING) {
                return getSeriesId((info as SingleRecording?)!!.parentSeason)
            }
            if (info is SeasonRecording) {
                return info.seriesId
            }
            if (info is TvAsset) {
                val asset = info as TvAsset
                if (asset.getSeasonObject() != null) {
                    return asset.getSeriesId()
                }
            }
            if (info is ItvSeriesObject) {
                return info.contentId
            }
            if (info is ScheduleBrowse) {
                return info.seriesId
            }
            if (info is Episodic) {
                return info.episodeSeriesId
            }
            return ""
        }

        /**
         * One handler shared by every manager in the process, bound to the main looper.
         */
        private val MARK_RECORDINGS_HANDLER = MarkRecordingsHandler()

        /**
         * Day-month hours:minutes with Locale.ROOT, used only for log lines.
         */
        private val timeFormatter = SimpleDateFormat("dd-MM HH:mm", Locale.ROOT)

        /**
         * Wraps the collection URL and title string in a preset parent whose pager loads 1000
         * items per page.
         */
        private fun makeCategory(baseURL: String, title: Int): ItvParentObject {
            val parent: ItvParentObject = ItvPresetObject(baseURL, title)
            parent.getPagingPromise().setPageSize(1000)
            return parent
        }

        /**
         * Null-tolerant, so an optional parent can be passed.
         */
        private fun invalidateChildren(category: Parent<*>?) {
            if (category != null) {
                category.invalidateChildren()
            }
        }

        /**
         * Formats the free and the total quota in hours and minutes.
         * @param resource format string taking the free and the total time
         * @param quotaPair total and used quota
         * @return an empty string if context is null
         */
        @JvmStatic
        fun getQuotaString(
            context: Context?,
            resource: Int,
            quotaPair: Pair<Long, Long>
        ): String {
            return if (context != null) context.getString(
                resource,
                getFormattedTime(quotaPair.first!! - quotaPair.second!!, context),
                getFormattedTime(quotaPair.first!!, context)
            ) else ""
        }

        /**
         *
         * @param millisecond
         * @param context
         * @return the time in hours and minutes
         */
        private fun getFormattedTime(millisecond: Long, context: Context): String {
            val hour = millisecond.toInt() / 3600
            val minute = (millisecond / 60).toInt() % 60

            val sb = StringBuilder()
            if (hour != 0) {
                sb.append(hour)
                sb.append(context.getString(R.string.meta_lbl_hour_short))
                sb.append(" ")
            }
            if (hour == 0 || minute != 0) {
                sb.append(minute)
                sb.append(context.getString(R.string.meta_lbl_min_short))
            }
            return sb.toString()
        }

        fun toTime(time: Long): String {
            return timeFormatter.format(Date(time))
        }

        /**
         * An empty debugChannel logs every chunk; otherwise only chunks of that channel are
         * logged.
         */
        internal fun logChunk(msg: String, key: Int, chunk: RecordChunk) {
            if (!debugChannel.isEmpty() && chunk.channelId != debugChannel) {
                return
            }
            ItvLog.d(
                TAG, "logChunk " + msg + ": (key: " + key + ")  (id: " + chunk.id + ") (channel: "
                        + chunk.channelId + ") (start: " + toTime(chunk.startTime) + ") "
                        + chunk.javaClass.getSimpleName()
            )
        }
    }
}

/** Logs the chunk maps and pages when true; with debugChannel set, only the chunks of that channel. */
internal const val LOCAL_DEBUG = false
internal const val debugChannel = ""

/**
 * Schedules the recording of a program, or of its series, with the given parameters
 * (promiseRecord).
 */
internal class RecordProgramPromise(
    private val params: RecordingsDataManager_v3.RecordParameters,
    private val manager: RecordingsDataManager_v3,
    private val program: CommonInfo
) : suspend () -> Promise<String?> {
    /**
     * Schedules the program with the stored parameters and wraps the serialized reply in a
     * resolved promise. Any exception from the request propagates out of invoke.
     */
    override suspend fun invoke(): Promise<String?> = Promise.forValue(manager.scheduleRecording(program, params))
}
