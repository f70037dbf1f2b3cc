package com.vallenex.android.remotescheduler

import com.vallenex.android.ItvJSONParser
import com.vallenex.android.ItvPresetObject
import com.vallenex.android.ItvSession
import com.vallenex.android.PagerPromise
import com.vallenex.android.interfaces.CommonInfo
import java.util.concurrent.atomic.AtomicInteger

/**
 * The scheduled recordings stripe: the remote scheduler's schedules (rs.listSchedules), one item
 * each, which open the scheduled program's details.
 */
open class ScheduledRecordingsCategory @JvmOverloads constructor(
    titleResId: Int,
    private val clazz: Class<out ScheduleBrowse> = ScheduleBrowse::class.java
) : ItvPresetObject("collection://rs.listSchedules", titleResId) {

    public override fun clone(): Any = super.clone()

    override fun showContentInRecommendations(): Boolean = false

    /** Called when a page of schedules has arrived. */
    protected open fun onSchedulesUpdated() {}

    override fun makePagerFactory(): PagerPromise.PageFactory<List<CommonInfo>> {
        val session = ItvSession.getInstance()
        return object : PagerPromise.SuspendPageFactory<List<CommonInfo>>(session, this@ScheduledRecordingsCategory) {
            override suspend fun suspendGetPage(
                page: Int, pageSize: Int,
                currentContent: List<CommonInfo>?, skippedItemsCount: AtomicInteger?
            ): List<CommonInfo> {
                val edge = session.edgeManager!!
                val data = edge.suspendRequestM11Array("rs", "listSchedules", edge.getPagingPostfixWithParams(page, false, pageSize))
                return ItvJSONParser.parseFromArray(data, clazz)
            }

            override fun size(data: List<CommonInfo>): Int = data.size

            override fun accumulate(pageData: List<CommonInfo>, collected: List<CommonInfo>): List<CommonInfo> = collected + pageData

            override fun contentUpdated(content: List<CommonInfo>?, pagerPromise: PagerPromise<List<CommonInfo>>) {
                onSchedulesUpdated()
            }
        }
    }
}

/**
 * The schedules as the recordings manager reads them to mark the guide's programs (RsSchedule
 * items); new schedules tell the manager's listeners.
 */
class RsSchedulesCategory(private val manager: RecordingsDataManager_v3) :
    ScheduledRecordingsCategory(-1, RsSchedule::class.java) {

    override fun onSchedulesUpdated() = manager.notifyListenersForUpdate()
}
