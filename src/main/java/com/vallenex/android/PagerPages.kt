package com.vallenex.android

import com.vallenex.android.interfaces.CommonInfo

/** The pages of PagerPromise's factories that need the edge manager's suspending requests. */
object PagerPages {
    /** One page of the category's collection (its uri), each item of the class its content type names. */
    @JvmStatic
    suspend fun categoryPage(session: ItvSession, parent: ItvParentObject, filterRestricted: Boolean, page: Int, pageSize: Int): List<CommonInfo> {
        val edge = session.edgeManager ?: throw IllegalStateException("Not logged in")
        val items = edge.suspendListByUrlContent(parent.uri, edge.getPagingPostfixWithParams(page, filterRestricted, pageSize))
        val list = ItvList<CommonInfo>()
        for (i in 0 until items.length()) {
            val json = items.optJSONObject(i) ?: continue
            (ItvJSONParser.parse(json, false) as? CommonInfo)?.let { list.add(it) }
        }
        return list
    }
}
