package com.vallenex.android.backoffice.search

import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvRootObject
import com.vallenex.android.ItvSession
import com.vallenex.android.backoffice.configurables.Stripe
import com.vallenex.android.constants.ItvObjectType
import com.vallenex.android.utils.async.HopelessFuture
import com.vallenex.android.utils.async.Present
import com.vallenex.android.utils.async.Promise
import java.net.URLEncoder
import java.util.concurrent.Future

/**
 * Search (managers.search): the roots of the configured search page (edgeManager.searchList) become one provider
 * each. A searchable root's provider is its collection asked with the query ("q"); a root that is not searchable
 * (a fallback stripe of the page) shows its own content.
 */
class SearchDataManager(private val session: ItvSession) {

    /** A searchable root's collection asked with a query: its root is the search root. */
    private class QueryCategory(override val root: ItvRootObject, query: String, filters: String?) :
        ItvParentObject(root.type) {
        init {
            val children = root.children ?: ""
            uri = children + (if (children.contains('?')) "&" else "?") + "q=" + URLEncoder.encode(query, "UTF-8") +
                (filters?.takeIf { it.isNotEmpty() }?.let { "&$it" } ?: "")
        }
    }

    /**
     * One provider per root of the search page, in its order, those of the type only when one is given; the
     * filters ("key=value&...") go with the query.
     */
    fun getSearchables(query: String, filters: String?, type: ItvObjectType?): List<ItvParentObject> =
        session.edgeManager?.searchList.orEmpty()
            .filter { type == null || it.type == type }
            .map { if (it.isSearchable) QueryCategory(it, query, filters) else it }

    /** The stripe of each provider, in the providers' order: its root's stripe showing the provider's items. */
    fun promiseQuery(query: String, providers: List<ItvParentObject>): Promise<List<Future<Stripe>>> =
        Promise.forValue(providers.map { provider ->
            val stripe = provider.root?.getStripe()
            when {
                stripe == null -> HopelessFuture(IllegalStateException("No stripe for $provider"))
                provider is QueryCategory -> Present(Stripe.Builder(stripe).category(provider).build())
                else -> Present(stripe)
            }
        })
}
