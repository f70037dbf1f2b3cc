/*
 * Models a parent node (shelf, stripe or category) whose children load in pages through one
 * PagerPromise, built the first time getPagingPromise is called. makePagerFactory picks the page
 * factory from what kind of parent this is. If that factory also implements Cacheable, it replaces
 * Cacheable.DEFAULT as the expiry policy that isExpired consults. invalidateChildren records an
 * invalidation time and makes the promise forget its result, so any response older than that time
 * then counts as expired.
 */
package com.vallenex.android

import android.os.Parcel
import android.os.Parcelable

import com.vallenex.android.backoffice.Cacheable
import com.vallenex.android.backoffice.ItvEdgeManager
import com.vallenex.android.backoffice.tv.EpgDataManager
import com.vallenex.android.backoffice.vod.VodStorefrontManager
import com.vallenex.android.constants.ItvObjectType
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.TvChannel
import com.vallenex.android.interfaces.TvProgram
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.Promise
import com.vallenex.android.utils.async.SuspendCallable

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

/**
 * A shelf, stripe or category object
 */
@Suppress("JoinDeclarationAndAssignment")
open class ItvParentObject : ItvCommonObject, Cacheable.Parent<List<CommonInfo>>, Parcelable {
    companion object {
        private const val TAG = "ItvParentObject"
        @JvmField
        val CREATOR: Parcelable.Creator<ItvParentObject> = object : Parcelable.Creator<ItvParentObject> {
            override fun createFromParcel(`in`: Parcel): ItvParentObject = ItvParentObject(`in`)
            override fun newArray(size: Int): Array<ItvParentObject?> = arrayOfNulls(size)
        }
        @JvmField
        val DUMMY = object : ItvParentObject() {
            init {
                uri = "DUMMY"
            }
            override fun clone(): Any = super.clone()
            override fun makePagerFactory() = PagerPromise.emptyPageFactory<List<CommonInfo>>()
        }
    }

    /**
     * Always -1; isExpired treats -1 as having no refresh interval.
     */
    val refreshIntervalMillis: Long
        get() = -1

    /**
     * Expiry policy for isExpired. Every constructor sets it to Cacheable.DEFAULT, and it is
     * replaced only when the pager is first built, so calls to isExpired before that use the
     * default.
     */
    @Transient private lateinit var cachable: Cacheable
    /**
     * Wall-clock time of the last invalidateChildren call. It is 0 until then, so it marks no
     * response as expired, and being transient it is not restored from a Parcel.
     */
    @Transient private var mInvalidateTime = 0L

    public override fun clone(): Any = super.clone()

    constructor() : super() {
        cachable = Cacheable.DEFAULT
    }

    constructor(parcel: Parcel?) : super(parcel) {
        cachable = Cacheable.DEFAULT
    }

    constructor(parser: ItvJSONParser<*>?, json: JSONObject?) : super(parser, json) {
        cachable = Cacheable.DEFAULT
    }

    constructor(objectType: ItvObjectType?) : super(objectType) {
        cachable = Cacheable.DEFAULT
    }

    /**
     * Lazy, so the factory is chosen once per instance; later changes to the object do not switch
     * the factory.
     */
    private val pagingPromiseInstance : PagerPromise<List<CommonInfo>> by lazy {
        makePagerPromise().also { ItvLog.d(TAG, "getPagingPromise with tag '%s' for %s", it.tag, this)  }
    }

    private fun makePagerPromise() : PagerPromise<List<CommonInfo>> {
        val factory = makePagerFactory()
        if (factory is Cacheable) {
            this.cachable = factory
        }
        return PagerPromise(ItvSession.getInstance(), factory)
    }

    override fun getPagingPromise() = pagingPromiseInstance

    /**
     * The first matching case wins. If a parent passed both the continue-watching and favourite
     * tests, it would get VODPagerFactory.
     */
    open fun makePagerFactory() : PagerPromise.PageFactory<List<CommonInfo>> {
        val session = ItvSession.getInstance()
        return when {
            VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(this) -> VODPagerFactory(session, this)
            VodStorefrontManager.isFavoriteStripe(this) -> VODFavoritesPagerFactory(session, this)
            VodStorefrontManager.VodStorefrontParentCategory.isChannelList(this) -> ChannelListPageFactory(session, this)
            refreshIntervalMillis > 0 -> LazyRefreshPageCategory(session, this)
            else -> PagerPromise.CategoryPageFactory(session, this)
        }
    }

    /**
     * Example: a response at time 1000 is expired if invalidateChildren ran at 1500. With an
     * interval of 60000, it would also expire once the clock reaches 61000.
     */
    override fun isExpired(responseTime: Long) =
        mInvalidateTime >= responseTime ||
            cachable.isExpired(responseTime) ||
            (refreshIntervalMillis != -1L && responseTime + refreshIntervalMillis <= System.currentTimeMillis())

    val isExpired
        get() = getPagingPromise().isExpired

    /**
     * The timestamp is set before the result is cleared, so any result dated before this call
     * reports as expired.
     */
    override fun invalidateChildren() {
        mInvalidateTime = System.currentTimeMillis()
        getPagingPromise().forgetResult(Promise.Amnesia.FULL)
    }

    /** The items of this object's children from index start on, pageSize of them. */
    fun promisePage(start: Int, pageSize: Int): Promise<List<CommonInfo>> {
        val session = ItvSession.getInstance()
        return session.makePromise("promisePage:$uri", SuspendCallable.create {
            // The page index is start / pageSize, rounded down, with the divisor kept at least 1.
            // For example, start 45 and pageSize 20 give page 2, which begins at item 40, not 45.
            Promise.forValue(PagerPages.categoryPage(session, this, false, start / pageSize.coerceAtLeast(1), pageSize))
        })
    }

    override fun describeContents() = 0

    open fun hasOwnImage(): Boolean = false

    open val root: ItvRootObject?
        get() = null

    open fun showContentInRecommendations() = true

    /**
     * Keeps only channels that the EPG knows. Every item must be a TvChannel, or the cast throws.
     */
    open class ChannelListPageFactory(session: ItvSession?, parentObject: ItvParentObject?)
        : PagerPromise.CategoryPageFactory(session!!, parentObject!!) {

        public override suspend fun suspendGetPage(
            pageNumber: Int,
            pageSize: Int,
            currentContent: List<CommonInfo>?,
            skippedItemsCount: AtomicInteger?
        ): List<CommonInfo> {
            val objects = super.suspendGetPage(pageNumber, pageSize, currentContent, skippedItemsCount)
            // With no EPG manager, the page is returned unfiltered.
            return ItvSession.getInstance().epg?.let { epgDataManager ->
                objects.filter {  it as TvChannel
                    epgDataManager.getChannelWithId(it.channelId) != null
                }
            } ?: objects
        }
    }

    /**
     * Expires when the watch list or bookmarks changed after the response. The watch-list time is
     * added to the base state, so a change there also changes the state key.
     */
    protected class VODFavoritesPagerFactory(session: ItvSession, parent: ItvParentObject?)
        : PagerPromise.CategoryPageFactory(session, parent!!), Cacheable {

        private val edge = session.edgeManager

        override fun getBaseState() = "${super.getBaseState()}${edge!!.lastWatchListTime}"

        override fun isExpired(responseTime: Long) =
            responseTime < edge!!.lastWatchListTime ||
                responseTime < edge.vodBookmarkTime ||
                Cacheable.DEFAULT.isExpired(responseTime)
    }

    /**
     * Expires when bookmarks changed after the response, or when the default policy says so. The
     * bookmark time is part of the base state.
     */
    open class VODPagerFactory(
        session: ItvSession,
        parent: ItvParentObject?)
        : PagerPromise.CategoryPageFactory(
        session, parent!!),
        Cacheable {
        private val edge: ItvEdgeManager? = session.edgeManager

        override fun getBaseState() = "${super.getBaseState()}${edge!!.vodBookmarkTime}"

        override fun isExpired(responseTime: Long): Boolean {
            return (responseTime < edge!!.vodBookmarkTime || Cacheable.DEFAULT.isExpired(responseTime)).also {
                ItvLog.d(TAG, "'VODPagerFactory expired: $it")
            }
        }
    }

    private class LazyRefreshPageCategory(session: ItvSession, private val category: ItvParentObject) : PagerPromise.CategoryPageFactory(session, category) {
        /**
         * Base state recorded after each page is returned. Cached content is reused only while the
         * current state still equals it.
         */
        private var currentContentBaseState : Any? = null

        companion object {
            private fun setChannelForPrograms(items: List<CommonInfo>, epgDataManager: EpgDataManager?) {
                if (epgDataManager == null) return
                for (item in items) if (item is TvProgram) epgDataManager.setChannelForProgram(item)
            }
        }

        public override suspend fun suspendGetPage(
            page: Int,
            pageSize: Int,
            currentContent: List<CommonInfo>?,
            skippedItemsCount: AtomicInteger?
        ): List<CommonInfo> {
            // For the first page when refreshing, filter out any expired programs and return IF the
            // result is not empty and the base-state match the current context
            val filteredItems = when {
                 // Reuse happens only for page 0 with existing content and an unchanged base
                 // state. An empty result after filtering falls through to a fresh fetch.
                 page != 0 || currentContent == null || getBaseState() != currentContentBaseState -> null
                 else -> filterExpired(currentContent).takeIf(List<CommonInfo>::isNotEmpty)
            }
            // Channels are attached only to freshly fetched items; reused items come from an
            // earlier fetch that already had them attached.
            return (filteredItems ?: super.suspendGetPage(page, pageSize, currentContent, skippedItemsCount).also { pageItems ->
                // Attach the channels to the retrieved programs
                setChannelForPrograms(pageItems, ItvSession.getInstance().epg)
            }).also { currentContentBaseState = getBaseState() }
        }

        /**
         * Drops programs that end before now plus the refresh interval. For example, with a
         * 15-minute interval, at 10:00 a program ending at 10:10 is removed. It works on a copy,
         * so the caller's list is left unchanged.
         */
        fun filterExpired(items: List<CommonInfo>): List<CommonInfo> {
            val cutOffTime = System.currentTimeMillis() + category.refreshIntervalMillis
            val size = items.size
            val filteredItems = items.toMutableList()
            val iterator = filteredItems.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item is TvProgram && item.endDateTime < cutOffTime) iterator.remove()
            }
            return filteredItems
        }
    }

}
