/*
 * Loads record chunks page by page from the edge manager's "rs" collection for PagerPromise,
 * parsing each page into the given chunk class and appending pages in order. The state token is a
 * timestamp that is renewed only when the parent reports that its data has expired. After the
 * content changes, the parent's update time is stamped and the manager's listeners are notified.
 * Only the manager's future-chunks pager records item hits.
 */
package com.vallenex.android.remotescheduler

import com.vallenex.android.ItvJSONParser
import com.vallenex.android.ItvSession
import com.vallenex.android.PagerPromise
import com.vallenex.android.utils.ItvLog
import java.util.concurrent.atomic.AtomicInteger

internal class RecordChunkPromiseFactory(
        private val session: ItvSession,
        private val parent: RecordingsDataManager_v3.RecordChunkParent,
        private val collection: String,
        private val clazz: Class<out RecordingsDataManager_v3.RecordChunk>,
        private val manager: RecordingsDataManager_v3
) : PagerPromise.SuspendPageFactory<Array<RecordingsDataManager_v3.RecordChunk>>(session, parent) {
    /**
     * Stays null until the parent first reports expiry, and then holds the same timestamp until
     * the next expiry.
     */
    private var state: Long? = null

    // A new state is taken whenever the parent's data has expired
    override fun getState(lastRequestedTime: Long): Any? {
        if (parent.isExpired(lastRequestedTime)) {
            state = System.currentTimeMillis()
        }
        return state
    }

    suspend override fun suspendGetPage(page: Int, pageSize: Int, currentContent: Array<RecordingsDataManager_v3.RecordChunk>?, skippedItemsCount: AtomicInteger?): Array<RecordingsDataManager_v3.RecordChunk> {
        val edgeManager = session.edgeManager
        // A null edge manager on the session throws NullPointerException here.
        val params: Map<String, Any> = edgeManager!!.getPagingPostfixWithParams(page, false, pageSize)
        val data = edgeManager.suspendRequestM11Array("rs", collection, params)
        val chunks = ItvJSONParser.parseFromArray(data, clazz)
        val mapsChunks = chunks.toTypedArray()
        if (LOCAL_DEBUG && mapsChunks.isNotEmpty()) {
            val sb: StringBuilder = StringBuilder()
            for (chunk: RecordingsDataManager_v3.RecordChunk in mapsChunks) {
                // When debugChannel is set, only chunks on that channel appear in the debug line.
                if (!debugChannel.isEmpty() && chunk.channelId != debugChannel) continue
                sb.append(chunk.channelId)
                        .append(" ")
                        .append(RecordingsDataManager_v3.toTime(chunk.startTime))
                        .append(", ")
            }
            // The first chunk's type labels the whole page as past or future.
            if (mapsChunks[0] is RecordingsDataManager_v3.PastRecordChunk) {
                ItvLog.d(RecordingsDataManager_v3.TAG, "  suspendGetPage past RecordChunks: %d, -> %s", mapsChunks.size, sb.toString())
            } else {
                ItvLog.d(RecordingsDataManager_v3.TAG, "  suspendGetPage future RecordChunks: %d, -> %s", mapsChunks.size, sb.toString())
            }
        }
        return mapsChunks

    }

    override fun accumulate(pageData: Array<RecordingsDataManager_v3.RecordChunk>, collected: Array<RecordingsDataManager_v3.RecordChunk>): Array<RecordingsDataManager_v3.RecordChunk> {
        // New pages go after the ones already collected, so earlier items keep their positions;
        // for example, 20 collected plus a page of 10 gives 30.
        return collected.plus(pageData)
    }

    override fun size(data: Array<RecordingsDataManager_v3.RecordChunk>): Int {
        return data.size
    }

    override fun contentUpdated(content: Array<RecordingsDataManager_v3.RecordChunk>?, pagerPromise: PagerPromise<Array<RecordingsDataManager_v3.RecordChunk>>) {
        parent.updateTime = System.currentTimeMillis()
        manager.notifyListenersForUpdate()
        // This is a reference comparison, so only the future-chunks pager records hits, using the
        // full content size.
        if (pagerPromise === manager.mFutureRecordChunks.mPagingPromise) {
            // A null content throws NullPointerException here for the future pager.
            pagerPromise.itemHit(content!!.size)
            if (LOCAL_DEBUG) {
                ItvLog.d(RecordingsDataManager_v3.TAG, " * contentUpdated: " + content.size)
            }
        }
    }


}
