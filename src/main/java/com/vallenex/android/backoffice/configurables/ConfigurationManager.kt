/*
 * Builds the app's navigation panel and its page registry, then keeps serving pages on demand. The
 * `initNavigation` method fetches the configurable pages and navigation JSON in parallel with the
 * configuration dependencies, and parses them with the M11 parsers. When that yields no usable
 * home page, it borrows the global session manager's navigation or parses local asset files with
 * the M10 parsers. It then adds local header, footer and search items and removes Downloads and
 * adult home stripes. `navigation` and `pagesResult` are the shared state that later lookups,
 * cache invalidation and `resync` read and replace. `getPage` fills `pagesResult` lazily from the
 * edge cache.
 */
package com.vallenex.android.backoffice.configurables

import android.text.TextUtils
import androidx.collection.ArrayMap
import com.vallenex.android.AbsDataManager
import com.vallenex.android.ItvDynamicRoot
import com.vallenex.android.ItvList
import com.vallenex.android.ItvRootObject
import com.vallenex.android.ItvSession
import com.vallenex.android.constants.ItvObjectType
import com.vallenex.android.getList
import com.vallenex.android.getM11Object
import com.vallenex.android.getString
import com.vallenex.android.optList
import com.vallenex.android.optM11Object
import com.vallenex.android.optString
import com.vallenex.android.throwables.EdgeCommException
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.UIUtils
import com.vallenex.android.utils.async.Promise
import com.vallenex.android.utils.async.SuspendCallable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeoutException

/**
 * The session must already have an edge manager, since the `!!` throws during construction
 * otherwise. `loadConfigurationDependencies` is awaited inside `initNavigation`, alongside the two
 * JSON fetches.
 */
class ConfigurationManager(session: ItvSession,
                           private val loadConfigurationDependencies: Promise<Any?>) : AbsDataManager(session, session.edgeManager!!) {

    /**
     * Items of the navigation panel
     */
    var navigation: MutableList<NavItem> = mutableListOf()
        private set

    /**
     * Set to false at the start of `initNavigation` and back to true only on its last line. An
     * exception escaping from the fallback or local-asset steps leaves it false.
     */
    var isNavigationParsed = false
        private set

    /**
     * Filled by the parallel fetch in `getJsonResponseAndAwaitDependencies`. It is read by the M11
     * navigation parser and by the search-page population, which silently does nothing while it is
     * still null.
     */
    private var configurableNavigationJson: Map<String, Any?>? = null
    /**
     * Filled by the parallel fetch. `getM11Pages()` dereferences it with `!!`, so a missing value
     * throws, and `initNavigation` catches that like any other server failure.
     */
    private var configurablePagesJson: List<Map<String, Any?>>? = null

    /**
     * Map containing all pages configuration objects from received JSON.
     * Format is { page_id => NavigationPage }
     */
    private var pagesResult: MutableMap<String, NavigationPage> = mutableMapOf()

    /** The configured pages, as the navigation parsed them. */
    val pages: Collection<NavigationPage>
        get() = pagesResult.values

    /**
     * Exposes the navigation panel id read from the server JSON. It stays "0" when the M11
     * navigation was never parsed.
     */
    val activeNavPanelId: String
    get() = activeNavId

    /**
     * Taken from the panel's "name" entry through `toString()`, so a missing name becomes the text
     * "null".
     */
    var activeNavPanelName = ""
        private set

    /**
     * Pending dynamic roots keyed by URI. They wait here until the next `initNavigation` turns
     * them into pages and empties the map.
     */
    private val dynamicRootsByUri: HashMap<String, ItvDynamicRoot> = HashMap()

    /**
     * The first root registered for a URI wins, and later roots with the same URI are ignored. A
     * root registered after `initNavigation` has run gets no page until the next run.
     */
    fun registerDynamicRoot(root: ItvDynamicRoot) {
        val uri = root.uri
        if (!dynamicRootsByUri.containsKey(uri)) {
            ItvLog.d(TAG, "registerDynamicRoot: %s", uri)
            dynamicRootsByUri[uri] = root
        }
    }

    private var activeNavId = "0"

    class NavigationChangeException(message: String) : Exception(message)

    /**
     * Any failure in the server fetch, the parsing or the home-page check is caught as a
     * `Throwable` and only logged. The method then continues with whatever `navigation` holds. The
     * fallback, search-item and local-asset steps that follow are outside that catch, so their
     * `IOException` or `JSONException` reaches the caller.
     */
    @Throws(IOException::class, JSONException::class)
    suspend fun initNavigation() {

        isNavigationParsed = false

        try {

            // Both collections are reset first so that a failed server attempt cannot leave
            // entries from a previous run behind.
            pagesResult.clear()
            navigation = mutableListOf()

            // Suspends until both JSON responses and the dependencies are done. If any of the
            // three fails, `awaitAll` throws and the M11 parsing below is skipped.
            getJsonResponseAndAwaitDependencies()

            // try M11 configurations first
            pagesResult.putAll(getM11Pages())
            navigation = getM11NavItems().toMutableList()

            // we should have a home page
            if (!hasHomePage(navigation, pagesResult)) {
                navigation.clear()
                throw RuntimeException("No homepage found!!!!")
            }

            ItvLog.d(TAG, "Finished successfully fetch/parse the server configuration!")
        } catch (e: Throwable) {
            ItvLog.w(TAG, "Failed to fetch/parse the server configuration, falling back to local config.", e)
        }

        // search stripes are populated whether or not the server configuration succeeded
        tryPopulateSearchPageDate()
        populateDynamicRootPages()

        /**
         * True when this manager belongs to the global session instance. In that case there is no
         * other manager to borrow from, so the local asset files are used instead.
         */
        val isSessionResync = session == ItvSession.getInstance()
        var usesExistingNavigation = false

        if (navigation.isEmpty()) {
            if (!isSessionResync) {
                ItvLog.d(TAG, "Navigation empty and in resync, will use existing one")
                val sourceConfManager = ItvSession.getInstance().configurationsManager
                // These are copies, so the steps below do not change the global manager's map and
                // list. The borrowed list already holds the header and footer items.
                pagesResult = sourceConfManager!!.pagesResult.toMutableMap()
                navigation = sourceConfManager.navigation.toMutableList()
                usesExistingNavigation = true
            } else {
                // M10 Fallback
                val localPages = getLocalContent("itv-pages.json")
                pagesResult = getM10Pages(localPages)
                val localNavigation = getLocalContent("itv-navigation.json")
                navigation = getM10NavItems(localNavigation).toMutableList()

            }
        }

        /**
         * On non-mobile devices a search entry is guaranteed by appending the local search item
         * when none is present.
         */
        if (!session.isMobileDevice) {
            checkSearchItemExistInNavPanel(navigation)
        }

        // add the local header and footer items
        if (!usesExistingNavigation) {
            var header = getLocalContent("itv-navigation-header.json")
            navigation.addAll(0, getM10NavItems(header))

            var footer = getLocalContent("itv-navigation-footer.json")
            addPostItems(getM10NavItems(footer))
        }

        // if Downloads are not enabled, remove the Downloads item regardless of where it originated
        if (!ItvSession.getInstance().isDownloadsEnabled) {
            removeItem(navigation, Stripe.ContentType.DOWNLOADS)
        }

        // remove adult stripes from home page
        removeAdultStripesFromHome(navigation, pagesResult)

        isNavigationParsed = true
    }

    /**
     * Removes only the first item with the given content type and reports whether one was found.
     */
    private fun removeItem(items: MutableList<NavItem>, contentType: Stripe.ContentType): Boolean {
        val item = items.find { it.contentType == contentType } ?: return false
        items.remove(item)
        return true
    }

    /**
     * Settings and Parental items are appended only if the navigation has no item of that content
     * type yet. Every other footer item is appended unconditionally, so repeated types are
     * possible.
     */
    private fun addPostItems(postItems: List<NavItem>) {
        for (item in postItems) {
            when (item.contentType) {
                Stripe.ContentType.SETTINGS, Stripe.ContentType.PARENTAL -> {
                    val existing = navigation.any { it.contentType == item.contentType }
                    if (!existing) {
                        navigation.add(item)
                    }
                }
                else -> {
                    navigation.add(item)
                }
            }
        }
    }

    /**
     * Edits the page stored in the map, looked up by the home item's page id, rather than the
     * item's own page reference. For example, a home page with 5 stripes of which 2 are adult
     * keeps 3, logs "Remove 2 adult stripes", and gets its stripes replaced. Pages with no adult
     * stripes are left untouched.
     */
    private fun removeAdultStripesFromHome(navigation: List<NavItem>, pages: Map<String, NavigationPage>) {
        for (item in navigation) {
            val itemPage = item.page
            if (item.isHome && itemPage != null) {
                val page = pages[itemPage.id]
                if (page != null) {
                    val stripes = page.stripes
                    if (stripes != null) {
                        val stripesToKeep = stripes.filter { !it.isAdult }
                        if (stripesToKeep.size != stripes.size) {
                            val count = stripes.size - stripesToKeep.size
                            ItvLog.d(TAG, "Remove $count adult stripes from home page.")
                            page.stripes = stripesToKeep
                        }
                    }
                }
            }
        }
    }

    /**
     * For example, a home item whose page id is "p1" passes only if `pages` contains the key "p1".
     * A home item with a null page never passes.
     */
    private fun hasHomePage(navigation: List<NavItem>, pages: Map<String, NavigationPage>): Boolean {
        return navigation.any { item ->
            item.isHome && item.page?.let { pages[it.id] } != null
        }
    }

    /**
     * The local item is parsed against the current `pagesResult`. Only `IOException` and
     * `JSONException` are caught and logged, and any other failure propagates.
     */
    private suspend fun checkSearchItemExistInNavPanel(navigation: MutableList<NavItem>) {
        // guaranty full functionality of search item exist
        var hasSearchItem = navigation.none { it.contentType == Stripe.ContentType.SEARCH }

        if (hasSearchItem) {
            ItvLog.w(TAG, "Search item not exist in nav panel")

            // `hasSearchItem` is true when no item has the SEARCH content type, which is when this
            // block runs.
            try {
                val jsonObject = getLocalSearchItem(LOCAL_SEARCH_ITEM_URL)
                val navItem = NavItem.parseNavItem(jsonObject, pagesResult, session)
                navigation.add(navItem!!)
                ItvLog.w(TAG, "Add local default search item - $jsonObject")
            } catch (e: IOException) {
                ItvLog.w(TAG, "Failed add LocalSearchItem")
            } catch (e: JSONException) {
                ItvLog.w(TAG, "Failed to parse LocalSearchItem")
            }
        }
    }

    /**
     * Fetches the configurable pages and navigation while awaiting the configuration dependencies,
     * all in parallel.
     */
    private suspend fun getJsonResponseAndAwaitDependencies(): List<Unit> {
        // The three coroutines run in the network scope's context. The first two store their
        // results in the fields as side effects, so the returned list of `Unit` carries no data.
        val jobs = session.bus.network.scope.run {
            listOf(
                async {
                    configurablePagesJson = edgeManager.getConfigurablePages()
                },
                async {
                    configurableNavigationJson = edgeManager.getConfigurableNavigation()
                },
                async {
                    ItvLog.d(TAG, "loadConfigurationDependencies BEGIN")
                    // The promise is tagged before awaiting, presumably to identify it in the
                    // promise's own logging.
                    loadConfigurationDependencies.tag = "loadConfigurationDependencies"
                    loadConfigurationDependencies.await()
                    ItvLog.d(TAG, "loadConfigurationDependencies END")
                }
            )
        }
        return jobs.awaitAll()
    }

    // ~~~ M11 PAGES MEMBERS ~~~
    @Throws(IOException::class, EdgeCommException::class, JSONException::class)
    private suspend fun getM11Pages(): Map<String, NavigationPage> {
        return getM11Pages(configurablePagesJson!!)
    }

    @Throws(JSONException::class)
    private suspend fun getM10Pages(json: JSONObject): ArrayMap<String, NavigationPage> {
        // A missing "pages" array throws and aborts the whole fallback. A single malformed page is
        // only logged and skipped. Pages with the same id overwrite each other, so the last one
        // wins.
        val pagesList = json.getJSONArray("pages")
        val pages = ArrayMap<String, NavigationPage>(pagesList.length())
        for (i in 0 until pagesList.length()) {
            try {
                val pageJo = pagesList.getJSONObject(i)
                val page = NavigationPage.parse(pageJo, null, session)
                pages[page.id] = page
            } catch (e: JSONException) {
                // log and continue, try to salvage all possible pages
                ItvLog.w(TAG, "Failed to parse page", e)
            }
        }
        return pages
    }

    /**
     * Parses all pages of the M11 JSON configuration
     * @param jsonArray M11 pages config JSON
     * @return A Map<String, NavigationPage> containing all parsed pages with page ID as key
     * @throws JSONException
     */
    @Throws(JSONException::class)
    private suspend fun getM11Pages(jsonArray: List<Map<String, Any?>>): Map<String, NavigationPage> {
        // The map is sized to the array. Pages whose parse throws `JSONException` are dropped,
        // other exceptions propagate, and a repeated id keeps the later page.
        val pages: ArrayMap<String, NavigationPage> = ArrayMap(jsonArray.size)
        for (i in jsonArray.indices) {
            try {
                val pageJo = jsonArray[i]
                val page = M11NavigationPageUtils.parse(pageJo, session)
                pages[page.id] = page
            } catch (e: JSONException) {
                // log but continue processing, try to salvage as much as possible
                ItvLog.w(TAG, "Failed to parse page", e)
            }
        }

        // links are resolved once all pages are parsed
        pages.values.forEach { page ->
            with(M11NavigationPageUtils) { page.resolveLinks(session) }
        }
        return pages
    }

    @Throws(IOException::class, EdgeCommException::class, JSONException::class, TimeoutException::class)
    private suspend fun getM11NavItems(): List<NavItem> {
        // Records the panel's id and name before parsing its slots, so `activeNavPanelId` and
        // `activeNavPanelName` match the panel that was parsed.
        val itvMap = configurableNavigationJson!!
        activeNavId = getString(itvMap, "id")
        activeNavPanelName = itvMap["name"].toString()
        ItvLog.d(TAG, "activeNavId : %s,  activeNavPanelName : %s ", activeNavId, activeNavPanelName)
        return getM11NavItems(configurableNavigationJson!!)
    }

    @Throws(JSONException::class, TimeoutException::class)
    private suspend fun getM11NavItems(navPanel: Map<String, Any?>): List<NavItem> {
        // Each slot is parsed with the panel as context. Items that are null, fail `isValid` for
        // this session, or are advertisements are dropped, and slot order is preserved.
        val slots = getList(navPanel, "slots")
        val items = ArrayList<NavItem>(slots.size)
        for (i in slots.indices) {
            val navObj = getM11Object(slots, i)
            val navItem = M11NavItem.parseM11NavItem(navObj, navPanel, session)
            if (navItem != null && navItem.isValid(session) && !navItem.isAdvertisement) {
                items.add(navItem)
            }
        }
        return items
    }

    @Throws(JSONException::class)
    private suspend fun getM10NavItems(jsonObject: JSONObject): List<NavItem> {
        // all items live under a nav panel
        val navPanel = jsonObject.getJSONObject("navPanel")
        val navItemsJson = navPanel.getJSONArray("navItems")
        val items = ArrayList<NavItem>(navItemsJson.length())
        for (i in 0 until navItemsJson.length()) {
            val navItemJson = navItemsJson.getJSONObject(i).getJSONObject("item")
            // Nav items bind to pages through `pagesResult`, so the pages map must be filled
            // before this call.
            val navItem = NavItem.parseNavItem(navItemJson, pagesResult, session)
            if (navItem != null && navItem.isValid(session) && !navItem.isAdvertisement) {
                items.add(navItem)
            }
        }
        return items
    }

    /**
     * Checks run in order: an empty URI rejects the source types in
     * `NO_SEARCHABLE_SOURCE_TYPES_2`, then the content type must be listed, then the source type
     * must appear in any of the three lists. For example, ("VOD", "fixed_vod", null) gives false,
     * ("VOD", "favorites", null) gives true, and ("Other", "search", "x") gives false.
     */
    private fun isValidSearchStripe(contentType: String, sourceType: String, uri: String?): Boolean {

        // stripes of these source types need a uri
        if (uri.isNullOrEmpty()) {
            if (NO_SEARCHABLE_SOURCE_TYPES_2.contains(sourceType)) {
                return false
            }
        }

        // filter by content type
        if (!CONFIGURABLE_SEARCH_CONTENT_TYPES.contains(contentType)) {
            return false
        }

        // filter by source type
        return SEARCHABLE_SOURCE_TYPES.contains(sourceType)
                || NO_SEARCHABLE_SOURCE_TYPES_1.contains(sourceType)
                || NO_SEARCHABLE_SOURCE_TYPES_2.contains(sourceType)
    }

    /**
     * Attempt to populate the search stripes from the configured search page
     */
    private suspend fun tryPopulateSearchPageDate() {
        try {
            // Without a fetched navigation JSON there is no search page id to read, so the method
            // returns quietly. Any error in the population is logged, never thrown.
            val configurableNavigationJson = configurableNavigationJson ?: return
            tryPopulateSearchPageStripesM11(configurableNavigationJson)
        } catch (e: Throwable) {
            ItvLog.w(TAG, "tryPopulateSearchPageStripesM11 failed", e)
        }
    }

    private suspend fun tryPopulateSearchPageStripesM11(cfg: Map<String, Any?>) {
        // The search page id comes from `fields.pageSearch` of the navigation JSON. A missing or
        // empty value leaves the search list as it was.
        val f = optM11Object(cfg, "fields")
        val searchPageId = f?.let { optString(it, "pageSearch") }
        if (searchPageId == null || searchPageId.isEmpty()) {
            return
        }

        val page = requestPageJson(searchPageId)
        val slots = getList(page, "slots")
        var searchStripeJson: Map<String, Any?>? = null
        for (i in slots.indices) {
            val slot = getM11Object(slots, i)
            // Only the first slot whose type is "search" is taken as the search stripe. Without
            // one, the method returns before touching the search list.
            if ("search" == getString(slot, "type")) {
                searchStripeJson = slot
                break
            }
        }
        if (searchStripeJson == null) {
            return
        }

        // found it, parse all slots
        val stripes = mutableListOf<Stripe>()
        for (i in slots.indices) {
            val slot = getM11Object(slots, i)
            // The skip compares references, so it only matches if `getM11Object` returns the same
            // map instance for the same index.
            if (slot === searchStripeJson) {
                // skip the search stripe
                continue
            }
            val stripe = M11StripeUtils.parseM11Stripe(slot, session)
            if (stripe != null) {
                try {
                    // A stripe whose link resolution throws is printed and left out of the search
                    // list, and the remaining slots are still processed.
                    M11StripeUtils.resolveLinks(stripe, session)
                    stripes.add(stripe)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // parse the search stripe fallback IDs and any additional available information
        val fallbacks: MutableList<String?> = mutableListOf()
        val f2 = optM11Object(searchStripeJson, "fields")
        if (f2 != null) {
            // collect the IDs of the fallback stripes
            optList(f2, "fallbacks")?.let { a ->
                for (i in a.indices) {
                    fallbacks.add(getString(a, i))
                }
            }

            // associate and cache the search stripe placeholder information for the search screen
            val noResults = optM11Object(f2, "noResults")
            // If the locale map is absent, an empty map is passed and the current-locale lookup
            // works from that.
            val noResultsString = UIUtils.getStringForCurrentLocale(getM11StringsForLocales(noResults))
            UIUtils.setNoResult(noResultsString)

            val noDefaultResults = optM11Object(f2, "noDefaultResults")
            val noDefaultResultsString = UIUtils.getStringForCurrentLocale(getM11StringsForLocales(noDefaultResults))
            UIUtils.setNoDefaultResult(noDefaultResultsString)
        }

        // everything parsed, now fill in the search-populating stripe data
        edgeManager.searchList.clear()
        for (stripe in stripes) {
            var modifiedStripe: Stripe = stripe
            // Live channel stripes are rebuilt with a hidden button and no header before they are
            // registered.
            if (stripe.category.type == ItvObjectType.LIVE_CHANNEL) {
                modifiedStripe = Stripe.Builder(stripe)
                    .buttonVisibility(StripeButton.Visibility.HIDDEN)
                    .showStripeHeader(false)
                    .build()
            }

            val item = modifiedStripe.category
            if (item is ItvRootObject && item.isSearchable) {
                item.setStripe(modifiedStripe)
            }

            // For example, a stripe with id "s2" is marked as fallback when "s2" appears in
            // `fields.fallbacks`. Root-object categories are flagged and added as they are, and
            // any other category is wrapped in a new `ItvRootObject` carrying the same flag.
            val isFallback = fallbacks.contains(modifiedStripe.id)
            if (item is ItvRootObject) {
                item.isFallback = isFallback
                (edgeManager.searchList as ItvList).add(item)
            } else {
                edgeManager.searchList.add(ItvRootObject(modifiedStripe.category.type, modifiedStripe, "", false, isFallback))
            }
        }
    }

    /**
     * Add all registered dynamic roots to the pages registry
     */
    private fun populateDynamicRootPages() {
        // Each root becomes a page keyed by its target page id and holding the root's child
        // stripes. An existing page with that id is overwritten.
        for (root in dynamicRootsByUri.values) {
            val targetPageId = root.targetPageId
            val page = NavigationPage(targetPageId, null, -1, root.childStripes, null)
            pagesResult[targetPageId] = page
        }
        dynamicRootsByUri.clear()
    }

    @Throws(IOException::class, JSONException::class)
    private fun getLocalContent(url: String): JSONObject {
        // Reads the asset file into a byte buffer, decodes it (Kotlin's `String(ByteArray)` uses
        // UTF-8), and returns its top-level "content" object. A missing file or key throws.
        val tdp = session.context.assets.open(url).use { stream ->
            val buffer = ByteArray(stream.available())
            stream.read(buffer)
            String(buffer)
        }
        return JSONObject(tdp).getJSONObject("content")
    }

    @Throws(IOException::class, JSONException::class)
    private fun getLocalSearchItem(url: String): JSONObject {
        // Same read as `getLocalContent`, but the object returned is the top-level "item".
        val tdp = session.context.assets.open(url).use { stream ->
            val buffer = ByteArray(stream.available())
            stream.read(buffer)
            String(buffer)
        }

        return JSONObject(tdp).getJSONObject("item")
    }

    // ~~~ PAGES ~~~

    private fun getCachedPage(id: String): NavigationPage? {
        return pagesResult.get(id)
    }

    /**
     * A page cached by `initNavigation` or an earlier call is returned directly. Otherwise it is
     * fetched from the edge cache, parsed, stored in `pagesResult`, and has its links resolved
     * before it is returned.
     */
    suspend fun getPage(pageId: String): NavigationPage {
        val cachedPage = getCachedPage(pageId)
        if (cachedPage != null) {
            return cachedPage
        }
        val pageJson = requestPageJson(pageId)
        val parsedPage = M11NavigationPageUtils.parse(pageJson, session)
        pagesResult[pageId] = parsedPage
        with(M11NavigationPageUtils) { parsedPage.resolveLinks(session) }
        return parsedPage
    }

    @Throws(JSONException::class)
    private suspend fun requestPageJson(pageId: String): Map<String, Any?> {
        val params: MutableMap<String, Any> = HashMap()
        params["id"] = pageId
        return try {
            edgeManager.suspendRequestCollection("edge-cache", "getPage", params) as Map<String, Any?>
        } catch (e: Throwable) {
            ItvLog.e(TAG, "requestPageJson, error=$e")
            throw JSONException(e.message)
        }
    }

    /**
     * Wraps `getPage` in a session promise named after the page id.
     */
    fun promisePage(pageId: String): Promise<NavigationPage> {
        return session.makePromise(
            "promisePage:$pageId",
            SuspendCallable.create { Promise.forValue(this.getPage(pageId)) }
        )
    }

    // ~~~ LOCAL UTILS ~~~

    public fun getNavItemByPageId(pageId: String): NavItem? {
        for (item in navigation) {
            val page = item.page
            if (page != null && page.id == pageId) {
                return item
            }
        }
        return null
    }

    /**
     * Pages reachable from nav items and pages in the registry are merged into one set, so each
     * distinct page gets `invalidateChildren` only once.
     */
    override fun invalidateCache() {
        val pagesToInvalidate = HashSet<NavigationPage>()
        for (item in navigation) {
            val navPage = item.page
            if (navPage != null) {
                pagesToInvalidate.add(navPage)
            }
        }
        pagesToInvalidate.addAll(pagesResult.values)
        for (page in pagesToInvalidate) {
            page.invalidateChildren()
        }
    }

    /**
     * The current pages' stripe children are invalidated first. The other manager's list and map
     * objects are then adopted as they are, so later changes through either manager show in both.
     */
    fun resync(configManager: ConfigurationManager) {
        for (page in pagesResult.values) {
            page.stripes?.forEach { stripe ->
                stripe.invalidateChildren()
            }
        }
        navigation = configManager.navigation
        pagesResult = configManager.pagesResult
    }

    /**
     * Returns the first item with the DOWNLOADS content type, or null when `initNavigation`
     * removed it or it was never configured.
     */
    fun getDownloadsItem(): NavItem? {
        for (navItem in navigation) {
            if (navItem.contentType == Stripe.ContentType.DOWNLOADS) {
                return navItem
            }
        }
        return null
    }

    fun getVodItem(): NavItem? {
        return NavItem.getIsVodNavItem(navigation)
    }

    companion object {

        // ~~~ CONSTANTS ~~~
        private const val TAG = "ConfigurationManager"
        private const val LOCAL_SEARCH_ITEM_URL = "itv-navigation-search-item.json"

        /**
         * Source types that `isSearchable` and `isValidSearchStripe` accept for search.
         */
        private val SEARCHABLE_SOURCE_TYPES = arrayOf(
            "live_tv_search_results",
            "channel_search_results",
            "vod_search_results",
            "recordings_search_results",
            "search"
        )

        /**
         * Source types that `isValidSearchStripe` accepts even with an empty URI.
         */
        private val NO_SEARCHABLE_SOURCE_TYPES_1 = arrayOf(
            "filters",
            "continue_watching",
            "application",
            "Advertisement",
            "mixed",
            "favorites"
        )

        /**
         * Source types that `isValidSearchStripe` rejects when the URI is null or empty, and
         * accepts otherwise.
         */
        private val NO_SEARCHABLE_SOURCE_TYPES_2 = arrayOf(
            "recom_partner",
            "minerva_trending",
            "fixed_vod",
            "fixed_live_tv",
            "single_live_tv",
            "catchup_tv",
            "minerva_popular_catchup",
            "operator_defined_channels"
        )

        /**
         * Content types that `isValidSearchStripe` accepts, compared with exact case.
         */
        private val CONFIGURABLE_SEARCH_CONTENT_TYPES = arrayOf(
            "VOD",
            "LiveTV",
            "Continue Watching",
            "Channels",
            "Application",
            "Favorites",
            "Live TV Search Results",
            "Recordings Search Results",
            "Channel Search Results",
            "VOD Search Results",
            "advertisement",
            "Mixed"
        )

        // ~~~ STATIC HELPERS ~~~
        public fun getObjectTypeBySourceType(sourceType: String): ItvObjectType {
            // For example, "channel_search_results" maps to `LIVE_CHANNEL`. Any unlisted value,
            // including "search", falls to `VOD`.
            return when(sourceType) {
                "recordings_search_results" -> {
                    ItvObjectType.DVR
                }
                "live_tv_search_results" -> {
                    ItvObjectType.LIVE_TV
                }
                "channel_search_results" -> {
                    ItvObjectType.LIVE_CHANNEL
                }
                else -> ItvObjectType.VOD
            }
        }

        fun isSearchable(sourceType: String) = SEARCHABLE_SOURCE_TYPES.contains(sourceType)

        /**
         * Extracts "title" values for each locale specified in the JSON object
         * @param array: the JSON array, should contain objects of the form { "language" : "", "title" : "" }
         * @return a map containing a translated string for each locale
         * @throws JSONException
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getStringsForLocales(array: JSONArray?): ArrayMap<String, String> {
            return getStringsForLocales(array, "title")
        }

        /**
         * Extracts key values corresponding to specified key for each locale specified in the JSON object
         * @param array: the JSON array, should contain objects of the form { "language" : "", titleKey : "" }
         * @param titleKey name of the key to get strings for
         * @return a map containing a translated string for each locale
         * @throws JSONException
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getStringsForLocales(array: JSONArray?, titleKey: String): ArrayMap<String, String> {
            // A null array gives length 0 and an empty map. Entries with an empty string are
            // skipped, so [{language: "en", title: "Home"}, {language: "fr", title: ""}] gives
            // {en=Home}. A later entry with the same language overwrites an earlier one.
            val length = array?.length() ?: 0
            val ret = ArrayMap<String, String>(length)
            for (i in 0 until length) {
                val valueObj = array!!.getJSONObject(i)
                val locale = valueObj.getString("language")
                val str = valueObj.getString(titleKey)
                if ("" != str) {
                    ret.put(locale, str)
                }
            }
            return ret
        }

        /**
         * Extracts all values for each locale in the M11 format; format is { country_code => string, ... }
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getM11StringsForLocales(stringByLocale: JSONObject?): ArrayMap<String, String?> {
            // A null or empty object yields an empty map. Locales whose string is empty are left
            // out.
            val length = stringByLocale?.length() ?: 0
            val ret = ArrayMap<String, String?>(length)
            if (length > 0) {
                val keys = stringByLocale!!.keys()
                while (keys.hasNext()) {
                    val locale = keys.next()
                    val str = stringByLocale.getString(locale)
                    if (!TextUtils.isEmpty(str)) {
                        ret[locale] = str
                    }
                }
            }
            return ret
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun getM11StringsForLocales(stringByLocale: Map<String, Any?>?): ArrayMap<String, String?> {
            // Only non-empty String values are kept, in their original order. For example, {en:
            // "Home", de: "", fr: 5} gives {en=Home}, and a null map gives an empty result.
            val length = stringByLocale?.size ?: 0
            val ret = ArrayMap<String, String?>(length)
            if (length > 0) {
                val filteredLocales = LinkedHashMap<String, Any?>()
                for (entry in stringByLocale!!.asSequence()) {
                    val value = entry.value
                    if (value is String && value.isNotEmpty()) {
                        filteredLocales[entry.key] = entry.value
                    }
                }
                for (entry in filteredLocales.asSequence()) {
                    ret[entry.key] = entry.value as String
                }
            }
            return ret
        }
    }
}
