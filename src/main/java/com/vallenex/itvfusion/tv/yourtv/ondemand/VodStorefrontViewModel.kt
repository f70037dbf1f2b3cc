/*
 * Holds the state of one on-demand storefront page and turns promise callbacks into coroutine
 * flows for the UI. setNewPage cancels the old subscriptions, builds a fresh PageProperties and a
 * group pager over its stripes. requestStripeList sends each stripe-list arrival or error to
 * stripeListFlow, and requestAssetList sends each stripe's asset lists to assetListFlow.
 * pushCurrentPage and popPreviosPage keep a stack of earlier pages, each with its selected
 * position, so going back restores that page's state.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.vallenex.android.ItvSession
import com.vallenex.android.ManagerHolder
import com.vallenex.android.PagerPromise
import com.vallenex.android.backoffice.DataRepository
import com.vallenex.android.backoffice.configurables.GroupPager
import com.vallenex.android.backoffice.configurables.NavigationPage
import com.vallenex.android.backoffice.configurables.Stripe
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.Promise
import java.util.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class VodStorefrontViewModel(private val dataRepository: DataRepository) : ViewModel() {
    /**
     * Pairs the assets with their stripe so collectors know which row to fill; assets stays null
     * when onArrival delivers null.
     */
    data class AssetListData(val stripe: Stripe, val assets: List<Any>?)
    /**
     * copy() is shallow, so every copy shares the same pageStripes list and stripePager reference
     * as the instance it came from.
     */
    data class PageProperties(
        var stripePager: PagerPromise<List<Stripe>>? = null,
        val pageStripes: MutableList<Stripe> = mutableListOf(),
        val stripeList: List<Stripe> = emptyList(),
        val id: String? = null,
        val title: String = "",
        val noResultsMsg: String = "",
        val fragmentType: Int = 2,
        val selectedPosition: Int = 0
    )

    companion object {
        private const val TAG = "VodStorefrontViewModel"

        /**
         * Takes the repository from the session singleton; the !! throws NullPointerException if
         * it is not set yet, and the cast to T is unchecked.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                val app = ItvSession.getInstance()
                return VodStorefrontViewModel(app.dataRepository!!) as T
            }
        }
    }

    var managers: ManagerHolder? = null
    var pageProperties = PageProperties()
        private set

    // Pages left behind when navigating deeper, restored by popPreviosPage()
    private val pageStack = Stack<PageProperties>()

    /**
     * Built with the default zero replay, so a value emitted while nothing is collecting is
     * dropped, not delivered later.
     */
    private val _stripeListFlow: MutableSharedFlow<Result<List<Stripe>?>> = MutableSharedFlow()
    val stripeListFlow: SharedFlow<Result<List<Stripe>?>> = _stripeListFlow.asSharedFlow()

    private val _assetListFlow: MutableSharedFlow<Result<AssetListData>> = MutableSharedFlow()
    val assetListFlow = _assetListFlow.asSharedFlow()

    /**
     * Kept as one instance so cancelListRequests can unsubscribe the same object that
     * requestStripeList subscribed. Each callback launches on viewModelScope because emit suspends
     * and the callbacks are not suspending.
     */
    private val recurringCallback = object : Promise.AbstractCallback<List<Stripe>>() {
        override fun onArrival(value: List<Stripe>?) {
            viewModelScope.launch {
                _stripeListFlow.emit(Result.success(value))
            }
        }

        override fun onError(cause: java.lang.Exception) {
            viewModelScope.launch {
                _stripeListFlow.emit(Result.failure(cause))
            }
        }
    }

    fun getParentObjects(): PagerPromise<List<Stripe>>? {
        return pageProperties.stripePager
    }

    fun getPageStripes(): MutableList<Stripe> {
        return pageProperties.pageStripes
    }

    fun getPageId(): String? = pageProperties.id

    fun getPageTitle(): String = pageProperties.title

    fun getNoResultsMsg(): String = pageProperties.noResultsMsg

    fun getFragmentType(): Int = pageProperties.fragmentType

    fun getSelectedPosition(): Int = pageProperties.selectedPosition

    fun setNewPage(
        stripeList: List<Stripe>,
        pageId: String?,
        pageTitle: String?,
        noResultMsg: String,
        fragmentType: Int,
    ) {
        // Must run before reassignment: cancelListRequests reads the current pager and stripes,
        // which could not be reached once pageProperties is replaced.
        cancelListRequests()
        // selectedPosition starts at 0 and stripePager stays null until initStripePager runs on
        // the next line.
        pageProperties = PageProperties(
            pageStripes = stripeList.toMutableList(),
            stripeList = stripeList.toList(),
            id = pageId,
            title = pageTitle ?: "",
            noResultsMsg = noResultMsg,
            fragmentType = fragmentType
        )
        initStripePager()
        ItvLog.d(TAG, "setPageProperties, pageId: $pageId")
    }

    /**
     * Keeps the stripes and pager, changing only identity and fragment type, and resets the
     * selection to the first position.
     */
    fun updatePageData(pageId: String, pageTitle: String, newFragmentType: Int) {
        pageProperties = pageProperties.copy(
            id = pageId,
            title = pageTitle,
            fragmentType = newFragmentType,
            selectedPosition = 0
        )
    }

    fun updateStripeList(newStripeList: List<Stripe>) {
        // Mutated in place, so any stacked copy sharing this list sees the new stripes too.
        pageProperties.pageStripes.clear()
        pageProperties.pageStripes.addAll(newStripeList)
        pageProperties = pageProperties.copy(stripeList = newStripeList.toList())
    }

    /**
     * Reads pageProperties, so it must follow any change to stripeList. The tag carries the page
     * id for logs.
     */
    fun initStripePager() {
        val newPagerPromise = GroupPager.makePromise(pageProperties.stripeList)
        newPagerPromise.setPagerValues(
            GroupPager.GROUP_PAGER_DEFAULT_TIMEOUT,
            GroupPager.GROUP_PAGER_DEFAULT_FIRST_PAGE_SIZE
        )
        newPagerPromise.tag = "page ${getPageId()}"
        pageProperties.stripePager = newPagerPromise as PagerPromise<List<Stripe>>
    }

    /**
     * Runs on Dispatchers.Default. It also refreshes managers as a side effect. Any Throwable,
     * CancellationException included, is returned as Result.failure instead of being thrown.
     */
    suspend fun getNavigationPage(): Result<NavigationPage> = withContext(Dispatchers.Default) {
        ItvLog.d(TAG, "getNavigationPage() ${getPageId()}")
        managers = dataRepository.getManagerHolder()
        try {
            val navigationPageData = dataRepository.getNavigationPage(getPageId())
            Result.success(navigationPageData)
        } catch (e: Throwable) {
            ItvLog.w(TAG, "Cannot get navigation page ${getPageId()}")
            Result.failure<NavigationPage>(e)
        }
    }

    fun requestStripeList() {
        ItvLog.d(TAG, " * requestStripeList")
        // Does nothing while stripePager is null, that is, before initStripePager.
        pageProperties.stripePager?.subscribeRecurring(recurringCallback)
    }

    fun restartStripeList() {
        pageProperties.stripePager?.forgetResult(Promise.Amnesia.FULL)
    }

    fun requestAssetList(stripe: Stripe) {
        ItvLog.d(TAG, "     requestAssetList for ${stripe.title}")
        // Each call subscribes a new anonymous callback. cancelListRequests removes it by clearing
        // every subscriber of each page stripe, not by reference. Errors are only logged, so
        // assetListFlow only ever carries successes.
        stripe.pagingPromise.subscribeRecurring(object : Promise.AbstractCallback<List<Any>>() {
            override fun onArrival(value: List<Any>?) {
                ItvLog.d(TAG, "         requestAssetList onArrival ${stripe.title}, size: ${value?.size}")
                viewModelScope.launch {
                    _assetListFlow.emit(Result.success(AssetListData(stripe, value)))
                }
            }

            override fun onError(cause: Exception) {
                viewModelScope.launch {
                    ItvLog.d(TAG, "requestAssetList.onError cause: ${cause.message}")
                }
            }
        })
    }

    fun cancelListRequests() {
        pageProperties.stripePager?.unsubscribe(recurringCallback)
        for (stripe in getPageStripes()) {
            stripe.pagingPromise.clearSubscibers()
        }
    }

    fun pushCurrentPage(position: Int) {
        // Saves a copy with the position to come back to; the current pageProperties is left
        // unchanged.
        pageStack.push(pageProperties.copy(selectedPosition = position))
    }

    fun popPreviosPage(): PageProperties? {
        // On an empty stack the current page stays as it is and null tells the caller there is
        // nothing to go back to. Popping does not cancel the current page's subscriptions.
        return if (pageStack.isEmpty()) {
            null
        } else {
            pageProperties = pageStack.pop()
            pageProperties
        }
    }


}
