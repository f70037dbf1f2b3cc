package com.vallenex.android

import com.vallenex.android.backoffice.configurables.StripeItemParent
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject
import com.vallenex.android.backoffice.vod.VodStorefrontManager
import com.vallenex.android.backoffice.vod.VodFilterResult
import com.vallenex.android.interfaces.CommonInfo

/** The pages of PagerPromise's factories that need the edge manager's suspending requests. */
object PagerPages {
    /**
     * One page of the category's collection (its uri), each item of the class its content type names; a smart
     * highlights stripe's programmes are smart-highlight programmes (their highlights play in their place, from
     * their channel).
     */
    @JvmStatic
    suspend fun categoryPage(session: ItvSession, parent: ItvParentObject, filterRestricted: Boolean, page: Int, pageSize: Int): List<CommonInfo> {
        val edge = session.edgeManager ?: throw IllegalStateException("Not logged in")
        val source = parent.children.takeUnless { it.isNullOrEmpty() } ?: parent.uri // a season's episodes, a category's items
        // Adult channels are listed when the profile allows them, unless the parental restriction applies.
        val items = edge.suspendListByUrlContent(source, edge.getPagingPostfixWithParams(page, filterRestricted, pageSize, session.isAdultChannelsAllowed))
        val list = ItvList<CommonInfo>()
        for (i in 0 until items.length()) {
            val json = items.optJSONObject(i) ?: continue
            val item = if ((parent as? VodStorefrontManager.VodStorefrontCategoryStripe)?.stripeType == VodStorefrontManager.StripeType.SMART_HIGHLIGHT_LIVE)
                ItvJSONParser.parse(ItvSmartHighlightObject::class.java, json).also { session.epg?.setChannelForProgram(it) }
            else ItvJSONParser.parse(json, false)
            (item as? CommonInfo)?.let { list.add(it) }
        }
        return list
    }

    /** One page of the poster grid of a category: the operator's apps, a mixed stripe's items, else its collection. */
    @JvmStatic
    suspend fun gopPage(session: ItvSession, parent: ItvParentObject, filterRestricted: Boolean, page: Int, pageSize: Int): VodFilterResult {
        val items: List<CommonInfo> = when (parent) {
            is AppLibraryItem.AppLibraryRoot -> AppLibraryItem.getApplicationLibrary(session.edgeManager
                ?: throw IllegalStateException("Not logged in")).drop(page * pageSize).take(pageSize)
            is StripeItemParent -> parent.suspendGetItems(session, page, pageSize)
            else -> categoryPage(session, parent, filterRestricted, page, pageSize)
        }
        return VodFilterResult(items, -1, emptyList(), emptyList())
    }

    /** One page of the filtered catalogue with the tags; the filter groups come with the first. */
    @JvmStatic
    suspend fun filterPage(session: ItvSession, parent: ItvParentObject, filterRestricted: Boolean, tags: List<String>,
                           page: Int, pageSize: Int): VodFilterResult {
        val edge = session.edgeManager ?: throw IllegalStateException("Not logged in")
        return edge.suspendGetVodFilterResult(tags, page * pageSize, filterRestricted, pageSize, parent, page == 0)
    }
}

/** PagerPromise.suspendGetPage: a category's page, called as a suspend function. */
class SuspendGetPage {
    suspend operator fun invoke(session: ItvSession, parent: ItvParentObject, filterRestricted: Boolean, page: Int,
                                pageSize: Int): List<CommonInfo> = PagerPages.categoryPage(session, parent, filterRestricted, page, pageSize)
}
