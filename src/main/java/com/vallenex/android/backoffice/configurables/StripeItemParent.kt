/*
 * Loads the tiles of a mixed stripe. Its pager factory sends every page request to
 * suspendGetItems. That method lists the category's uri with the edge manager's paging postfix and
 * parses each returned object into a StripeItem.
 */
package com.vallenex.android.backoffice.configurables

import com.vallenex.android.ItvJSONParser
import com.vallenex.android.ItvSession
import com.vallenex.android.PagerPromise
import com.vallenex.android.backoffice.vod.VodStorefrontManager
import com.vallenex.android.interfaces.CommonInfo
import java.util.concurrent.atomic.AtomicInteger

/** The category of a mixed stripe (contentType "Mixed"): its collection's items are StripeItems. */
open class StripeItemParent(children: String?, maxItems: Int) :
    VodStorefrontManager.VodStorefrontCategoryStripe(children, maxItems, VodStorefrontManager.StripeType.OTHER) {

    override fun makePagerFactory(): PagerPromise.PageFactory<List<CommonInfo>> =
        object : PagerPromise.CategoryPageFactory(ItvSession.getInstance(), this) {
            // currentContent and skippedItemsCount are not used: each page is fetched by its
            // number and size alone.
            override suspend fun suspendGetPage(page: Int, pageSize: Int, currentContent: List<CommonInfo>?,
                                                skippedItemsCount: AtomicInteger?): List<CommonInfo> =
                suspendGetItems(session, page, pageSize)
        }

    /** One page of the items. */
    suspend fun suspendGetItems(session: ItvSession, page: Int, pageSize: Int): List<CommonInfo> {
        // Without an edge manager, the page request fails with this exception.
        val edge = session.edgeManager ?: throw IllegalStateException("Not logged in")
        val items = edge.suspendListByUrlContent(uri, edge.getPagingPostfixWithParams(page, false, pageSize))
        // mapNotNull drops entries that are not JSON objects, so a page can hold fewer than
        // pageSize items.
        return (0 until items.length()).mapNotNull { items.optJSONObject(it) }
            .map { ItvJSONParser.parse(StripeItem::class.java, it) }
    }
}
