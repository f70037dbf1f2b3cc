/*
 * Pages through a fixed list of stripes, treating each stripe as one item, and hides stripes whose
 * own paging promise ends with no content. GroupPager is the cache parent, and its lazily created
 * GroupPagerPromise drives paging. For each page the promise asks GroupFactory, which combines
 * that page's stripe promises in a PromiseGroup, filters the stripes and waits, with retries.
 * GroupPagerPromise maps displayed hit indices back to positions in the full list, and once paging
 * finishes it removes further stripes as their results arrive empty or fail. The timeout and first
 * page size live in the companion and are shared by every instance.
 */
package com.vallenex.android.backoffice.configurables

import com.vallenex.android.ItvSession
import com.vallenex.android.PagerPromise
import com.vallenex.android.backoffice.Cacheable
import com.vallenex.android.backoffice.vod.VodStorefrontManager
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.Pipeline
import com.vallenex.android.utils.async.Present
import com.vallenex.android.utils.async.Promise
import com.vallenex.android.utils.async.PromiseGroup
import com.vallenex.android.utils.async.SyncAdapter
import java.util.Locale
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

class GroupPager private constructor(private val parentList: List<Stripe>) : Cacheable.Parent<List<Stripe>> {
    /**
     * Built on first access. Both the factory and the promise get this pager as parent, which is
     * how GroupFactory reaches parentList and the promise.
     */
    private val promise: GroupPagerPromise by lazy {
        val session = ItvSession.instance
        GroupPagerPromise(session, GroupFactory(session, this), this)
    }

    /**
     * Expiry follows the first stripe alone, so parentList must hold at least one stripe or this
     * throws.
     */
    override fun isExpired(responseTime: Long): Boolean = parentList[0].isExpired(responseTime)

    override fun invalidateChildren() {
        // Invalidation reaches every stripe, not only the displayed ones.
        for (stripe in parentList) stripe.invalidateChildren()
    }

    override fun getPagingPromise(): PagerPromise<List<Stripe>> = promise

    private class GroupFactory(session: ItvSession, parent: Cacheable.Parent<*>) :
        PagerPromise.SuspendPageFactory<List<Stripe>>(session, parent) {

        override suspend fun suspendGetPage(
            page: Int, pageSize: Int,
            currentContent: List<Stripe>?, skippedItemsCount: AtomicInteger
        ): List<Stripe> {
            // Example with first page size 4 and page size 1: page 0 covers indices 0 to 3, page 1
            // starts at 4 and page 2 at 5. toIndex is clamped to the list size, so the last page
            // may be short.
            val fromIndex = getFirstItemIndex(page, pageSize)
            val p = parentObject as GroupPager
            val toIndex = (fromIndex + pageSize).coerceAtMost(p.parentList.size)
            // A page that starts at or past the end yields an empty list instead of reaching
            // subList.
            if (fromIndex >= toIndex) {
                ItvLog.w(TAG, "suspendGetPage failed: fromIndex:$fromIndex >= toIndex:$toIndex! (page: $page) (stripes count: ${p.parentList.size})")
                return emptyList()
            }

            val subList = p.parentList.subList(fromIndex, toIndex)
            val pagePromises = subList.map { it.pagingPromise }
            // The combiner receives futures in the same order as subList, so futuresArray[i]
            // belongs to the i-th stripe of the page.
            val group: PromiseGroup<List<Stripe>, List<*>> = PromiseGroup<List<Stripe>, List<*>>({ futuresArray ->
                // keep only the stripes that must not be hidden
                val filtered = subList.filterIndexedTo(ArrayList()) { i, stripe ->
                    if (shouldFilter(stripe, futuresArray[i]))
                        // Logging and then yielding false drops the stripe from the filtered list.
                        ItvLog.d(TAG, "hide (index: %d) (%s)", i, stripe).let { false }
                    else true
                }

                // When every stripe of the page is hidden, a hit is reported on the page's last
                // index so paging can move past a page that would display nothing.
                if (filtered.isEmpty()) p.promise.itemHit(toIndex - 1)
                Present(filtered)
            }, pagePromises)

            return waitResult(3, p.parentList, page, group, subList, groupPagerTimeout)
        }

        /**
         * Returns true to hide the stripe. The decision starts from the promise's switch, but a
         * favorite stripe is hidden only when empty watch list stripes are not to be shown. A
         * stripe is kept once its page has items or its pager has more pages to load. If reading
         * the page throws, the starting decision stands.
         */
        private fun shouldFilter(stripe: Stripe, stripePage: Future<out List<*>>?): Boolean {
            var filter = (parentObject as GroupPager).promise.isFilterEmptyEnabled
            if (VodStorefrontManager.isFavoriteStripe(stripe.category))
                filter = !session.showEmptyWatchListStripe
            if (filter && stripePage != null) try {
                val list = stripePage.get()
                if (list.isNotEmpty() || !((stripe.pagingPromise as PagerPromise<*>).isEndPageReached)) filter = false
            } catch (e: Exception) {
            }
            return filter
        }

        /**
         * On timeout this retries with a 1000 ms limit while tries remain and an earlier stripe is
         * still loading. Trace with remainingTries 3 and the default 2000 ms: waits of 2000, 1000,
         * 1000 and 1000 ms, at most 5 s in all, then every page stripe is returned unfiltered, so
         * a slow page shows everything rather than nothing.
         */
        private suspend fun waitResult(
            remainingTries: Int, allStripes: List<Stripe>, pageIndex: Int,
            filterEmpty: PromiseGroup<List<Stripe>, List<*>>, pageStripes: List<Stripe>, timeout: Long
        ): List<Stripe> = try {
            SyncAdapter.suspendValueForPromise(filterEmpty, timeout, TimeUnit.MILLISECONDS)
        } catch (timeout: TimeoutException) {
            if (remainingTries > 0 && !isFirstStripeReady(allStripes, pageStripes, pageIndex))
                waitResult(remainingTries - 1, allStripes, pageIndex, filterEmpty, pageStripes, 1000)
            else {
                ItvLog.w(TAG, "${parentObject.pagingPromise.tag} waitResult: SyncAdapter timeout exception (remainingTries: $remainingTries)")
                ArrayList(pageStripes)
            }
        }

        /**
         * Only page 0 is checked. There, the first visible stripe counts as ready once every
         * stripe before it in the full list has finished. With no visible stripe it returns true,
         * which ends the retries.
         */
        private fun isFirstStripeReady(allStripes: List<Stripe>, pageStripes: List<Stripe>, pageIndex: Int): Boolean {
            if (pageIndex > 0) return true //let's assume that next pages will be no empty
            val filtered = pageStripes.filterTo(ArrayList()) { stripe -> !shouldFilter(stripe, stripe.pagingPromise.future) }
            if (filtered.isEmpty()) return true //let's assume that next pages will be no empty
            val indexOf = allStripes.indexOf(filtered[0])
            for (i in 0 until indexOf) if (!allStripes[i].pagingPromise.isFinished) return false
            return true
        }

        /**
         * Appends the new page after the stripes already collected, keeping list order.
         */
        override fun accumulate(pageData: List<Stripe>, collected: List<Stripe>): List<Stripe> =
            ArrayList<Stripe>(collected.size + pageData.size).apply {
                addAll(collected)
                addAll(pageData)
            }

        override fun size(data: List<Stripe>): Int = data.size
    }

    class GroupPagerPromise(
        session: ItvSession, pageFactory: PagerPromise.PageFactory<List<Stripe>>, private val pager: GroupPager
    ) : PagerPromise<List<Stripe>>(session, pageFactory), Cacheable.Parent<Any> {
        /**
         * Last size given to setPageSize, which resetPaging restores. rememberPageSize also goes
         * through setPageSize, so it updates this value too.
         */
        private var userPageSize = 1
        var isFilterEmptyEnabled = true

        init {
            // Pages after the first start at one stripe each; page 0 still uses the larger first
            // page size.
            setPageSize(1)
        }

        public override fun getPageSize(): Int = super.getPageSize()

        override fun setPageSize(pageSize: Int) {
            super.setPageSize(pageSize)
            setMinRemainingItems(GROUP_PAGER_FIRST_MIN_REMAINING_ITEMS)
            userPageSize = pageSize
        }

        /**
         * Writes companion fields, so the values apply to every GroupPager, including ones already
         * created.
         */
        fun setPagerValues(pagerTimeout: Long, firstPageSize: Int) {
            groupPagerTimeout = pagerTimeout
            groupPagerFirstPageSize = firstPageSize
        }

        @Synchronized
        override fun forgetResult(mode: Promise.Amnesia) {
            // Growing the page size before forgetting lets the next load fetch, in its first page,
            // every stripe the user already reached.
            rememberPageSize()
            super.forgetResult(mode)
            // Child stripe results are forgotten too, so they reload along with the group.
            for (stripe in pager.parentList) stripe.pagingPromise.forgetResult(mode)
        }

        override fun checkInvalidate(): Boolean {
            var result = super.checkInvalidate()
            val list = pager.parentList
            // Only stripes up to the highest hit index are checked, bounded by the list size.
            // Calling checkInvalidate before the || keeps every such stripe checked even after one
            // has returned true.
            for (i in 0..maxHitIndex) {
                if (i >= list.size) break
                result = list[i].pagingPromise.checkInvalidate() || result
            }
            return result
        }

        override fun refresh(urgency: Pipeline.Priority): Promise<List<Stripe>> {
            // Example: with maxHitIndex 6 and page size 1, the page size becomes 7 before the
            // refresh.
            rememberPageSize()
            return super.refresh(urgency)
        }

        override fun resetPaging() {
            super.resetPaging()
            setPageSize(userPageSize)
        }

        override fun isExpired(responseTime: Long): Boolean = pager.isExpired(responseTime)

        override fun invalidateChildren() {
            pager.invalidateChildren()
        }

        @Suppress("UNCHECKED_CAST")
        override fun getPagingPromise(): PagerPromise<Any?> = this as PagerPromise<Any?>

        /**
         * Maps a displayed index, counted in the filtered content, to the stripe's position in
         * parentList and reports the larger of the two. When the last displayed stripe is hit and
         * its real position is not behind it, the hit moves to the last index of the page after
         * the requested one. For example, first page size 4, page size 1 and requestedPageNumber 2
         * give getFirstItemIndex(3) - 1 = 5.
         */
        override fun itemHit(index: Int, content: List<Stripe>?) {
            if (index < 0) return
            var realIndex = -1
            // Without content, or with an index past its end, realIndex stays -1 and the displayed
            // index is reported.
            if (content != null && content.size > index) {
                val stripe = content[index]
                realIndex = pager.parentList.indexOf(stripe)
                if (index == content.size - 1 && realIndex >= content.size - 1)
                    realIndex = getFirstItemIndex(requestedPageNumber + 1) - 1
            }

            ItvLog.d("GroupPager", String.format(Locale.ROOT, "itemHit() (displayedIndex: %d) (realIndex: %d) (maxRequested: %d) (isEndPageReached: %s)", index, realIndex, maxHitIndex, isEndPageFetched))
            super.itemHit(maxOf(realIndex, index), pager.parentList)
        }

        /**
         * Called when all data has arrived, to hide empty stripes
         */
        override fun onFinish() {
            super.onFinish()
            // Each displayed stripe is watched on its own, so one that later arrives empty with no
            // more pages, or fails, is removed from the published list.
            val content = content ?: return
            for (stripe in content) {
                stripe.pagingPromise.subscribe(object : Promise.AbstractCallback<List<*>?>() {
                    override fun onArrival(result: List<*>?) {
                        if (result!!.isEmpty() && stripe.pagingPromise.isEndPageReached) {
                            hide(stripe)
                        } else {
                            ItvLog.d(TAG, "Don't hide $stripe")
                        }
                    }

                    override fun onError(cause: Exception) {
                        hide(stripe)
                    }
                })
            }
        }

        /**
         * Page layout uses the current page size, so any setPageSize call shifts where later pages
         * start.
         */
        override fun getFirstItemIndex(page: Int): Int = GroupPager.getFirstItemIndex(page, getPageSize())

        override fun getPageSize(page: Int): Int = GroupPager.getPageSize(page, getPageSize())

        private fun rememberPageSize() {
            setPageSize(maxOf(maxHitIndex + 1, getPageSize()))
        }

        /**
         * @param parent the stripe that has to be hidden
         */
        fun hide(parent: Stripe) {
            if (!isFilterEmptyEnabled) return
            if (parent is Stripe && VodStorefrontManager.isFavoriteStripe(parent.category)
                && session.showEmptyWatchListStripe
            ) return //don't hide favorite stripes

            val content = content
            if (content != null) {
                // A copy is edited and published, leaving the current content list unchanged. A
                // stripe missing from content changes nothing.
                val filtered = ArrayList(content)
                val indexOf = filtered.indexOf(parent)
                ItvLog.d(TAG, String.format(Locale.ROOT, "hide (index: %d) (maxHitIndex: %d) (%s)", indexOf, maxHitIndex, parent))
                if (indexOf != -1) {
                    filtered.removeAt(indexOf)
                    // report the hit again when the removed stripe directly follows the last hit index
                    if (indexOf - 1 == maxHitIndex) itemHit(indexOf)
                    super.sendResult(Present(filtered))
                }
            }
        }

        /**
         * @return true when the page after pageNum starts beyond the last stripe
         */
        override fun isEndOfPageReached(valueSize: Int, pageSize: Int, pageNum: Int): Boolean {
            ItvLog.d(TAG, "isEndOfPageReached() called with: valueSize = [$valueSize], pageSize = [$pageSize], pageNum = [$pageNum]")
            // valueSize and pageSize are not used; the end is reached once the next page would
            // start at or past the last stripe. Example with 6 stripes, first page size 4 and page
            // size 1: page 1 gives getFirstItemIndex(2) = 5, which is not the end, while page 2
            // gives 6, which is.
            return getFirstItemIndex(pageNum + 1) >= pager.parentList.size
        }

        companion object {
            private const val DEFAULT_PAGE_SIZE = 1
        }
    }

    companion object {
        private const val TAG = "GroupPager"

        private fun getPageSize(page: Int, defaultPageSize: Int): Int {
            // Only page 0 can be larger: it uses the first page size unless the regular size is
            // bigger.
            return if (page == 0) maxOf(groupPagerFirstPageSize, defaultPageSize) else defaultPageSize
        }

        private fun getFirstItemIndex(page: Int, pageSize: Int): Int {
            val pageSize1 = getPageSize(0, pageSize)//always pageSize for page = 0 which is either groupPagerFirstPageSize or pageSize if is bigger
            // For page 0 the two terms cancel to 0. Later pages start after the first page plus
            // (page - 1) regular pages; for example, first size 4 and size 2 put page 3 at 4 + 2 *
            // 2 = 8.
            return pageSize1 + (page - 1) * if (page == 0) pageSize1 else pageSize
        }

        val GROUP_PAGER_DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(2)

        val GROUP_PAGER_DEFAULT_FIRST_PAGE_SIZE = 4
        val GROUP_PAGER_SEARCH_PAGE_TIMEOUT = TimeUnit.SECONDS.toMillis(5)//search timeout is longer

        /**
         * Shared by all instances and changed only through setPagerValues.
         */
        private var groupPagerTimeout = GROUP_PAGER_DEFAULT_TIMEOUT
        private var groupPagerFirstPageSize = GROUP_PAGER_DEFAULT_FIRST_PAGE_SIZE
        /**
         * Passed to setMinRemainingItems on every page size change.
         */
        private const val GROUP_PAGER_FIRST_MIN_REMAINING_ITEMS = 2

        /**
         * @return new PagerPromise for this list
         */
        @JvmStatic
        fun makePromise(parentList: List<Stripe>): GroupPagerPromise {
            // Reading pagingPromise creates the lazy GroupPagerPromise. Its tag carries the
            // promise's hash code, which appears in the timeout log.
            return GroupPager(parentList).pagingPromise.apply {
                tag = "GroupPagerPromise." + hashCode()
            } as GroupPagerPromise
        }
    }
}
