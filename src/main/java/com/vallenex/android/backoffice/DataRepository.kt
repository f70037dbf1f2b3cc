package com.vallenex.android.backoffice

import com.vallenex.android.ItvSession
import com.vallenex.android.ManagerHolder
import com.vallenex.android.backoffice.configurables.NavigationPage
import com.vallenex.android.utils.async.SyncAdapter

/** Where the storefront's screens get their data: the session's managers (once logged in) and its pages. */
class DataRepository(private val session: ItvSession) {
    suspend fun getManagerHolder(): ManagerHolder = SyncAdapter.suspendValueForPromise(session.home())

    /** The page of the id (a page without one has none to fetch). */
    suspend fun getNavigationPage(pageId: String?): NavigationPage =
        getManagerHolder().configManager.getPage(pageId ?: throw IllegalArgumentException("No page id"))
}
