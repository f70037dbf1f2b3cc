package com.vallenex.itvfusion.tv.yourtv.ondemand

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.vallenex.android.ItvPageAd
import com.vallenex.android.ItvSession
import com.vallenex.android.ManagerHolder
import com.vallenex.android.PagerPromise
import com.vallenex.android.analytics.ContentSelectedObject
import com.vallenex.android.backoffice.configurables.NavigationPage
import com.vallenex.android.backoffice.configurables.Stripe
import com.vallenex.android.backoffice.configurables.StripeButton
import com.vallenex.android.backoffice.configurables.StripeStyle
import com.vallenex.android.backoffice.vod.VodStorefrontManager
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.EpgProgram
import com.vallenex.android.interfaces.Refreshable
import com.vallenex.android.interfaces.TvChannelUnit
import com.vallenex.android.remotescheduler.NdvrQuotaParent
import com.vallenex.android.utils.async.Pipeline
import com.vallenex.android.utils.async.Promise
import com.vallenex.itvfusion.tv.yourtv.BackNavigation
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter
import com.vallenex.itvfusion.tv.yourtv.R
import com.vallenex.itvfusion.tv.yourtv.RegularStripeAssetViewPresenter
import com.vallenex.itvfusion.tv.yourtv.SingleActivity
import com.vallenex.itvfusion.tv.yourtv.StripeOnItemViewClickListener
import com.vallenex.itvfusion.tv.yourtv.recordings.QuotaRow
import com.vallenex.itvfusion.tv.yourtv.recordings.QuotaRowPresenter
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * A storefront page (home, on-demand, recordings: the mode 1, 2, 3) as the main fragment of the home screen: one
 * row per stripe that has items, as the page's stripe pager (VodStorefrontViewModel) finds them, each filled from
 * its stripe's own pager, capped at the stripe's maxItems with a "see all" tile after them when its button shows.
 * A page opened from a stripe goes over the current one; Back (or the page's header) returns to it.
 */
open class VodStorefrontFragment : RowsSupportFragment(), Promise.Hopeful, BackNavigation, RowsAdapterProvider, Refreshable {
    private val hopes = Promise.Holder(Promise.Fragile.from(this))
    /** The stripes newInstance was given (they are not kept in the arguments). */
    protected var initialStripes: List<Stripe>? = null
    private lateinit var viewModel: VodStorefrontViewModel
    private var managers: ManagerHolder? = null
    private var rowsAdapter: CustomObjectAdapter? = null
    private var hoverPresenter: SuperheroHoverPresenter? = null
    /** The row of each stripe of the page shown, by the stripe's id. */
    private val rows = LinkedHashMap<String, StripeSourcedListRow>()

    /** A row presenter of stripes: it asks the page's pager for more stripes as rows near its end show. */
    open class StripeListRowPresenter(
        customZoom: Float, focusZoomFactor: Int, rowCardHeight: Int,
        private val stripes: List<Stripe>?, private val promise: PagerPromise<List<Stripe>>?,
        private val adapterProvider: RowsAdapterProvider?, tvMini: Boolean
    ) : CustomListRowPresenter(customZoom, focusZoomFactor, rowCardHeight, tvMini) {

        override fun createRowViewHolder(parent: ViewGroup): RowPresenter.ViewHolder {
            val holder = super.createRowViewHolder(parent) as ListRowPresenter.ViewHolder
            return StripeRowViewHolder(holder.view, holder.gridView, this)
        }

        override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any?) {
            super.onBindRowViewHolder(holder, item)
            if (stripes != null) hitRow(adapterProvider?.adapter, promise, item)
        }
    }

    /** The view holder of a stripe's row. */
    class StripeRowViewHolder(rootView: View, gridView: HorizontalGridView, presenter: ListRowPresenter) :
        ListRowPresenter.ViewHolder(rootView, gridView, presenter)

    /** The row of a superhero stripe. */
    class SuperheroSourcedListRow(header: HeaderItem, adapter: ObjectAdapter, stripe: Stripe) :
        StripeSourcedListRow(header, adapter, stripe)

    /** The row of a page ad. */
    class AdvertisingSourcedListRow(header: HeaderItem, adapter: ObjectAdapter, stripe: Stripe) :
        StripeSourcedListRow(header, adapter, stripe)

    /** The item that stands for an empty watch list. */
    class WatchListEmptyRow(val title: String)

    override fun <T, P : Promise<T>> hope(promise: P): P = hopes.hold(promise)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, VodStorefrontViewModel.Factory)[VodStorefrontViewModel::class.java]
        initialStripes?.let { stripes ->
            val args = requireArguments()
            viewModel.setNewPage(stripes, args.getString(ARG_PAGE_ID), args.getString(ARG_TITLE),
                args.getString(ARG_EMPTY_TITLE) ?: "", args.getInt(ARG_MODE, 2))
            initialStripes = null
        }
        onItemViewClickedListener = object : StripeOnItemViewClickListener(activity as SingleActivity) {
            override fun getStripe(item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?): Stripe? =
                item as? Stripe ?: (row as? StripeSourcedListRow)?.stripe

            override fun getManagerHolder(): ManagerHolder? = managers

            override fun getContentSelectedObject(row: Row?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?): ContentSelectedObject? {
                val section = rowsAdapter?.indexOf(row) ?: -1
                val position = (((row as? StripeSourcedListRow)?.adapter as? ArrayObjectAdapter)?.indexOf(item) ?: -1) + 1
                return ContentSelectedObject(section + 1, position, (row as? StripeSourcedListRow)?.stripe?.title,
                    viewModel.getPageTitle(), -1)
            }

            override fun willClick(item: Any?) {
            }
        }
        // The focused card is the activity's focused asset, whose details the INFO key opens (PlaybackFragment.showFocusedAsset).
        // The row moved to is a hit too: a refreshed page keeps its rows bound.
        setOnItemViewSelectedListener { _, item, _, row ->
            (activity as? SingleActivity)?.setFocusedAsset(item)
            hitRow(rowsAdapter, viewModel.getParentObjects(), row)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hope(ItvSession.getInstance().home()).subscribe(object : Promise.UICallback<ManagerHolder>(this) {
            override fun onArrival(holder: ManagerHolder) {
                managers = holder
                hoverPresenter = SuperheroHoverPresenter(holder, Promise.Fragile.from(this@VodStorefrontFragment))
                showPage()
                collectPage()
            }

            override fun onError(cause: Exception) {
                showPage()
                showStripes(null)
            }
        })
    }

    /** The rows of the page's stripes come as its pagers deliver, while the screen is started. */
    private fun collectPage() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch(start = CoroutineStart.UNDISPATCHED) {
                    viewModel.stripeListFlow.collect { result -> result.getOrNull()?.let { showStripes(it) } }
                }
                launch(start = CoroutineStart.UNDISPATCHED) {
                    viewModel.assetListFlow.collect { result -> result.getOrNull()?.let { showAssets(it) } }
                }
                viewModel.requestStripeList()
            }
        }
    }

    override fun onStop() {
        viewModel.cancelListRequests()
        super.onStop()
    }

    override fun onDestroyView() {
        hopes.drop()
        super.onDestroyView()
    }

    /** The presenters and (empty) rows of the page that the view model holds. */
    private fun showPage() {
        val context = requireContext()
        val selector = ClassPresenterSelector()
        val stripes = viewModel.getPageStripes()
        val pager = viewModel.getParentObjects()
        StripeListRowHelper.populatePresenterSelector(context, selector, object : StripeListRowHelper.StripeListRowPresenterFactory() {
            override fun makeStripListRowPresenter(itemScale: Float, rowHeight: Int): CustomListRowPresenter =
                StripeListRowPresenter(itemScale, FocusHighlight.ZOOM_FACTOR_MEDIUM, rowHeight, stripes, pager, this@VodStorefrontFragment, false)
        })
        selector.addClassPresenter(SuperheroSourcedListRow::class.java,
            SuperheroListRowPresenter(context, stripes, pager, this).apply { hoverCardPresenterSelector = hoverPresenter })
        selector.addClassPresenter(AdvertisingSourcedListRow::class.java, AdvertisingListRowPresenter(context, stripes, pager, this))
        selector.addClassPresenter(QuotaRow::class.java, QuotaRowPresenter(requireActivity()))
        selector.addClassPresenter(ListRow::class.java, ListRowPresenter())
        rows.clear()
        rowsAdapter = CustomObjectAdapter(selector)
        adapter = rowsAdapter
        setSelectedPosition(viewModel.getSelectedPosition(), false)
    }

    /**
     * Rows for the stripes that have items (in the page's order); a page without any shows its no-results text. The
     * host (home) hears that the page's data is ready, which ends its entrance and brings its menu on screen.
     */
    private fun showStripes(stripes: List<Stripe>?) {
        val adapter = rowsAdapter ?: return
        val shown = stripes.orEmpty()
        rows.keys.retainAll(shown.map { it.id }.toSet())
        val list = shown.map { stripe -> rows.getOrPut(stripe.id) { createRow(stripe).also { viewModel.requestAssetList(stripe) } } }
        if (list.isEmpty() && viewModel.getNoResultsMsg().isNotEmpty()) {
            val message = CustomObjectAdapter(MessagePresenter()).apply { add(WatchListEmptyRow(viewModel.getNoResultsMsg())) }
            adapter.replaceAll(listOf(ListRow(HeaderItem(""), message)))
        } else {
            adapter.replaceAll(list)
        }
        mainFragmentAdapter.fragmentHost?.notifyDataReady(mainFragmentAdapter)
    }

    private fun createRow(stripe: Stripe): StripeSourcedListRow {
        val items = CustomObjectAdapter(ItemPresenter(stripe))
        val title = if (stripe.isTitleShown) stripe.title ?: "" else ""
        return when {
            stripe.style.isSuperhero -> SuperheroSourcedListRow(HeaderItem(title), items, stripe)
            stripe.category is ItvPageAd -> AdvertisingSourcedListRow(HeaderItem(""), items, stripe)
            stripe.category is NdvrQuotaParent -> QuotaRow(HeaderItem(title), items, stripe)
            else -> StripeListRowHelper.createListRow(stripe, HeaderItem(title), items)
        }
    }

    /** A stripe's items: the header tile, the items up to maxItems, the "see all" tile; an empty watch list its message. */
    private fun showAssets(data: VodStorefrontViewModel.AssetListData) {
        val row = rows[data.stripe.id] ?: return
        val stripe = data.stripe
        val assets = data.assets.orEmpty()
        val items = ArrayList<Any>()
        if (assets.isEmpty() && VodStorefrontManager.isFavoriteStripe(stripe.category)) {
            items.add(WatchListEmptyRow(getString(R.string.add_to_watch_list)))
        } else {
            if (!stripe.style.isSuperhero && stripe.header?.isHeaderItemPresented == true) items.add(stripe)
            items.addAll(assets.take(stripe.maxItems))
            val cut = assets.size > stripe.maxItems
            if (!stripe.style.isSuperhero && (stripe.button.visibility == StripeButton.Visibility.SHOWN ||
                    (stripe.button.visibility == StripeButton.Visibility.CONDITIONAL && cut))) {
                items.add(stripe.category)
            }
        }
        (row.adapter as CustomObjectAdapter).replaceAll(items)
    }

    /** The card of each item of a stripe's row. */
    private inner class ItemPresenter(stripe: Stripe) : PresenterSelector() {
        private val fragile = Promise.Fragile.from(this@VodStorefrontFragment)
        private val assetPresenter: Presenter = when {
            stripe.style.isSuperhero -> AssetViewPresenter(fragile, requireContext(), R.style.SuperheroCardTheme,
                ImageView.ScaleType.FIT_CENTER, StripeStyle.METADATA_VISIBLE_NEVER, stripe.style).apply {
                setImageTagsMandatory(stripe.style.imageTagsMandatory)
                setImageTagsOptional(stripe.style.imageTagsOptional)
            }
            stripe.category is ItvPageAd -> AssetViewPresenter(fragile, requireContext(), R.style.AdvertisingCardTheme, stripe.style)
            else -> RegularStripeAssetViewPresenter(managers, fragile, requireContext(), stripe)
        }
        private val messagePresenter = MessagePresenter()

        override fun getPresenter(item: Any?): Presenter = if (item is WatchListEmptyRow) messagePresenter else assetPresenter
    }

    /** A line of text in a row (an empty watch list, a page without content). */
    private class MessagePresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder = ViewHolder(TextView(parent.context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.white_text))
            isFocusable = true
        })

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            (viewHolder.view as TextView).text = (item as? WatchListEmptyRow)?.title
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        }
    }

    /** Opens a page over this one (Back returns). */
    fun openPage(page: NavigationPage, title: String?, mode: Int) {
        viewModel.pushCurrentPage(selectedPosition)
        viewModel.setNewPage(page.stripes, page.id, title, "", mode)
        showPage()
        viewModel.requestStripeList()
    }

    /** The page's stripes and their items are fetched again (home refreshes its page, e.g. back from a recording's details). */
    override fun refresh() {
        viewModel.getParentObjects()?.refresh(Pipeline.Priority.CRITICAL)
    }

    /** Back from a page opened over another returns to that one. */
    override fun handleBackKey(): Boolean {
        if (viewModel.popPreviosPage() == null) return false
        viewModel.initStripePager()
        showPage()
        viewModel.requestStripeList()
        return true
    }

    /** A click on the page's header while a page is open over it returns to the page of the header. */
    fun checkForActionOnClick(row: Row?): Boolean {
        var returned = false
        while (viewModel.popPreviosPage() != null) returned = true
        if (returned) {
            viewModel.initStripePager()
            showPage()
            viewModel.requestStripeList()
        }
        return returned
    }

    /** The stripes that show pay-per-view programs fetch their items again (a purchase changed them). */
    fun invalidatePpvStripes() {
        for (row in rows.values) {
            val items = row.adapter
            val ppv = (0 until items.size()).any {
                (items.get(it) as? EpgProgram)?.channelType == TvChannelUnit.ChannelType.PPV
            }
            if (ppv) row.stripe.invalidateChildren()
        }
    }

    companion object {
        const val TAG = "VodStorefrontFragment"

        /** The page's pager hears of a row shown, by its index among the stripes shown (empty ones are hidden). */
        internal fun hitRow(adapter: ObjectAdapter?, promise: PagerPromise<List<Stripe>>?, row: Any?) {
            adapter ?: return
            val index = (0 until adapter.size()).firstOrNull { adapter.get(it) === row } ?: return
            promise?.itemHit(index, (0 until adapter.size()).mapNotNull { (adapter.get(it) as? StripeSourcedListRow)?.stripe })
        }
        private const val ARG_PAGE_ID = "page_id"
        private const val ARG_TITLE = "title"
        private const val ARG_MODE = "mode"
        private const val ARG_EMPTY_TITLE = "empty_title"

        /** The page of the stripes; mode 1 home, 2 on-demand, 3 recordings; emptyTitle is shown when no stripe has items. */
        @JvmStatic
        fun newInstance(activity: Activity, stripes: List<Stripe>, pageId: String?, title: String?, mode: Int,
                        emptyTitle: String?): VodStorefrontFragment = VodStorefrontFragment().setPage(stripes, pageId, title, mode, emptyTitle)

        /** The fragment shows this page once created. */
        internal fun <F : VodStorefrontFragment> F.setPage(stripes: List<Stripe>, pageId: String?, title: String?, mode: Int,
                                                           emptyTitle: String?): F = apply {
            initialStripes = stripes
            arguments = Bundle().apply {
                putString(ARG_PAGE_ID, pageId)
                putString(ARG_TITLE, title)
                putInt(ARG_MODE, mode)
                putString(ARG_EMPTY_TITLE, emptyTitle)
            }
        }
    }
}
