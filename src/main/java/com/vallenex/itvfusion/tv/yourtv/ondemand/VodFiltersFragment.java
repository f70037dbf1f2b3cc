/*
 * Shows the VOD items of one stripe as a paged vertical grid and, when the stripe's category is a
 * filter stripe, adds a filter orb and a horizontal row of applied-filter chips to the title bar.
 * setupRowAdapter (from onAttach) builds the grid adapter once the session's home managers arrive.
 * onViewCreated lays out the grid and title, then loadData subscribes to a lazily built
 * PagerPromise whose every result replaces mItems, the applied filters and the adapter contents.
 * Filter chip clicks edit the single appliedFilters list in place and ask the pager to refresh.
 * Whether a child fragment tagged "FiltersFragment" is present decides back-key handling, focus
 * search and title visibility. A parental-change broadcast, registered only between onResume and
 * onPause, triggers a refresh.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.GridLayoutManager;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.ContentSelectedObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeItemParent;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.GridFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RegularStripeAssetViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.StripeOnItemViewClickListener;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;
import com.vallenex.itvfusion.tv.yourtv.widget.CustomVerticalGridPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * VodFiltersFragment corresponds to the page where a category or all concurrent VOD items can be
 * filtered and fetched.
 */
public class VodFiltersFragment extends GridFragment implements OnItemViewSelectedListener,
        Refreshable, OnFilterClickListener {

    public static final String TAG = "VodFiltersFragment";
    public static final int THEME = R.style.GridTheme;
    /**
     * Prefix for analytics screen names and titles, and the page type reported when content is
     * selected.
     */
    public static final String PAGE_TYPE_GOP = "GOP";

    /**
     * Focus scale of the filter orb: it grows from its normal size to 120% when focused.
     */
    private static final float ORB_SCALE_NORMAL = 1f;
    private static final float ORB_SCALE_SCALED = 1.2f;

    /**
     * Selectors for getScaleAnimation; any value other than ANIM_SCALE_UP gives the scale-down
     * animation.
     */
    private static final int ANIM_SCALE_UP = 0;
    private static final int ANIM_SCALE_DOWN = 1;
    /**
     * Holds the subscriptions made here; onDestroyView drops them, so callbacks registered through
     * it stop after the view is gone.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));



    /**
     * The pivot of 0.5 relative to the view's own size makes the orb scale around its centre.
     */
    private static final int SCALE_ANIM_DURATION_MS = 100;
    private static final float SCALE_ANIM_PIVOT_CENTER = 0.5f;

    /**
     * Created asynchronously in setupRowAdapter once the home managers arrive, so it is null until
     * then.
     */
    private CustomObjectAdapter mAdapter;

    /**
     * Replaced wholesale by each pager result; syncAdapter copies it into mAdapter, possibly later
     * if a scroll is in progress.
     */
    private List<CommonInfo> mItems;
    /**
     * Set when the home managers arrive and handed to the click listener through getManagerHolder.
     */
    private ManagerHolder managers;
    private Stripe stripe;
    /**
     * Title passed to newInstance; setTitle prefers it over the stripe header's title.
     */
    private String otherStripeTitle;
    /**
     * Recorded by showOrHideTitle; read once in onViewCreated to start with the title invisible.
     */
    private boolean isTitleHidden;
    /**
     * True while the grid's scroll state is not idle; syncAdapter skips adapter updates meanwhile.
     */
    private boolean isScrolling;
    /**
     * Makes the grid grab focus only on the first sync, not on every later page.
     */
    private boolean initialFocusOnVodsFlag;

    /**
     * One list instance for the fragment's lifetime: the chip adapter, the filter page factory and
     * FiltersFragment all receive this object, so setAppliedFilters and onFilterClicked change its
     * contents rather than replacing it.
     */
    private List<VodFilterItem> appliedFilters = new ArrayList<>();

    private BadgeTitleView mTitleView;
    private FrameLayout filterBtnParent;
    private HorizontalGridView appliedFiltersGridView;
    private TextView mNoContentAvailableTv;
    private BrowseFrameLayout mGridFrame;
    private FiltersFragment filtersFragment;

    private PagerPromise<VodFilterResult> pagerPromise;

    /**
     * False while FiltersFragment is on screen, which makes showOrHideTitle ignore requests.
     */
    private boolean isTitleManagable = true;
    private boolean isRtl;

    /**
     * Filters derived from a filter stripe in getPagerPromise; setTitle shows the generic label
     * once any of them is no longer applied.
     */
    protected List<VodFilterItem> predefinedItems = null;

    /**
     * Field initializers run in declaration order, so appliedFilters is already created when this
     * adapter receives it; chip clicks come back through onFilterClicked.
     */
    private VodFilterItemRecyclerAdapter vodFilterItemRecyclerAdapter = new VodFilterItemRecyclerAdapter(appliedFilters, this);
    /**
     * Stays -1 until the first result arrives; reported with each content-selected analytics
     * event.
     */
    private int matchingVodCount = -1;

    /**
     * Assigns the fields directly; with a null stripe, onViewCreated pops the fragment again.
     */
    public static VodFiltersFragment newInstance(final Stripe stripe, final String title) {
        final VodFiltersFragment f = new VodFiltersFragment();
        f.stripe = stripe;
        f.otherStripeTitle = title;
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and again in onCreateView so that both the
        // fragment setup and the inflated views use GridTheme.
        getActivity().setTheme(THEME);
        super.onCreate(savedInstanceState);

        mItems = new ArrayList<>();

        // One column without a stripe; superhero stripes use the column count of a horizontal
        // medium item, other stripes the count for their own item style and scaling.
        int numColumns = 1;
        if (stripe != null) {
            if (stripe.style.isSuperhero()) {
                numColumns = StripeStyle.getNumColumns(StripeStyle.HORIZONTAL, StripeStyle.MEDIUM);
            } else {
                numColumns = StripeStyle.getNumColumns(stripe.style.itemStyle, stripe.style.posterScaling);
            }
        }
        // The per-item scale is derived from the same column count that the grid is given.
        final CustomVerticalGridPresenter presenter = new CustomVerticalGridPresenter(false, StripeStyle.getItemScale(numColumns));
        presenter.setNumberOfColumns(numColumns);

        presenter.setShadowEnabled(false);
        setGridPresenter(presenter);

        // Only created here; onResume registers it and onPause unregisters it.
        parentalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    // The extra defaults to true, so a broadcast without it is treated as a lock
                    // and also refreshes the pager.
                    if (intent.getBooleanExtra("PARENTAL_LOCKED", true) && pagerPromise != null) {
                        pagerPromise.checkRefresh();
                    }
                }
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreate, so fetching the home managers and building the adapter start as
        // early as possible.
        setupRowAdapter();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTheme(THEME);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be read before addFiltersContainer and updateTitleContainerPadding, which mirror
        // padding and fades with it.
        isRtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;


        installTitleView(LayoutInflater.from(getActivity()), (ViewGroup) getView(), savedInstanceState);
        mGridFrame = view.findViewById(R.id.grid_frame);

        // A non-zero card title height pushes the grid down by that amount; further down the
        // layout manager gets the same amount as a negative top margin.
        final int titleHeight = getContext().getResources().getDimensionPixelSize(R.dimen.gop_card_title_height);
        if (titleHeight != 0) {
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getGridView().getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin + titleHeight, lp.rightMargin, lp.bottomMargin);
        }

        mTitleView = view.findViewById(R.id.browse_title_group);
        mNoContentAvailableTv = view.findViewById(R.id.vods_no_content_tv);

        setupDpadNavigation();

        // Returns before anything below dereferences stripe.style.
        if (stripe == null) {
            closeFragment();
            return;
        }

        mTitleView.showTitle(!isFilterModel());
        // State 0 is idle: when a scroll ends, syncAdapter flushes any result that arrived while
        // it was moving, using the non-purging replace.
        getGridView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                isScrolling = newState != 0;
                syncAdapter(false);
            }

        });

        // One dp value from the stripe's poster scaling, converted to pixels and used for both
        // horizontal and vertical gaps.
        final int horizontalSpacingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                StripeStyle.getHorizontalSpacing(stripe.style.posterScaling),
                getResources().getDisplayMetrics());
        getGridView().setHorizontalSpacing(horizontalSpacingPx);
        getGridView().setVerticalSpacing(horizontalSpacingPx);

        if (titleHeight != 0) {
            ((GridLayoutManager) getGridView().getLayoutManager()).setUseNegativeMarginTop(true);
            ((GridLayoutManager) getGridView().getLayoutManager()).setMarginTop(-titleHeight);
        }

        if (stripe == null) {
            closeFragment();
        }

        // Only filter stripes get the orb, the chip row and the title padding reserved for the
        // chip row.
        if (isFilterModel()) {
            addFilterButton();
            addFiltersContainer();
            updateTitleContainerPadding(true);

        }


        // loadData waits for the session's home managers, so the first page request is made only
        // after they are available.
        hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(final ManagerHolder managerHolder) {
                loadData();
            }

            @Override
            protected void onError(final Exception e) {

            }
        });
        setTitle();
        if (isTitleHidden) {
            mTitleView.setVisibility(View.INVISIBLE);
        }
        // Adds 10dp on top of the grid's existing top padding.
        final int verticalMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());

        getGridView().setPadding(getGridView().getPaddingLeft(), getGridView().getPaddingTop() + verticalMarginPx,
                getGridView().getPaddingRight(), getGridView().getPaddingBottom());

        // Extra layout space of one card height lays out cards just beyond the visible area ahead
        // of scrolling.
        getGridView().setSupportsPredictiveItemAnimations(false);
        getGridView().setExtraLayoutSpace(getResources().
                getDimensionPixelSize(R.dimen.default_image_card_height));

    }

    /**
     * subscribeRecurring delivers every result the pager publishes: first page, following pages
     * and refreshes after filter changes.
     */
    private void loadData() {
        hopes.hold(getPagerPromise()).subscribeRecurring(
                new Promise.UICallback<VodFilterResult>(this) {
                    @Override
                    protected void onArrival(final VodFilterResult filterResult) {

                        // The result carries the full list to show, the server-side match count
                        // and the filters it was computed with, which replace the local ones.
                        mItems = filterResult.getFilteredVodList();
                        matchingVodCount = filterResult.getMatchingVodCount();
                        setAppliedFilters(filterResult.getActiveVodFilters());
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getGridViewHolder().view.getLayoutParams();

                        // Example: page 0 with 2 items in a 5-column grid starts them at the
                        // leading edge; a full row or any later page centres the grid
                        // horizontally.
                        if (pagerPromise.getRequestedPageNumber() == 0 &&
                                mItems.size() < VodFiltersFragment.this.getGridPresenter().getNumberOfColumns()) {
                            params.gravity = Gravity.TOP | Gravity.START;
                        } else {
                            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        }

                        // Page 0 means a new query (initial load, refresh or filter change), so
                        // the adapter list is purged; later pages use the incremental replace.
                        syncAdapter(pagerPromise != null && pagerPromise.getRequestedPageNumber() == 0);
                    }

                    @Override
                    protected void onError(final Exception e) {

                    }
                }
        );
    }

    /**
     * Priority: the generic "all titles" label once a predefined filter is missing from the
     * applied ones (e.g. predefined [A, B] with only A applied), then the title from newInstance,
     * then the stripe header; otherwise the title stays as it is.
     */
    private void setTitle() {

        //Predefined are All filters that should be present on filter View
        if (predefinedItems != null && !appliedFilters.containsAll(predefinedItems)) {
            setTitle(getActivity().getResources().getString(R.string.vod_lbl_filters_all_titles));
        } else if (!TextUtils.isEmpty(otherStripeTitle)) {
            setTitle(otherStripeTitle);
        } else if (stripe.header != null) {
            setTitle(stripe.header.getTitle());
        }
    }


    private ItvParentObject getParentCategory() {
        return stripe.category;
    }

    /**
     * Filter mode is chosen only by the category's type, VodStorefrontFilterStripe.
     */
    private boolean isFilterModel() {
        return getParentCategory() instanceof VodStorefrontManager.VodStorefrontFilterStripe;
    }

    /**
     * Builds a focusable circular orb holding the filter icon and a hidden "active filters" dot at
     * its bottom-end corner; focus scales it, a click opens FiltersFragment.
     */
    private void addFilterButton() {

        final int searchOrbSize = getResources().getDimensionPixelSize(R.dimen.lb_search_orb_size);
        final int activeIndicatorSize = getResources().getDimensionPixelSize(R.dimen.filter_orb_indicator_size);

        filterBtnParent = new FrameLayout(getActivity());
        filterBtnParent.setId(R.id.filter_orb);
        final FrameLayout.LayoutParams flTitleLayoutParams =
                new FrameLayout.LayoutParams(searchOrbSize, searchOrbSize);
        flTitleLayoutParams.leftMargin = 0;
        flTitleLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.filter_orb_top_margin);
        filterBtnParent.setLayoutParams(flTitleLayoutParams);
        filterBtnParent.setFocusable(true);

        filterBtnParent.setBackgroundResource(R.drawable.vod_filter_btn_circle_shape);

        ImageView orb = new ImageView(getActivity());
        orb.setId(R.id.filter_orb_icon);
        orb.setImageBitmap(UIUtils.convertToBitmap(getActivity(), R.drawable.filters_btn_icon));
        orb.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        filterBtnParent.addView(orb);

        ImageView activeIndicator = new ImageView(getActivity());
        activeIndicator.setId(R.id.filter_orb_active_indicator);
        activeIndicator.setImageResource(R.drawable.filter_btn_has_active_filters_shape);
        activeIndicator.setVisibility(View.GONE);
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                activeIndicatorSize, activeIndicatorSize);
        indicatorParams.gravity = Gravity.END | Gravity.BOTTOM;
        filterBtnParent.addView(activeIndicator, indicatorParams);

        // Index 1 places the orb after the title view's first child; the chip container added
        // later is appended after it.
        mTitleView.addView(filterBtnParent, 1);


        filterBtnParent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    filterBtnParent.startAnimation(getScaleAnimation(ANIM_SCALE_UP));
                } else {
                    filterBtnParent.startAnimation(getScaleAnimation(ANIM_SCALE_DOWN));
                }
            }
        });
        filterBtnParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentFiltersFragment();
            }
        });
        mTitleView.setUseAdditionalTitlePadding(true);

    }


    /**
     * Creates the chip row beside the orb. The start margin is one and a half orb sizes minus half
     * of 10dp: for example, a 56px orb and 10px give 84 - 5 = 79px.
     */
    private void addFiltersContainer() {
        final int horizontalMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        final int safeZone = (int) getResources().getDimension(R.dimen.safe_zone);
        final int searchOrbSize = getResources().getDimensionPixelSize(R.dimen.lb_search_orb_size);
        final int titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                getResources().getDisplayMetrics());

        FrameLayout.LayoutParams flTitleLayoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, titleHeight);
        flTitleLayoutParams.setMarginStart(searchOrbSize + searchOrbSize / 2 - horizontalMarginPx / 2);
        flTitleLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(flTitleLayoutParams);

        appliedFiltersGridView = new HorizontalGridView(getContext());
        appliedFiltersGridView.setId(R.id.applied_filters_grid);
        appliedFiltersGridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        // The leading side gets 10dp, the trailing side the safe zone, mirrored for RTL;
        // clipToPadding off lets chips scroll into the padding.
        appliedFiltersGridView.setPadding(isRtl ? safeZone : horizontalMarginPx, 0, isRtl ? horizontalMarginPx : safeZone, 0);
        appliedFiltersGridView.setClipToPadding(false);
        appliedFiltersGridView.setFadingLeftEdge(true);
        appliedFiltersGridView.setFadingRightEdge(true);
        appliedFiltersGridView.setFadingLeftEdgeLength(horizontalMarginPx);
        appliedFiltersGridView.setFadingRightEdgeLength(horizontalMarginPx);

        if (!isRtl) {
            // The trailing fade is moved inward by safeZone minus 10dp, so it ends at the
            // safe-zone padding rather than at the view edge.
            appliedFiltersGridView.setFadingRightEdgeOffset(safeZone - horizontalMarginPx);
        } else {
            appliedFiltersGridView.setFadingLeftEdgeOffset(safeZone - horizontalMarginPx);
        }
        appliedFiltersGridView.setHasFixedSize(true);

        final int horizontalSpacingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                StripeStyle.getHorizontalSpacing(stripe.style.posterScaling),
                getResources().getDisplayMetrics());
        appliedFiltersGridView.setHorizontalSpacing(horizontalSpacingPx);
        ((GridLayoutManager) appliedFiltersGridView.getLayoutManager()).setFocusOutAllowed(true, true);
        appliedFiltersGridView.setAdapter(vodFilterItemRecyclerAdapter);

        frameLayout.addView(appliedFiltersGridView);
        mTitleView.addView(frameLayout);

    }

    /**
     * With the chip row present, the trailing padding (right in LTR, left in RTL) is zero so chips
     * run to the screen edge; the other side keeps the safe zone.
     */
    private void updateTitleContainerPadding(boolean withClearBtn) {
        final int safeZone = (int) getResources().getDimension(R.dimen.safe_zone);
        mTitleView.setPadding((isRtl && withClearBtn) ? 0 : safeZone, mTitleView.getPaddingTop(),
                (!isRtl && withClearBtn) ? 0 : safeZone, mTitleView.getPaddingBottom());
    }

    /**
     * Hidden filters are left out of the chips. With two or more visible ones, a pseudo item with
     * id "-1" labelled "clear filters" is appended (2 visible filters give 3 chips);
     * onFilterClicked recognises that id.
     */
    private void updateCurrentFiltersView() {
        List<VodFilterItem> filterItemsToDisplay = UIUtils.removeHiddenFilters(appliedFilters, true);
        if (filterItemsToDisplay.size() > 1) {
            filterItemsToDisplay.add(new VodFilterItem("-1", getString(R.string.vod_btn_clear_filters_gop), 0));
        }

        vodFilterItemRecyclerAdapter.setItems(filterItemsToDisplay);
        if (appliedFiltersGridView != null) {
            appliedFiltersGridView.setVisibility(filterItemsToDisplay.size() > 0 ? View.VISIBLE : View.GONE);
            // With no chips the row is hidden and its selection reset to the first position.
            if (filterItemsToDisplay.size() == 0) {
                appliedFiltersGridView.setSelectedPosition(0);
            }
        }
    }

    /**
     * The pager is asked to refresh only if it already exists.
     */
    private void reloadFilters() {
        if (pagerPromise != null) {

            pagerPromise.checkRefresh();
        }
    }

    /**
     * The "-1" chip clears the visible filters, a chip already applied is removed, and any other
     * item is inserted at the front. The pager is then refreshed and the title recomputed, since
     * removing a predefined filter changes it.
     */
    @Override
    public void onFilterClicked(VodFilterItem item) {
        if ("-1".equals(item.getId())) {
            UIUtils.clearVisibleAppliedFilters(appliedFilters);
        } else if (appliedFilters.contains(item)) {
            int position = appliedFilters.indexOf(item);
            appliedFilters.remove(item);
            customFilterItemSelection(position, appliedFilters.size());
        } else {
            appliedFilters.add(0, item);
        }
        reloadFilters();
        setTitle();
    }

    /**
     * Only when the removed filter was the last one (its old index equals the new size) are the
     * chips redrawn at once and selection moved to the new last chip: 3 filters, remove index 2,
     * select index 1.
     */
    private void customFilterItemSelection(int itemPosition, int listSize) {
        if (itemPosition == listSize && listSize > 0) {
            updateCurrentFiltersView();
            appliedFiltersGridView.setSelectedPosition(listSize - 1);
        }
    }

    private Animation getScaleAnimation(int animedState) {
        float start, end;
        if (animedState == ANIM_SCALE_UP) {
            start = ORB_SCALE_NORMAL;
            end = ORB_SCALE_SCALED;
        } else {
            start = ORB_SCALE_SCALED;
            end = ORB_SCALE_NORMAL;
        }
        ScaleAnimation scaleAnim = new ScaleAnimation(start, end, start, end,
                Animation.RELATIVE_TO_SELF, SCALE_ANIM_PIVOT_CENTER,
                Animation.RELATIVE_TO_SELF, SCALE_ANIM_PIVOT_CENTER);
        // fillAfter keeps the end scale, so the orb stays enlarged while focused and returns to
        // normal size on blur.
        scaleAnim.setFillAfter(true);
        scaleAnim.setDuration(SCALE_ANIM_DURATION_MS);
        scaleAnim.setInterpolator(new DecelerateInterpolator());
        return scaleAnim;

    }


    @Override
    public void onResume() {
        super.onResume();
        // While FiltersFragment is showing, the title and analytics are left to the back-key
        // handler in setupDpadNavigation.
        if (!isShowingFilters() && stripe != null) onViewAppear();
        if (getActivity() != null) {
            ((BaseTvActivity) getActivity()).clearBackground();
            // Registered as not exported, so only broadcasts from this app reach the receiver.
            ContextCompat.registerReceiver(getActivity(), parentalChangeReceiver,
                new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Resuming asks the pager whether its data needs reloading.
        if (pagerPromise != null) {
            pagerPromise.checkRefresh();
        }
    }

    private BroadcastReceiver parentalChangeReceiver;

    @Override
    public void onPause() {
        if (getActivity() != null) {

            // Pairs with the registration in onResume.
            getActivity().unregisterReceiver(parentalChangeReceiver);
        }
        super.onPause();
    }


    /**
     * Uses the same tag that presentFiltersFragment gives its transaction.
     */
    private boolean isShowingFilters() {
        return getChildFragmentManager().findFragmentByTag("FiltersFragment") != null;
    }

    /**
     * Outside filter mode there is no orb and this does nothing.
     */
    private void showActiveFiltersIndic(boolean show) {
        if (filterBtnParent != null) {
            int visibilityValue = show ? View.VISIBLE : View.GONE;
            filterBtnParent.findViewById(R.id.filter_orb_active_indicator).setVisibility(visibilityValue);
        }
    }

    private int getColor(int id) {
        return ResourcesCompat.getColor(getResources(), id, null);
    }

    /**
     * Installs the click and selection listeners even without a stripe; only the adapter needs a
     * stripe.
     */
    private void setupRowAdapter() {

        setOnItemViewClickedListener(new StripeOnItemViewClickListener((SingleActivity) getActivity()) {
            @Override
            public Stripe getStripe(Object o, RowPresenter.ViewHolder vh, Row row) {
                // A clicked item that is itself a stripe is opened as that stripe; anything else
                // belongs to this fragment's stripe.
                if (o instanceof Stripe) {
                    return (Stripe) o;
                }
                return stripe;
            }

            @Override
            public ManagerHolder getManagerHolder() {
                return managers;
            }

            @Override
            public ContentSelectedObject getContentSelectedObject(Row row, Object o, RowPresenter.ViewHolder vh) {
                // Converts the adapter index to a 1-based row (section) and column (position):
                // with 5 columns, index 6 gives 7, section ceil(7/5) = 2, position 7 - 5 = 2.
                int index = mAdapter.indexOf(o) + 1;
                double numColumns = VodFiltersFragment.this.getGridPresenter().getNumberOfColumns();
                int section = (int) Math.ceil((double) index / numColumns);
                int position = (int) (index - (section - 1) * numColumns);
                String title = PAGE_TYPE_GOP + "_" + mTitle;
                return new ContentSelectedObject(section, position, title, PAGE_TYPE_GOP, matchingVodCount);
            }

            @Override
            public void willClick(final Object item) {

            }
        });
        setOnItemViewSelectedListener(this);

        if (stripe == null) {
            return; // don't need to create an adapter if there is no stripe
        }

        hopes.hold(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(getActivity()) {
            @Override
            protected void onArrival(final ManagerHolder managerHolder) {
                managers = managerHolder;
                final RegularStripeAssetViewPresenter presenter = new RegularStripeAssetViewPresenter(
                        managers, Promise.Fragile.from(VodFiltersFragment.this),
                        getContext(), stripe, true);
                mAdapter = new CustomObjectAdapter(presenter);

                // Stable ids are turned off for app library items.
                if (getParentCategory() instanceof AppLibraryItem.AppLibraryRoot) {
                    mAdapter.setHasStableIds(false);
                }

                setAdapter(mAdapter);
            }

            @Override
            protected void onError(final Exception e) {
                ItvLog.d(TAG, "Won't resume  because of error", e);
                closeFragment();
                UIUtils.finishIfForbidden(e, managers, getActivity());
            }
        });
    }


    /**
     * Reports the selected adapter index to the pager and tells the activity which asset has
     * focus; a null item is ignored.
     */
    @Override
    public void onItemSelected(final Presenter.ViewHolder itemViewHolder, final Object item,
                               final RowPresenter.ViewHolder rowViewHolder, final Row row) {
        if (item == null) {
            return;
        }
        getPagerPromise().itemHit(mAdapter.indexOf(item));

        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            activity.setFocusedAsset(item);
        }
    }

    /**
     * Nothing reaches the adapter while scrolling; the scroll listener calls this again when the
     * grid becomes idle. The no-content message still follows mItems at once.
     */
    private void syncAdapter(boolean purge) { //purge replaces the whole list
        if (!isScrolling) {
            if (purge) mAdapter.replaceAll(mItems, true);
            else mAdapter.replaceAll(mItems);
            if (getGridView() != null) {
                getGridView().requestLayout();
                if (!isShowingFilters() && !initialFocusOnVodsFlag) {
                    initialFocusOnVodsFlag = true;
                    getGridView().requestFocus();
                }
            }
        }
        showNoContentMessage(mItems.isEmpty());
    }

    /**
     * With no content and the filters closed, focus moves to the orb so the user can change
     * filters instead of landing on an empty grid.
     */
    private void showNoContentMessage(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        mNoContentAvailableTv.setVisibility(visibility);
        if (isAdded() && isNoContentMessageVisible() && !isShowingFilters() && filterBtnParent != null) {
            filterBtnParent.requestFocus();
        }
    }

    private boolean isNoContentMessageVisible() {
        return mNoContentAvailableTv.getVisibility() == View.VISIBLE;
    }

    /**
     * Ignored while the title is locked by presentFiltersFragment.
     */
    @Override
    protected void showOrHideTitle(final boolean show) {
        if (!canShowTitle()) {
            return;
        }
        isTitleHidden = !show;
        if (show) {
            showTitle(true);
        } else {
            showTitle(false);
        }

    }

    @Override
    public void onDestroyView() {
        // Dropped before super, so no pending result reaches the fragment while its view is being
        // torn down.
        hopes.drop();
        super.onDestroyView();
    }

    /**
     * The filters fragment is created once and reused; it gets this pager and the shared
     * appliedFilters list, is added over the grid frame with a back stack entry, and the title is
     * hidden and locked while it shows.
     */
    public void presentFiltersFragment() {
        if (filtersFragment == null) {
            filtersFragment = FiltersFragment.newInstance(getActivity(), getPagerPromise(), getAppliedFilters());
        }
        getChildFragmentManager().beginTransaction().add(R.id.grid_frame, filtersFragment, "FiltersFragment").addToBackStack("FiltersFragment").commit();

        showTitle(false);
        setTitleManagable(false);
        AnalyticsEventListenerImpl.screenPresented("FilterSelector");
    }

    /**
     * Runs on resume and after the back key closes the filters: recomputes and shows the title,
     * unlocks it, moves focus to the orb when there is nothing to show, and logs the screen.
     */
    void onViewAppear() {
        setTitle();
        showTitle(shouldPresentTitle());
        setTitleManagable(true);
        if (isNoContentMessageVisible() && filterBtnParent != null) {
            filterBtnParent.requestFocus();
        }
        AnalyticsEventListenerImpl.screenPresented(PAGE_TYPE_GOP + "_" + stripe.getTitle());
    }

    /**
     * The identity check matters when the fragment's own list is passed in, as getPagerPromise can
     * do; clearing it first would empty the source before the copy.
     */
    private void setAppliedFilters(List<VodFilterItem> appliedFilters) {
        if (appliedFilters != this.appliedFilters) {
            this.appliedFilters.clear();
            this.appliedFilters.addAll(appliedFilters);
        }
        List<VodFilterItem> visibleFilters = UIUtils.removeHiddenFilters(this.appliedFilters, true);
        showActiveFiltersIndic(!visibleFilters.isEmpty());
        updateCurrentFiltersView();
    }

    public List<VodFilterItem> getAppliedFilters() {
        return appliedFilters;
    }

    public boolean canShowTitle() {
        return isTitleManagable;
    }

    public void setTitleManagable(boolean enabled) {
        this.isTitleManagable = enabled;
    }


    /**
     * Built once on first use. A filter stripe uses a filter page factory seeded with its
     * predefined filters; otherwise the factory is chosen by category type: app library root,
     * mixed stripe parent, else a plain category.
     */
    protected PagerPromise<VodFilterResult> getPagerPromise() {
        if (pagerPromise == null) {
            ItvSession session = ItvSession.getInstance();
            PagerPromise.BasePageFactory factory;
            if (isFilterModel()) {
                predefinedItems = VodFilterItem.forStripe(getParentCategory());
                if (predefinedItems != null) {
                    setAppliedFilters(predefinedItems);
                }
                factory = new PagerPromise.VodFilterPageFactory(session, getParentCategory(), appliedFilters);
            } else {
                if (getParentCategory() instanceof AppLibraryItem.AppLibraryRoot) {
                    factory = new PagerPromise.AppItemGOPPageFactory(session, getParentCategory());
                } else if (getParentCategory() instanceof StripeItemParent) {
                    factory = new PagerPromise.MixedStripeGOPPagerFactory(session, (StripeItemParent) getParentCategory());
                } else {
                    factory = new PagerPromise.CategoryGOPPageFactory(session, getParentCategory());
                }
            }
            pagerPromise = new PagerPromise<>(session, factory);
            // Page size is copied from the parent category's own paging promise.
            pagerPromise.setPageSize(getParentCategory().getPagingPromise().getPageSize());

            // The minimum remaining items equals the column count, e.g. 5 for a 5-column grid;
            // without a grid presenter the pager default is kept.
            int minPage = getGridPresenter() != null ? getGridPresenter().getNumberOfColumns() : 0;
            if (minPage > 0) pagerPromise.setMinRemainingItems(minPage);

        }
        return pagerPromise;
    }

    /**
     * Back or Escape while filters are showing pops them and restores the title. Focus search
     * keeps focus in place while they show, sends Up to the orb when present, and otherwise defers
     * to the title helper.
     */
    private void setupDpadNavigation() {
        mGridFrame.setOnDispatchKeyListener((v, keyCode, event) -> {
            if (isShowingFilters() && (keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
                getChildFragmentManager().popBackStack();
                onViewAppear();
                return true;
            }

            return false;
        });
        mGridFrame.setOnFocusSearchListener(((focused, direction) -> {
            if (getChildFragmentManager().findFragmentByTag("FiltersFragment") != null) {
                return focused;
            }

            if (direction == View.FOCUS_UP && filterBtnParent != null) {

                return filterBtnParent;
            }
            return getTitleHelper().getOnFocusSearchListener().onFocusSearch(focused, direction);
        }));
        mGridFrame.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                Fragment f = getChildFragmentManager().findFragmentByTag("FiltersFragment");
                if (f instanceof FiltersFragment) {
                    // Focus entering the grid frame is offered to FiltersFragment first; without
                    // it the default search runs.
                    return ((FiltersFragment) f).tryFocusInDescendants(direction, previouslyFocusedRect);
                }
                return false;
            }

            @Override
            public void onRequestChildFocus(View child, View focused) {
            }
        });
    }

    /**
     * Forces a reload at critical priority, creating the pager if needed.
     */
    @Override
    public void refresh() {
        getPagerPromise().refresh(Pipeline.Priority.CRITICAL);
    }

    /**
     * Pops the top entry of the activity's back stack; with no activity attached nothing happens.
     */
    private void closeFragment() {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }
}
