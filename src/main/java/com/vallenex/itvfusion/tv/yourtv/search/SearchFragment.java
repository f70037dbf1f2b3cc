/*
 * Runs the search-results screen. A query arrives from the search bar, from the fragment's "query"
 * argument or from a speech result. The code then waits for the session's ManagerHolder and asks
 * its search manager for a list of providers and for one Stripe future per provider. It shows a
 * placeholder row for each stripe and fills or removes that row as the stripe's paging promise
 * delivers items. A PromiseGroup over all paging promises decides when to show the no-result
 * message and the fallback rows. mPromisedQuery blocks repeated queries, and the identity checks
 * against mCurrentSearch and mSearchPromiseGroup drop callbacks from superseded searches. Every
 * promise passed to hope() is held by hopes until onDestroyView drops them.
 */
package com.vallenex.itvfusion.tv.yourtv.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.SpeechOrbView;
import androidx.leanback.widget.VerticalGridView;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.ContentSelectedObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeButton;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RegularStripeAssetViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.SourcedListRow;
import com.vallenex.itvfusion.tv.yourtv.StripeOnItemViewClickListener;
import com.vallenex.itvfusion.tv.yourtv.ondemand.AssetViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.ondemand.StripeListRowHelper;
import com.vallenex.itvfusion.tv.yourtv.ondemand.StripeSourcedListRow;
import com.vallenex.itvfusion.tv.yourtv.ondemand.SuperheroHoverPresenter;
import com.vallenex.itvfusion.tv.yourtv.ondemand.SuperheroListRowPresenter;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Serves as its own SearchResultProvider, so leanback reads rows from getResultsAdapter and
 * forwards typed and submitted text here; refresh reloads the paging promises of the current
 * providers.
 */
public class SearchFragment extends SearchSupportFragment
        implements SearchSupportFragment.SearchResultProvider, Promise.Hopeful, Refreshable {

    private static final boolean DEBUG = false;
    public static final String TAG = "SearchFragment";
    private static final boolean FINISH_ON_RECOGNIZER_CANCELED = false;

    /**
     * Request code that onActivityResult matches to pick out the speech recognizer's result.
     */
    private static final int REQUEST_SPEECH = 0x10;

    /**
     * Set by the host through setCallbacks; called from onResume and onPause only while
     * shouldMuteBackgroundPlayback returns true.
     */
    static public interface Callbacks {
        void playbackMute();
        void playbackUnmute();
    }

    private Callbacks callbacks;

    /**
     * Holds each promise registered through hope(); onDestroyView drops them all together.
     */
    private Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private ManagerHolder managers;

    /**
     * Providers returned by getSearchables for the current query; showResults pairs index i here
     * with index i of the stripe futures list.
     */
    private List<ItvParentObject> mProviders;
    /**
     * Latest promiseQuery result; callbacks compare their captured promise with it by identity to
     * tell whether they are still current.
     */
    private Promise<List<Future<Stripe>>> mCurrentSearch;
    /**
     * Group for the latest search; the next loadQuery unsubscribes and cancels it, and its finish
     * step returns early once it is no longer this value.
     */
    private PromiseGroup<Boolean, List<CommonInfo>> mSearchPromiseGroup;
    /**
     * Last accepted query; an equal query is ignored, and it is reset only when the current search
     * fails, so that query can then be resubmitted.
     */
    private String mPromisedQuery;
    private CustomObjectAdapter mRowsAdapter;
    private SuperheroListRowPresenter superheroListPresenter;
    /**
     * Becomes true only when a row whose root isSearchable receives items; it is reset for each
     * query, and while false finishQuery shows the no-result message even if other rows have
     * items.
     */
    boolean hasSearchableResults = false;
    private View resultsFrame;
    private TextView tvNoResult;

    /**
     * No-result text kept across view recreation: saved in onDestroyView, shown again in onResume,
     * cleared when a new query starts.
     */
    private String noResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Built without a hover card presenter; loadQuery sets one for each query because it needs
        // the ManagerHolder.
        superheroListPresenter = new SuperheroListRowPresenter(getActivity(), null, null, null);
        ClassPresenterSelector rowPresenterSelector = new ClassPresenterSelector();
        rowPresenterSelector.addClassPresenter(VodStorefrontFragment.SuperheroSourcedListRow.class, superheroListPresenter);

        // The helper registers presenters for the remaining row classes, and this factory makes
        // every stripe row use SearchListRowPresenter.
        StripeListRowHelper.populatePresenterSelector(getContext(), rowPresenterSelector, new StripeListRowHelper.StripeListRowPresenterFactory() {
            @Override
            public CustomListRowPresenter makeStripListRowPresenter(float xOffsetFactor, int fadingContentLength) {
                return new SearchListRowPresenter(xOffsetFactor, fadingContentLength);
            }
        });

        mRowsAdapter = new CustomObjectAdapter(rowPresenterSelector);
        // After this call, leanback calls getResultsAdapter, onQueryTextChange and
        // onQueryTextSubmit on this fragment.
        setSearchResultProvider(this);

        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                       RowPresenter.ViewHolder rowViewHolder, Row row) {
                // item is null when selection lands on a row with no item.
                if (item == null)
                    return;

                // find the paging promise that owns the item
                for (ItvParentObject provider: mProviders) {
                    // A row's id is its provider's hashCode (createRowWithType).
                    if (row.getId() == provider.hashCode()) {
                        // Casts the row to SourcedListRow, so every row that matches a provider id
                        // must be one; the item's index is then reported through itemHit.
                        int pos = ((SourcedListRow) row).indexOf(item);
                        provider.getPagingPromise().itemHit(pos);

                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The orb uses search_normal both unfocused and focused.
        setSearchAffordanceColors(new SearchOrbView.Colors(
                getColor(R.color.search_normal), getColor(R.color.search_normal) ,getColor(android.R.color.black), true));

        // The speech orb is only put in its not-listening state when the device offers speech
        // recognition.
        if (SpeechRecognizer.isRecognitionAvailable(getContext())) {
            SpeechOrbView speechOrb = view.findViewById(R.id.lb_search_bar_speech_orb);
            speechOrb.showNotListening();
        }

        resultsFrame = view.findViewById(R.id.lb_results_frame);
        tvNoResult = view.findViewById(R.id.no_result);

        BrowseFrameLayout frameLayout = (BrowseFrameLayout) view;
        final View seachEditText = frameLayout.findViewById(R.id.lb_search_text_editor);
        // Pressing up from anywhere inside the results frame moves focus to the search text
        // editor; returning null leaves every other direction to default focus search.
        frameLayout.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                if (direction == View.FOCUS_UP) {
                    if (resultsFrame.hasFocus())
                        return seachEditText;
                }

                return null;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Casts the host to SingleActivity, so this fragment must be attached to one.
        setOnItemViewClickedListener(new StripeOnItemViewClickListener((SingleActivity) getActivity()) {

            @Override
            public Stripe getStripe(Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item instanceof Stripe) {
                    Stripe stripe = (Stripe) item;

                    return stripe;
                }

                if (row instanceof StripeSourcedListRow) {
                    StripeSourcedListRow stripeSourcedListRow = (StripeSourcedListRow) row;
                    return stripeSourcedListRow.getStripe();
                }

                return null;
            }

            @Override
            public ManagerHolder getManagerHolder() {
                // Stays null until the first loadQuery receives its ManagerHolder.
                return SearchFragment.this.managers;
            }

            @Override
            public ContentSelectedObject getContentSelectedObject(Row row, Object item, RowPresenter.ViewHolder rowViewHolder) {
                return null;
            }

            @Override
            public void willClick(Object item) {

            }

        });
    }


    private int getColor(int color) {
        return ResourcesCompat.getColor(getResources(), color, null);
    }

    /**
     * Reloads every current provider's paging promise at CRITICAL priority; does nothing before
     * the first query has set mProviders.
     */
    @Override
    public void refresh() {
        List<ItvParentObject> providers = mProviders;
        if (providers != null) {
            for (ItvParentObject provider : providers)
                provider.getPagingPromise().refresh(Pipeline.Priority.CRITICAL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // restore noResult message if present
        restoreNoResultMessage();

        // A "query" argument wins; without it mPromisedQuery is reused, and since the private
        // loadQuery returns on an equal query, that branch only puts the text and bar state back.
        // setSearchQuery is called with submit false, so onQueryTextSubmit does not run a second
        // time.
        if (getArguments() != null) {

            String query = getArguments().getString("query");
            String searchFilters = getArguments().getString("search_filters");

            if (!TextUtils.isEmpty(query)) {
                loadQuery(query, searchFilters);
                setSearchQuery(query, false);
            } else if (!TextUtils.isEmpty(mPromisedQuery)) {
                loadQuery(mPromisedQuery, searchFilters);
                setSearchQuery(mPromisedQuery, false);
                updateSearchBarVisibility();
            }
        }

        ((BaseTvActivity) getActivity()).clearBackground();

        // shouldMuteBackgroundPlayback returns false, so neither this call nor the one in onPause
        // runs.
        if (callbacks != null && shouldMuteBackgroundPlayback())
            callbacks.playbackMute();

        AnalyticsEventListenerImpl.screenPresented("SearchResults");
    }

    @Override
    public void onPause() {
        super.onPause();

        if (callbacks != null && shouldMuteBackgroundPlayback())
            callbacks.playbackUnmute();
    }

    @Override
    public void onDestroyView()
    {
        // Drops held promises so their callbacks stop, then saves the no-result text while
        // tvNoResult still belongs to a live view.
        hopes.drop();
        saveNoResultMessage();

        super.onDestroyView();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Hands the recognizer intent to leanback with submit true, which ends in
        // onQueryTextSubmit and loadQuery.
        if (requestCode == REQUEST_SPEECH && resultCode == Activity.RESULT_OK) {
            setSearchQuery(data, true);
        }
    }

    public ObjectAdapter getResultsAdapter() {
        return mRowsAdapter;
    }

    /**
     * Only logs; a search starts on submit, not while the user types.
     */
    public boolean onQueryTextChange(String newQuery) {
        Log.i(TAG, String.format("Search Query Text Change %s", newQuery));

        return true;
    }

    public boolean onQueryTextSubmit(String query) {
        Log.i(TAG, String.format("Search Query Text Submit %s", query));

        SingleActivity activity = (SingleActivity)getActivity();
        if (activity != null) {
            activity.getAnalyticsListener().onSearch(-1, query);
        }

        loadQuery(query, null);

        return true;
    }

    /**
     * False between the start of a query, which detaches the adapter, and the point where the
     * adapter is attached again, as well as whenever no row is present.
     */
    public boolean hasResults() {
        return getRowsSupportFragment().getAdapter() != null && mRowsAdapter.size() > 0;
    }

    /**
     * Waits for the session's home ManagerHolder, held via hope so the wait ends with the view,
     * stores it for the click listener, then runs the search with it.
     */
    public void loadQuery(final String query, final String inSearchFilters) {
        hope(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {

            @Override
            protected void onArrival(ManagerHolder manangers) {
                SearchFragment.this.managers = manangers;
                ItvLog.d(TAG, "onArrival() (ManagerHolder: " + manangers);

                loadQuery(query, manangers, inSearchFilters);
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "Won't initialize because of error", e);
            }

        } );
    }

    /**
     * Order matters: record the query, detach the adapter and hide the message, stop the old group
     * before its finish step can run, then fetch providers, clear rows, cancel the old stripe
     * promise and start the new one.
     */
    private void loadQuery(String query, ManagerHolder managers, String inSearchFilters) {

        // exit early in case the query received from the IME is empty or the same as already performed
        if (TextUtils.isEmpty(query) || query.equals(mPromisedQuery)) {
            return;
        }

        mPromisedQuery = query;

        getRowsSupportFragment().setAdapter(null);
        tvNoResult.setVisibility(View.GONE);
        noResult = null;

        if (mSearchPromiseGroup != null) {
            ItvLog.d(TAG, String.format(Locale.US, "Trying to cancel searchPromise (isRunning: %s)",mSearchPromiseGroup.isRunning()));
            mSearchPromiseGroup.unsubscribe(this);
            mSearchPromiseGroup.cancel();
        }

        if (TextUtils.isEmpty(query)) {
            getLoadingView().setVisibility(View.GONE);
            return;
        }

        // The optional "query_type" argument picks the ItvObjectType handed to getSearchables.
        ItvObjectType searchType = ItvObjectType.valueOfOpt(getArguments() != null ? getArguments().getString("query_type") : null);

        getLoadingView().setVisibility(View.VISIBLE);

        // mProviders is replaced before promiseQuery is called with the same list, keeping the
        // indexes that showResults relies on in step.
        mProviders = managers.search.getSearchables(query, inSearchFilters, searchType);

        superheroListPresenter.setHoverCardPresenterSelector(new SuperheroHoverPresenter(managers, Promise.Fragile.from(this)));

        mRowsAdapter.clear();

        hasSearchableResults = false;

        // cancel a search that is still in progress
        if (mCurrentSearch != null)
            mCurrentSearch.cancel();

        // Kept in a local so each callback can check by identity whether a newer search has
        // started since.
        Promise<List<Future<Stripe>>> lastSearch =  mCurrentSearch = managers.search.promiseQuery(query, mProviders);

        lastSearch.subscribe(new Promise.UICallback<List<Future<Stripe>>>(this) {

            private void clearCurrentSearch() {
                // Clears the field only when no newer search has replaced it.
                if (lastSearch == mCurrentSearch)
                    mCurrentSearch = null;
            }

            @Override
            protected void onArrival(List<Future<Stripe>> arg) {

                showResults(query, arg);

                clearCurrentSearch();
            }

            @Override
            protected void onError(Exception e) {
                // A failed search shows the no-result message with no fallback rows.
                finishQuery(query, false, false, Collections.<SourcedListRow>emptyList());

                if (lastSearch == mCurrentSearch)
                    mPromisedQuery = null;

                clearCurrentSearch();
            }
        } );
    }

    /**
     * Assumes arg has one future per entry of mProviders in the same order; a provider whose
     * future fails is skipped, so it gets no row and adds no promise to the group.
     */
    private void showResults(String query, List<Future<Stripe>> arg) {
        // Collects every row created here, fallback or not, minus rows later emptied or failed;
        // finishQuery shows this list when there are no results.
        List<SourcedListRow> fallbackStripes = new ArrayList<>();
        List<Promise<List<CommonInfo>>> results = new ArrayList<>();

        for (int i = 0; i < mProviders.size(); i++) {

            ItvParentObject provider = mProviders.get(i);
            ItvRootObject root = provider.getRoot();

            Stripe stripe;

            try {
                stripe = arg.get(i).get();
            } catch (Exception e) {
                continue;
            }

            final ItvParentObject parentObject = stripe.category;

            // Added to results before the row check, so the group still waits on this promise even
            // when no row is made.
            PagerPromise promise = hope((PagerPromise) stripe.category.getPagingPromise());
            results.add(promise);

            final SourcedListRow row = createRowWithType(getActivity(), managers, parentObject, /* rows */ Collections.emptyList(), stripe);
            if (row == null)
                continue;

            // Rows from fallback roots stay hidden at first and reach the screen only through
            // finishQuery.
            if (!root.isFallback())
                mRowsAdapter.add(row);

            fallbackStripes.add(row);

            // Recurring: runs on every delivery, and each delivery replaces the whole row, so the
            // row reflects only the latest item list.
            hope(promise).subscribeRecurring(new Promise.UICallback<List<CommonInfo>>(this) {
                @Override
                protected void onArrival(List<CommonInfo> arg) {

                    // True when the delivery is empty; in that case the row is removed from the
                    // screen and from the fallback list.
                    boolean rowSize = arg.isEmpty();

                    boolean firstAdded = false;

                    if (!rowSize) {

                        List<Object> rows = new ArrayList<>();

                        // True when the row still has a single entry, as it does while the loading
                        // placeholder is shown, marking a first fill.
                        firstAdded = row.getAdapter().size() == 1;

                        if (!stripe.style.isSuperhero() && stripe.header != null && stripe.header.isHeaderItemPresented)
                            rows.add(stripe);

                        // Caps the row at maxItems; with maxItems 10 and 25 items, the first 10
                        // are kept.
                        if (arg.size() > stripe.maxItems)
                            rows.addAll(arg.subList(0, stripe.maxItems));
                        else
                            rows.addAll(arg);

                        // Non-superhero rows get parentObject as a closing entry: always for
                        // SHOWN, and for CONDITIONAL only when items were cut, so 25 items over a
                        // cap of 10 add it while 8 items do not.
                        if (!stripe.style.isSuperhero()) {
                            if (stripe.button.visibility.equals(StripeButton.Visibility.SHOWN))
                                rows.add(parentObject);
                            else if (stripe.button.visibility.equals(StripeButton.Visibility.CONDITIONAL)) {
                                if (arg.size() > stripe.maxItems) {
                                    rows.add(parentObject);
                                }
                            }
                        }

                        row.replaceAll(rows);

                        // Items from roots that are not searchable do not count, so rows filled
                        // only from fallback roots still lead to the no-result message.
                        if (root.isSearchable()) {
                            hasSearchableResults = true;
                        }

                    } else {
                        mRowsAdapter.remove(row);
                        fallbackStripes.remove(row);
                    }

                    // On the first fill of the first provider's row, selects item 0 and focuses
                    // the grid.
                    if (mProviders.indexOf(parentObject) == 0 && firstAdded) {
                        selectFirstElementOfRow();
                    }

                    // Hidden on the first delivery of any row, without waiting for the other rows.
                    getLoadingView().setVisibility(View.GONE);
                }

                @Override
                protected void onError(Exception e) {
                    mRowsAdapter.remove(row);
                    fallbackStripes.remove(row);

                    getLoadingView().setVisibility(View.GONE);
                }
            });

        }

        // wait for all results to arrive
        PromiseGroup<Boolean, List<CommonInfo>> resultPromise =
                new PromiseGroup<>(new Functions.FN<Future<Boolean>, Future<List<CommonInfo>>>() {
                    @Override
                    public Future<Boolean> apply(Future<List<CommonInfo>>[] arg0) {

                        boolean hasResults = false;

                        for (Future<List<CommonInfo>> list: arg0) {
                            try {
                                if (list.get().size() > 0) {
                                    hasResults = true;
                                    break;
                                }

                            } catch (InterruptedException e) {
                                // ignore
                            } catch (ExecutionException e) {
                                // ignore
                            }
                        }

                        return new Present<Boolean>(hasResults);
                    }
                }, results);

        mSearchPromiseGroup = resultPromise;

        hope(resultPromise).subscribe(new Promise.UICallback<Boolean>(this) {
            @Override
            protected void onArrival(Boolean arg) {
                finish(arg.booleanValue());
            }

            @Override
            protected void onError(Exception e) {
                finish(false);
            }

            private void finish(boolean hasResults) {
                // A group replaced by a later query does nothing here.
                if (resultPromise != mSearchPromiseGroup)
                    return;

                boolean hasFallback = !fallbackStripes.isEmpty();

                finishQuery(query, hasResults, hasFallback, fallbackStripes);
            }
        });
    }

    /**
     * Shows the message when no list had items or none came from a searchable root. Example: only
     * fallback rows filled gives hasResults true and hasSearchableResults false, so
     * noDefaultResult is shown and the remaining rows replace the adapter. For the query abc,
     * "<searchTerms>" becomes 'abc'.
     */
    private void finishQuery(String query, boolean hasResults, boolean hasFallback, List<SourcedListRow> fallbackStripes) {
        getLoadingView().setVisibility(View.GONE);

        int additionalHeader = 0;

        if (!hasResults || !hasSearchableResults) {
            String resultMessage = hasFallback ? UIUtils.noDefaultResult : UIUtils.noResult;
            String message = resultMessage.replace("<searchTerms>", "'" + query + "'");

            tvNoResult.setText(message);
            tvNoResult.setVisibility(View.VISIBLE);

            if (hasFallback)
                mRowsAdapter.replaceAll(fallbackStripes);

            // Measuring with unspecified specs gives the message's height before layout, so the
            // grid can leave room for it plus spacing11.
            tvNoResult.measure(0, 0);
            additionalHeader = tvNoResult.getMeasuredHeight() + getResources().getDimensionPixelSize(R.dimen.spacing11);
        }

        setVerticalGridViewTopPadding(additionalHeader);
    }

    /**
     * Places the grid's alignment line below the search bar: bar height plus bar top padding plus
     * the extra height plus spacing11. The extra is 0 when results were found, and nothing happens
     * if the view is gone.
     */
    private void setVerticalGridViewTopPadding(int additionalHeader) {
        View view = getView();
        if (view == null)
            return;

        int searchHeight = view.findViewById(R.id.lb_search_bar).getHeight();
        int searchTopPadding = getResources().getDimensionPixelSize(R.dimen.lb_search_bar_padding_top);
        VerticalGridView gridView = getRowsSupportFragment().getVerticalGridView();

        gridView.setWindowAlignmentOffset(searchHeight + searchTopPadding + additionalHeader + getResources().getDimensionPixelSize(R.dimen.spacing11));
    }

    private View getLoadingView() {
        // Requires a live view; getView() must not be null here.
        return getView().findViewById(R.id.loading_progress);
    }

    /**
     * Registers the promise with hopes and returns it with its own type, so calls can be chained.
     */
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    /**
     * Builds one result row for a stripe: the title is blank when the stripe hides it, and an
     * empty rows list seeds the adapter with one loading MessageRow. Superhero styles become
     * SuperheroSourcedListRow, which the ClassPresenterSelector maps to superheroListPresenter;
     * other styles come from StripeListRowHelper.
     */
    StripeSourcedListRow createRowWithType(Context context, ManagerHolder managers, ItvParentObject parentObject, List<Object> rows, Stripe stripe) {

        String rowTitle = stripe.isTitleShown() ? stripe.getTitle(): "";

        final HeaderItem headerItem = new HeaderItem(0L, rowTitle);

        CustomObjectAdapter listAdapter =
                new CustomObjectAdapter(new SearchPresenter(context, managers, Promise.Fragile.from(this),
                        getResources().getDimensionPixelSize(R.dimen.default_image_card_height),
                        getResources().getDimensionPixelSize(R.dimen.lb_search_result_text_size),
                        stripe));

        // A single loading MessageRow is what SearchListRowPresenter.isEmptyRow detects.
        listAdapter.replaceAll((rows.size() == 0)
                ? new ArrayList<>(Collections.singletonList((Object)new MessageRow(getResources().getString(R.string.loading))))
                : rows);

        StripeSourcedListRow listRow;

        int parentObjectHashcode = parentObject.hashCode();

        // swimlanes are constructed differently
        if (stripe.style.isSuperhero()) {

            listRow = new VodStorefrontFragment.SuperheroSourcedListRow(new HeaderItem(""), listAdapter, stripe);

        } else {

            listRow = StripeListRowHelper.createListRow(stripe, headerItem, listAdapter);
        }
        // The selection listener finds the row's provider by this id.
        listRow.setId(parentObjectHashcode);

        return listRow;
    }

    private void selectFirstElementOfRow() {

        // Keeps the current row position without animation and runs a task that selects item 0 in
        // that row and then focuses the grid.
        getRowsSupportFragment().setSelectedPosition(getRowsSupportFragment().getSelectedPosition(), false,
                new CustomSelectItemViewHolderTask(0, getRowsSupportFragment()));

    }

    public void setCallbacks(Callbacks callback) {
        this.callbacks = callback;
    }

    /**
     * Draws a TextDrawable glyph into an ARGB_8888 bitmap sized to the intrinsic size of
     * lb_ic_in_app_search and wraps the bitmap as a BitmapDrawable.
     */
    private Drawable getKeyboardDrawable()
    {
        TextDrawable textDrawable = new TextDrawable(getContext(),"\ue996", R.color.common_background, R.color.common_background);

        Drawable originalDrawable = getResources().getDrawable(R.drawable.lb_ic_in_app_search);
        int width = originalDrawable.getIntrinsicWidth();
        int height = originalDrawable.getIntrinsicHeight();

        textDrawable.setBounds(0, 0, width, height);

        // create bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // draw text on the bitmap
        Canvas canvas = new Canvas(bitmap);
        textDrawable.draw(canvas);
        // create a drawable from bitmap
        Drawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);

        return bitmapDrawable;
    }

    /**
     * Text-only entry, used as the loading placeholder in a result row.
     */
    public static class MessageRow {

        private String title;

        public MessageRow(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Shows a MessageRow as a centered TextView with the display's width, a height of mCardHeight
     * and a text size in pixels.
     */
    public static class MessagePresenter extends Presenter {

        private final int mCardHeight;
        private final float mTextSize;

        public MessagePresenter(int cardHeight, float textSize) {
            mCardHeight = cardHeight;
            mTextSize = textSize;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {

            TextView textView = new TextView(parent.getContext());

            // If any step here throws NullPointerException, the TextView is returned without these
            // layout params, gravity or text size.
            try {
                WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                textView.setLayoutParams(new FrameLayout.LayoutParams(width, mCardHeight));

                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            } catch (NullPointerException e) {
            }

            return new ViewHolder(textView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ((TextView) viewHolder.view).setText(((MessageRow)item).getTitle());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {

        }
    }

    /**
     * Picks the presenter for each item in one row: assets and Stripe header entries use the
     * superhero or regular asset presenter chosen by the stripe style, MessageRow uses the text
     * presenter, and anything else throws IllegalArgumentException.
     */
    private static class SearchPresenter extends PresenterSelector {

        private Presenter assetPresenter;
        private Presenter messagePresenter;

        public SearchPresenter(Context context, ManagerHolder managers, Promise.Fragile fragile, int textCardHeight, float textSize, Stripe stripe) {

            if (stripe.style.isSuperhero()) {

                assetPresenter = new AssetViewPresenter(fragile, context, R.style.SuperheroCardTheme, ImageView.ScaleType.FIT_CENTER, StripeStyle.METADATA_VISIBLE_NEVER, stripe.style);

                AssetViewPresenter presenter = (AssetViewPresenter) assetPresenter;

                presenter.setImageTagsMandatory(stripe.style.imageTagsMandatory);
                presenter.setImageTagsOptional(stripe.style.imageTagsOptional);

            } else {
                assetPresenter = new RegularStripeAssetViewPresenter(managers, fragile, context, stripe);
            }

            messagePresenter = new MessagePresenter(textCardHeight, textSize);
        }

        @Override
        public Presenter getPresenter(Object item) {
            if (item instanceof CommonInfo || item instanceof Stripe) {
                return assetPresenter;
            } else if (item instanceof MessageRow) {
                return messagePresenter;
            }

            throw new IllegalArgumentException("Can't find presenter for " + item.getClass());
        }

    }

    /**
     * Stripe row presenter for search results, which also sets stripe item spacing each time a row
     * is bound.
     */
    private static class SearchListRowPresenter extends CustomListRowPresenter {

        public SearchListRowPresenter(float xOffsetFactor, int fadingContentLength) {
            super(xOffsetFactor, 0, fadingContentLength, true);
        }

        @Override
        protected void applySelectLevelToChild(ViewHolder rowViewHolder, View childView) {

            // Only raises the level when it is below 1.0; rows with content keep the default
            // select behavior.
            if (isEmptyRow(rowViewHolder) && getSelectLevel(rowViewHolder) < 1.0f) {

                // always show empty search rows as fully selected
                setSelectLevel(rowViewHolder, 1.0f);

            } else {
                super.applySelectLevelToChild(rowViewHolder, childView);
            }
        }

        /**
         * A row counts as empty when its adapter holds exactly one entry and that entry is a
         * MessageRow.
         */
        private boolean isEmptyRow(ViewHolder rowViewHolder) {

            if (rowViewHolder.getRowObject() instanceof SourcedListRow) {
                SourcedListRow sourcedListRow = (SourcedListRow) rowViewHolder.getRowObject();

                if (sourcedListRow.getCustomObjectAdapter().size() == 1 &&
                        sourcedListRow.getCustomObjectAdapter().get(0) instanceof MessageRow) {

                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
            super.onBindRowViewHolder(vh, item);

            // Applies stripe item spacing after the default bind, so it acts on the bound row.
            setStripeItemSpacing(vh);
        }


    }

    /**
     * After leanback selects the item at the given position, requests focus on the rows fragment's
     * grid if it exists.
     */
    private static class CustomSelectItemViewHolderTask extends ListRowPresenter.SelectItemViewHolderTask {

        private RowsSupportFragment mRowsSupportFragment;

        private CustomSelectItemViewHolderTask(int position, RowsSupportFragment fragment) {
            super(position);
            mRowsSupportFragment = fragment;
        }

        @Override
        public void run(Presenter.ViewHolder rowViewHolder) {
            super.run(rowViewHolder);

            VerticalGridView gridView = mRowsSupportFragment.getVerticalGridView();
            if (gridView != null) {
                gridView.requestFocus();
            }
        }
    }

    /**
     * Always false, which keeps the mute and unmute callbacks from running.
     */
    private boolean shouldMuteBackgroundPlayback() {
        return false;
    }

    /**
     * Saves the text only if it is visible and non-empty; otherwise stores null so restore does
     * nothing.
     */
    private void saveNoResultMessage() {
        if (tvNoResult.getVisibility() == View.VISIBLE && tvNoResult.getText().length() > 0)
            noResult = tvNoResult.getText().toString();
        else
            noResult = null;
    }

    /**
     * Only shows a saved message; it never hides tvNoResult.
     */
    private void restoreNoResultMessage() {
        if (noResult != null) {
            tvNoResult.setText(noResult);
            tvNoResult.setVisibility(View.VISIBLE);
        }
    }
}
