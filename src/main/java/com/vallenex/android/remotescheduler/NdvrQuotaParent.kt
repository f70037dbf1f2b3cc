/*
 * Presents the recordings quota as a paged list holding at most one entry, which is this object
 * itself. For pages up to 1, the page factory fetches the quota through the session's
 * recordings_v3 and stores it in quotaPair for callers to read. It then returns itself unless the
 * first quota value is negative, and later pages come back empty.
 */
package com.vallenex.android.remotescheduler

import androidx.core.util.Pair
import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvSession
import com.vallenex.android.PagerPromise
import com.vallenex.android.interfaces.CommonInfo
import java.util.concurrent.atomic.AtomicInteger

class NdvrQuotaParent : ItvParentObject() {

    /**
     * Null until the page factory has loaded a page; each fetch replaces it.
     */
    var quotaPair: Pair<Long, Long>? = null
        private set

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any = super.clone()

    override fun showContentInRecommendations(): Boolean =false

    override fun makePagerFactory(): PagerPromise.PageFactory<List<CommonInfo>> {
        val instance = ItvSession.getInstance()
        return object : PagerPromise.SuspendPageFactory<List<CommonInfo>>(instance, this@NdvrQuotaParent) {
            // The quota is a single entry, so only the first page has content.
            override suspend fun suspendGetPage(
                page: Int, pageSize: Int,
                currentContent: List<CommonInfo>?, skippedItemsCount: AtomicInteger?
            ): List<CommonInfo> =if (page > 1) {
                emptyList()
            } else {
                this@NdvrQuotaParent.quotaPair = session.recordings_v3!!.getQuota()
                // A negative first value, such as -1, gives an empty page, so no quota entry is
                // listed.
                if (quotaPair!!.first < 0L) {
                    emptyList()
                } else listOf(this@NdvrQuotaParent)
            }

            override fun size(data: List<CommonInfo>): Int =data.size

            override fun accumulate(
                pageData: List<CommonInfo>,
                collected: List<CommonInfo>
            ): List<CommonInfo> =collected
        }
    }

    companion object {
        private const val TAG = "NdvrQuotaParent"
    }
}
