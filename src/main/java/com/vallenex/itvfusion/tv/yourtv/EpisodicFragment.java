/*
 * Abstract leanback screen that shows a series as two single-column grids side by side: seasons in
 * a left panel 20% of the screen wide and episodes in a right panel 80% wide. Subclasses supply
 * data through loadData and the season and episode callbacks, and push results back through
 * syncSeasonAdapter, syncEpisodeAdapter and updateTitle. The current title starts as the
 * "movie_details" argument. It reverts to that argument when parental control becomes locked,
 * detected either by a broadcast while resumed or, in onCreateView, by comparing against the last
 * lock state seen. Refreshes from onResume or the broadcast run only while the host is a
 * SingleActivity with its secondary view in front.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.TitleViewAdapter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.ContentSelectedEventComposer;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.widget.CustomTypefaceSpan;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.ondemand.EpisodePresenter;
import com.vallenex.itvfusion.tv.yourtv.ondemand.SeasonPresenter;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

import java.util.List;

/**
 * Subclasses implement loadData, which refresh calls first, plus the four click and selection
 * callbacks wired in onCreateView; presenters, view holders and adapters are protected so
 * subclasses can reach the grids directly.
 */
@SuppressWarnings("unchecked")
public abstract class EpisodicFragment extends BrandedSupportFragment implements ActionListener, Refreshable {
    public static final int THEME = R.style.VodSeriesTheme;
    private static final String TAG = "EpisodicFragment";
    private static final String SEASON_STATE = "EpisodicFragment.SEASON_STATE";
    private static final String EPISODE_STATE = "EpisodicFragment.EPISODE_STATE";
    protected boolean isInitialLoadData = true;
    protected ManagerHolder managers;
    protected SeasonPresenter mSeasonPresenter;
    protected VerticalGridPresenter.ViewHolder mSeasonGridViewHolder;
    protected CustomObjectAdapter mCustomSeasonAdapter;
    protected EpisodePresenter mEpisodePresenter;
    protected VerticalGridPresenter.ViewHolder mEpisodeGridViewHolder;
    protected CustomObjectAdapter mCustomEpisodeAdapter;
    /**
     * Current title. It can be replaced through setSelectedMovie and presentDetails, and parental
     * locking restores it to originalSelectedMovie.
     */
    protected CommonInfo mSelectedMovie;
    /**
     * Set true once the view is built; the check posted from onResume refreshes whenever this is
     * true, even without a lock change.
     */
    protected boolean refreshOnResume;
    private int mEpisodeWidth;
    private Bundle mSavedViewState;
    /**
     * Second copy of the launch argument, never reassigned, used to undo any change to
     * mSelectedMovie once the parental lock engages.
     */
    private CommonInfo originalSelectedMovie;
    private BroadcastReceiver parentalChangeReceiver;
    private ParentalControlManager parentalControlManager;
    /**
     * Lock state last observed (at creation, in onPause, or when onResume refreshes); comparing
     * against it detects an unlocked-to-locked change that happened while this screen was not
     * resumed.
     */
    private boolean lastLockedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ItvLog.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Requires arguments holding a parcelable under "movie_details"; with no arguments
        // getArguments() returns null and this throws.
        mSelectedMovie = getArguments().getParcelable("movie_details");
        originalSelectedMovie = getArguments().getParcelable("movie_details");
        // Episode panel width, 80% of the display; on a 1920-pixel display that is 1536 pixels,
        // leaving 384 for the season panel built in onCreateView. EpisodePresenter gets the same
        // width.
        mEpisodeWidth = (int)(getScreenWidth()*.8);
        mEpisodePresenter = new EpisodePresenter(getActivity(), mEpisodeWidth, EpisodicFragment.this);

        parentalControlManager = ItvSession.getInstance().getParental();
        // With no parental manager the state counts as unlocked, and onResume never reacts to lock
        // changes.
        lastLockedState = parentalControlManager != null ? parentalControlManager.isLocked() : false;
        parentalChangeReceiver  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    // A missing PARENTAL_LOCKED extra counts as locked, so the reset happens
                    // unless the sender explicitly passes false.
                    if(intent.getBooleanExtra("PARENTAL_LOCKED", true)) {
                        // Acts only when the host is a SingleActivity with its secondary view in
                        // front; otherwise the broadcast is ignored and the current selection
                        // stays.
                        if(getActivity() instanceof  SingleActivity && ((SingleActivity) getActivity()).isSecondaryViewToFront()) {
                            mSelectedMovie = originalSelectedMovie;
                            refresh();
                        }
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTheme(THEME);
        RelativeLayout root = (RelativeLayout)inflater.inflate(R.layout.vod_series_layout, container, false);

        // Must run before getTitleView below, which returns null until the title view is
        // installed; both panels depend on its id for their BELOW rule.
        installTitleView(inflater, root, savedInstanceState);

        View titleView = getTitleView();
        titleView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Season:
        FrameLayout sideFrameLayout = new FrameLayout(getActivity());

        // The remaining 20% of the width; both panels sit below the title and are pinned to
        // opposite edges, so together they span the screen.
        int sidePanelWidth = (int)(getScreenWidth()*.2);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sidePanelWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, titleView.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.setMargins(0,0,0,(int)getResources().getDimension(R.dimen.vod_series_layout_padding_bottom));
        sideFrameLayout.setLayoutParams(params);

        VerticalGridPresenter verticalGride  = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);
        verticalGride.setNumberOfColumns(1);
        verticalGride.setShadowEnabled(false);
        verticalGride.enableChildRoundedCorners(false);

        // The grid holder is created and bound directly by the presenter rather than through a row
        // adapter, and is kept so the sync methods can move its selection later.
        mSeasonGridViewHolder = verticalGride.onCreateViewHolder(sideFrameLayout);
        mSeasonGridViewHolder.getGridView().setWindowAlignmentOffsetPercent(10);
        mSeasonGridViewHolder.getGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);

        sideFrameLayout.addView(mSeasonGridViewHolder.view);

        mSeasonPresenter = new SeasonPresenter(getActivity());
        mCustomSeasonAdapter = new CustomObjectAdapter(mSeasonPresenter);

        verticalGride.onBindViewHolder(mSeasonGridViewHolder, mCustomSeasonAdapter);

        verticalGride.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                // The subclass handles the click first, then the clicked season is highlighted.
                onSeasonClicked(itemViewHolder, item);
                markSelectedSeason(item);
            }
        });
        verticalGride.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                // The grid reports a null item when no child is selected; those events are
                // skipped.
                if (item != null) {
                    onSeasonSelected(itemViewHolder, item);
                }
            }
        });

        sideFrameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        root.addView(sideFrameLayout);

        //EPISODE
        BrowseFrameLayout mainFrameLayout = new BrowseFrameLayout(getActivity());
        // Moving focus up from the episodes goes to the season list
        mainFrameLayout.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                 // Up-navigation from the episodes jumps to the season grid; returning null leaves
                 // every other direction to the default focus search.
                 if (direction == View.FOCUS_UP) {
                    if (mSeasonGridViewHolder !=null)
                        return mSeasonGridViewHolder.getGridView();
                }
                return null;
            }
        });
        // Pinned to the end edge at the width fixed in onCreate, which matches the width
        // EpisodePresenter was built with.
        RelativeLayout.LayoutParams mainFrameLayoutParams = new RelativeLayout.LayoutParams(mEpisodeWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainFrameLayoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
        mainFrameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        mainFrameLayoutParams.setMargins(0,0,0,(int)getResources().getDimension(R.dimen.vod_series_layout_padding_bottom));
        mainFrameLayout.setLayoutParams(mainFrameLayoutParams);

        VerticalGridPresenter verticalGrideEpisode  = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);
        verticalGrideEpisode.setNumberOfColumns(1);
        verticalGrideEpisode.setShadowEnabled(false);
        verticalGrideEpisode.enableChildRoundedCorners(false);

        mEpisodeGridViewHolder = verticalGrideEpisode.onCreateViewHolder(mainFrameLayout);
        mEpisodeGridViewHolder.getGridView().setWindowAlignmentOffsetPercent(20);
        mEpisodeGridViewHolder.getGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);
        mEpisodeGridViewHolder.getGridView().setVerticalSpacing(0);
        mainFrameLayout.addView(mEpisodeGridViewHolder.view);

        mCustomEpisodeAdapter = new CustomObjectAdapter(mEpisodePresenter);

        verticalGrideEpisode.onBindViewHolder(mEpisodeGridViewHolder, mCustomEpisodeAdapter);
        verticalGrideEpisode.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Anonymous sessions get the login fragment instead of the subclass click handler;
                // this branch casts the host to SingleActivity, and the check reads managers, so
                // both must be in place before the first click.
                if (managers.sessionData.isAnonymousLogin()) {
                    ((SingleActivity)getActivity()).showAnonymousLoginFragment(android.R.id.content);
                } else {
                    onEpisodeClicked(itemViewHolder, (CommonInfo) item);
                }
            }
        });
        verticalGrideEpisode.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item != null) {
                    onEpisodeSelected(itemViewHolder, (CommonInfo) item);
                }
            }
        });

        mainFrameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        root.addView(mainFrameLayout);

        // If the lock went from unlocked to locked since lastLockedState was recorded, the
        // selection reverts to the launch argument before the UI is set up.
        if(parentalControlManager != null && (lastLockedState != parentalControlManager.isLocked() && parentalControlManager.isLocked() == true)) {
            mSelectedMovie = originalSelectedMovie;
            lastLockedState = parentalControlManager.isLocked();
        }
        setupUi();
        // Makes the first onResume after the view is created request a refresh, subject to the
        // SingleActivity check there.
        refreshOnResume = true;

        return root;
    }

    public CommonInfo getOriginalSelectedMovie() {
        return originalSelectedMovie;
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseTvActivity activity = (BaseTvActivity) requireActivity();

        // Registered here and unregistered in onPause, so broadcasts arrive only while resumed;
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        ContextCompat.registerReceiver(
                activity,
                parentalChangeReceiver,
                new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        activity.clearBackground();

        // Deferred to the view's message queue; it bails out if by then the fragment was removed
        // or its state saved, so nothing refreshes in that window.
        getView().post(() -> {
            if (isStateSaved() || !isAdded()) {
                return;
            }
            if (parentalControlManager != null) {
                boolean isLocked = parentalControlManager.isLocked();
                // Refreshes when onCreateView asked for it, or when the lock moved to locked since
                // onPause recorded it; for example, paused unlocked and resumed locked gives true
                // and a changed state, so it refreshes. Unlocking alone never triggers this.
                if(refreshOnResume || (isLocked && (lastLockedState != isLocked))  ) {
                    // Returning here skips updating lastLockedState, so the same lock change is
                    // checked again on the next resume.
                    if(!(getActivity() instanceof SingleActivity) || !((SingleActivity) getActivity()).isSecondaryViewToFront()) {
                        return;
                    }
                    lastLockedState = isLocked;
                    refresh();
                }
            }
        });
    }

    @Override
    public void onPause() {
        if(parentalControlManager != null) {
            // Snapshot for the lock-change check in onResume.
            lastLockedState = parentalControlManager.isLocked();
        }
        if (this.getActivity() != null ) getActivity().unregisterReceiver(parentalChangeReceiver);
        super.onPause();
    }

    private void markSelectedSeason(Object itemSelected) {
        if ((itemSelected instanceof Seasoned) && mSeasonPresenter!= null && mCustomSeasonAdapter!= null) {
            mSeasonPresenter.setSelectedSeason((Seasoned) itemSelected);
            // Notifies the whole range so every season item rebinds, not only the newly selected
            // one.
            mCustomSeasonAdapter.notifyArrayItemRangeChanged(0, mCustomSeasonAdapter.size());
        }
    }

    public abstract void loadData();

    /**
     * Full display width in pixels from the default display's metrics; both panel widths are
     * fractions of it.
     */
    private float getScreenWidth() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float width = metrics.widthPixels;
        return width;
    }

    private void setupUi() {

        final int searchAffordanceColor = getColor(R.color.search_normal);
        final int titleCardColor = getColor(R.color.selected_background);


        final int logoColor = getColor(android.R.color.black);

        setSearchAffordanceColors(new SearchOrbView.Colors(searchAffordanceColor, titleCardColor, logoColor));

        showTitle(TitleViewAdapter.FULL_VIEW_VISIBLE);


        ItvLog.d(TAG, "onCretate() getTitleView() " + getTitleView());

        // Left-aligns the title text within its FrameLayout when that view exists in the installed
        // title layout.
        View titleTextView = getTitleView().findViewById(R.id.title_text);
        if (titleTextView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) titleTextView.getLayoutParams();
            params.gravity = Gravity.START;
        }
    }

    private int getColor(int resId) {
        return ResourcesCompat.getColor(getResources(), resId, null);
    }

    @Override
    public void refresh() {
        ItvLog.d(TAG, "refresh()");

        // The subclass loads data first; the screen analytics event follows only when a title is
        // selected. The name is "EpisodesList" for an empty content type, otherwise joined with an
        // underscore, so a type of "Series" gives "EpisodesList_Series".
        loadData();
        if (mSelectedMovie != null) {
            String screenName = AnalyticsEventListenerImpl.getContentType(mSelectedMovie);
            if (screenName.isEmpty()) screenName = "EpisodesList";
            else screenName = "EpisodesList" + "_" + screenName;
            AnalyticsEventListenerImpl.screenPresented(screenName);
        }
    }


    public void updateTitle(String name, String releaseYear) {
        CharSequence title = PlaybackUtils.addYearToTitle(name, releaseYear);
        // The badge is added only when the watch list is enabled and the current title is a
        // VodAsset marked favorite.
        if(ItvSession.getInstance().isWatchListEnabled()) {
            if (mSelectedMovie instanceof VodAsset) {
                if (((VodAsset) mSelectedMovie).isFavorite()) {
                    title = addWatchListBadge(title);
                }
            }
        }
        setTitle(title);
        ((BadgeTitleView)getTitleView()).showTitle(true);
        // The episode presenter gets managers again on every title update.
        mEpisodePresenter.setManagerHolder(managers);
    }

    private CharSequence addWatchListBadge(CharSequence title) {
        final Typeface font = TextDrawable.getIcoFont(getContext());
        // Icon glyph drawn with the icon font below.
        final String favoritedBadge = "\ue9e4";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(favoritedBadge).append(" ").append(title);

        // Only the first character, the glyph, gets the icon font; the space and the title keep
        // the normal typeface.
        builder.setSpan(new CustomTypefaceSpan(font), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    public void syncSeasonAdapter(List seasons, int position) {
        // The selection scrolls to position whether or not it is valid; the season is highlighted
        // only when the list is non-empty and position is below its size, so an out-of-range
        // position leaves the previous highlight.
        mCustomSeasonAdapter.replaceAll(seasons);
        mSeasonGridViewHolder.getGridView().setSelectedPositionSmooth(position);
        if(seasons != null && seasons.size() > 0 && position < seasons.size()) {
            markSelectedSeason(seasons.get(position));
        }
    }


    public void syncEpisodeAdapter(boolean hasfocus, int position, List episodes, CommonInfo season, boolean clear) {

        // The season goes to the presenter before items are replaced, so rebound episodes see the
        // new season.
        mEpisodePresenter.setSeason(season);
        mCustomEpisodeAdapter.replaceAll(episodes, clear);
         if(mEpisodeGridViewHolder != null && mEpisodeGridViewHolder.getGridView().getAdapter() != null) {
             // A position of -1 keeps the grid's current selection; focus is requested only when
             // asked and only once the grid has an adapter.
             if(position != -1) mEpisodeGridViewHolder.getGridView().setSelectedPosition(position);
             if(hasfocus) {
                 mEpisodeGridViewHolder.getGridView().requestFocus();
                 mEpisodeGridViewHolder.getGridView().requestFocusFromTouch();
             }
         }
    }

    @Override
    public void presentDetails(Stripe stripe, View view, String orientation) {
    }

    @Override
    public void presentDetails(CommonInfo vodAsset, View view) {
        // Records the asset as current, opens its details with -1 as notification id, and logs the
        // selection with position 1 and the episode count as total.
        setSelectedMovie(vodAsset);
        SingleActivity.presentDetails(getActivity(), vodAsset, -1, true);
        AnalyticsEventListenerImpl.logContentSelectedEvent(
                ContentSelectedEventComposer.composeEpisodeListEvent(vodAsset, 1, mCustomEpisodeAdapter.size()));
    }


    protected void closeFragment() {
        getFragmentManager().popBackStack();
    }

    protected void setSelectedMovie(CommonInfo movie) {
        mSelectedMovie = movie;
    }

    public abstract void onEpisodeClicked(Presenter.ViewHolder itemViewHolder, CommonInfo item);

    public abstract void onEpisodeSelected(Presenter.ViewHolder itemViewHolder, CommonInfo item);

    public abstract void onSeasonSelected(Presenter.ViewHolder itemViewHolder, Object item);

    public abstract void onSeasonClicked(Presenter.ViewHolder itemViewHolder, Object item);

    protected void checkAutoPlay(Object item) {

        // Opens details only when the enable_autoplay_from_search flag is on and the launching
        // intent carries a NotificationId other than -1; that id is forwarded to presentDetails.
        if (!getResources().getBoolean(R.bool.enable_autoplay_from_search)) {
            return;
        }
        if (item instanceof CommonInfo) {
            if (getActivity() != null && getActivity().getIntent() != null) {
                int notificationId = getActivity().getIntent().getIntExtra("NotificationId", -1);
                if (notificationId != -1)
                    SingleActivity.presentDetails(getActivity(), (CommonInfo) item, notificationId, true);
            }
        }
    }
}
