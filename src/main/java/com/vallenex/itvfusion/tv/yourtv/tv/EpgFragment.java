/*
 * Hosts the programme guide grid (EpgView) in a leanback browse page, with a horizontal row of
 * selectable channel lists above it. onResume calls refresh, which calls selfRefresh(); that asks
 * the session for its managers and hands them to selfRefresh(manager). That method wires the
 * grid's listeners, sets the channel lineup, requests guide data and loads the channel lists, and
 * checkChannelListFade then makes the grid visible. The grid calls back here to fetch guide pages
 * and images, start playback, toggle recordings and open other screens, and the loading overlay
 * covers the slower of these steps. mItemForPlay is shared state: playbackRequested and
 * selectCurrentSchedule write it, and playChannel reads it.
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.DataUpdateListener;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.ContentSelectedEventComposer;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.cachers.ImageTagsHelper;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.GuidanceContainerFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.home.MainSecondaryPlaybackIndexListener;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackOrigin;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.recordings.InsufficientQuotaFragment;
import com.vallenex.itvfusion.tv.yourtv.recordings.QuotaView;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.List;

/**
 * Serves as the grid's data and navigation callback and as a browse host page through
 * getMainFragmentAdapter. It also holds its own promises through hope() and listens for global
 * data manager updates and for play mode and page index changes.
 */
public class EpgFragment extends Fragment implements EpgView.EpgListener, EpgView.AppNavigationFromEPGListener, Promise.Hopeful,
        BrowseSupportFragment.MainFragmentAdapterProvider, DataUpdateListener, Refreshable, OnPlayModeSelectedListener, MainSecondaryPlaybackIndexListener {

    /**
     * Used as the log tag and also as the debug tag of the recordings listener registered in
     * selfRefresh(manager).
     */
    static final String TAG = "EpgFragment";
    /**
     * How long the channel list row's item animator stays removed after a click before it is put
     * back.
     */
    private static final long SELECTED_ITEM_ANIMATION_DELAY_MS = 500;
    private EpgView epgView;
    private View clockView;
    private BrowseFrameLayout rootView;

    private ListRowPresenter channeListRowPresenter;
    private BrowseFrameLayout channelListsContainer;
    private ViewGroup childGroup;
    private Presenter.ViewHolder channeListViewHolder;
    private ChannelListObject selectedChannelList;

    private CustomObjectAdapter mChannelListsAdapter;
    private List<ChannelListObject> channelLists;
    private RecordingsDataManager_v3 recordingsDataManager;
    private RecordingsDataManager_v3.RecordingsDataListener recordingsDataListener;

    /**
     * The browse host talks to this page through this adapter; it is passed back in
     * notifyViewCreated and notifyDataReady.
     */
    private BrowseSupportFragment.MainFragmentAdapter<EpgFragment> mMainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter<>(this);

    /**
     * selectChannelListObject posts this with a 750 ms delay, so the overlay shows only when the
     * switch takes longer; hideLoadingFragment removes it while it is still pending.
     */
    private final Runnable mShowLoadingRunnable = () -> {
        showLoadingFragment();
    };

    /**
     * showLoadingFragment posts this with LoadingFragment.LOADING_TIMEOUT, so the overlay goes
     * away on its own even if no callback ever hides it.
     */
    private final Runnable mHideLoadingRunnable = () -> {
        hideLoadingFragment();
    };

    /**
     * hope() passes promises through this holder, which is built from this fragment.
     */
    private Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    /**
     * Set only by newInstance; it receives presentDetails whenever a request is not turned into
     * direct playback.
     */
    private ActionListener clickListener;

    /**
     * Assigned on every selfRefresh(manager); it stays null until the first manager arrives, and
     * that null check is how the first refresh is detected.
     */
    private EpgDataManager mEpg;

    // This is used only for play activity launch and should not replace proper data referenced in epgView
    private CommonInfo mItemForPlay;
    /**
     * Copied from the session data on each refresh; until the first refresh it is false. It gates
     * direct playback in playbackRequested and the screen analytics in refresh.
     */
    private boolean isPlaybackEnabled;

    /**
     * A single page object that is reused for every scroll request and passed to hasNewData and
     * optEpgPage. It is reset to zeros on each refresh so a page from an earlier lineup is not
     * treated as the current one.
     */
    private final EpgPage mEpgPage = new EpgPage(0, 0, 0);

    /**
     * A reused message payload: onScrollStopped fills it with the visible rect and page before
     * sending it to the grid's handler.
     */
    private final EpgPage.EpgData mEpgPageData = new EpgPage.EpgData(new Rect(), mEpgPage);

    /**
     * Passed to InsufficientQuotaFragment. Both answers remove the loading overlay, and continuing
     * also asks the grid for fresh guide data so it shows the outcome.
     */
    private QuotaView.QuotaViewListener mQuotaResponseListener = new QuotaView.QuotaViewListener() {
        @Override
        public void onInsufficientQuotaCancel() {
            hideLoadingFragment();
        }

        @Override
        public void onInsufficientQuotaContinue() {
            hideLoadingFragment();
            epgView.requestEpgData();
        }
    };

    /**
     * Runs 750 ms after focus last moved in the channel list row and pokes the channel source of
     * the list under the grid's selection. The size check skips a position that the adapter no
     * longer holds.
     */
    private Runnable mPokeFocusedChannelList = () -> {

        HorizontalGridView gridView = getChannelListGridView();
        // A missing grid yields position -1, so nothing is poked.
        int pos = gridView != null ? gridView.getSelectedPosition() : -1;
        if ( pos >= 0 && pos < mChannelListsAdapter.size() ) {
            ChannelListObject list = (ChannelListObject) mChannelListsAdapter.get(pos);
            list.getChannels().poke();
        }
    };


    /**
     * Builds the fragment and stores the listener that later receives details requests.
     */
    public static EpgFragment newInstance(ActionListener l) {

        EpgFragment re = new EpgFragment();
        re.clickListener = l;
        return re;
    }

    /**
     * Null before onCreateView and again after onDestroyView.
     */
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before onCreateView binds it to the row. Each item's id is the hash
        // of the list's id; a null entry falls back to its position.
        mChannelListsAdapter = new CustomObjectAdapter(new ChannelListObjectPresenter()) {
            @Override
            public long getId(int position) {

                ChannelListObject list = (ChannelListObject) get(position);
                return list != null ? list.getId().hashCode() : position;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (BrowseFrameLayout) inflater.inflate(R.layout.epg_item, container, false);
        childGroup = rootView.findViewById(R.id.child_group);

        epgView = rootView.findViewById(R.id.grid);
        // Stays invisible until checkChannelListFade first runs, after the channel lists load or
        // fail to load, so the grid and the list row appear together.
        epgView.setVisibility(View.INVISIBLE);

        clockView = rootView.findViewById(R.id.clock_view);
        if (clockView != null) {
            clockView.setVisibility(View.VISIBLE);
        }

        // Turns off the focus zoom, and overrides setVerticalPadding with an empty body so the row
        // keeps the vertical padding from its layout instead of the presenter's.
        channeListRowPresenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {
            @Override
            protected void setVerticalPadding(ViewHolder vh) {

            }
        };
        channeListRowPresenter.setShadowEnabled(false);
        channeListRowPresenter.setSelectEffectEnabled(false);

        channelListsContainer = rootView.findViewById(R.id.channel_lists_container);
        // The row presenter is driven by hand rather than by a rows fragment: it creates a holder,
        // binds it to a header-less ListRow that wraps the channel list adapter, and the view is
        // added to the container further down.
        channeListViewHolder = channeListRowPresenter.onCreateViewHolder(channelListsContainer);
        ListRow listRow = new ListRow(null, mChannelListsAdapter);
        channeListRowPresenter.onBindViewHolder(channeListViewHolder, listRow);

        // getRowViewHolder unwraps the holder to the ListRowPresenter holder that owns the
        // horizontal grid.
        ListRowPresenter.ViewHolder rowViewHolder = (ListRowPresenter.ViewHolder) channeListRowPresenter.getRowViewHolder(channeListViewHolder);
        HorizontalGridView gridView = rowViewHolder.getGridView();
        // One safe zone size serves as both the fade length and the side padding, so the faded
        // band covers exactly the padded margin.
        int dimensionSafeZone = rootView.getResources().getDimensionPixelSize(R.dimen.safe_zone);
        gridView.setFadingLeftEdgeLength(dimensionSafeZone);
        gridView.setFadingRightEdgeLength(dimensionSafeZone);
        gridView.setPadding(rootView.getResources().getDimensionPixelSize(R.dimen.safe_zone),
                gridView.getPaddingTop(),
                rootView.getResources().getDimensionPixelSize(R.dimen.safe_zone),
                gridView.getPaddingBottom());
        gridView.setItemSpacing(getResources().getDimensionPixelSize(R.dimen.spacing5));

        rowViewHolder.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder1, row) -> {

            // Disable item animations while the selection changes
            RecyclerView.ItemAnimator animator = gridView.getItemAnimator();
            gridView.setItemAnimator(null);

            // Records the clicked list and starts the delayed loading overlay; the row's checkmark
            // follows selectedChannelList, which updateChannelListsUI sets.
            selectChannelListObject((ChannelListObject) item);

            // Restore item animations after a while, so that user won't see glitches
            Promise.HANDLER.postDelayed(() -> gridView.setItemAnimator(animator), SELECTED_ITEM_ANIMATION_DELAY_MS);
        });

        // Poke the channels of the focused channel list a moment after the selection settles,
        // so that scrolling through the lists doesn't trigger a refresh for every item
        channeListRowPresenter.setRowViewSelected(rowViewHolder, true);
        rowViewHolder.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder1, row) -> {

            // Removing the pending poke before posting it again debounces focus moves. If focus
            // passes over three lists within 750 ms, only the last list gets poked, 750 ms after
            // focus reaches it.
            Promise.HANDLER.removeCallbacks(mPokeFocusedChannelList);
            Promise.HANDLER.postDelayed(mPokeFocusedChannelList, 750);
        });

        // The presenter's view only becomes part of the layout once it is added here.
        channelListsContainer.addView(channeListViewHolder.view);

        channelListsContainer.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {

            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                // When focus enters the container, the row first scrolls to the selected list.
                // Returning false lets the normal descendant focus search carry on.
                scrollToSelectedChannelObject();
                return false;
            }

            @Override
            public void onRequestChildFocus(View child, View focused) {

            }
        });

        // The check needs ACTION_UP, a press that is not a canceled long press, more than one
        // channel list, and a container that does not already hold focus. With a single list, or
        // with focus already in the row, false is returned and back is handled elsewhere.
        rootView.setOnDispatchKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Move focus to the channel lists selector with the back key when it isn't focused
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && (event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0
                        && channelLists != null && channelLists.size() > 1
                        && !channelListsContainer.hasFocus() ) {
                    channelListsContainer.requestFocus();
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Shows each channel list as its name and a checkmark; the style depends on whether the list
     * is selected and whether its view is focused.
     */
    class ChannelListObjectPresenter extends Presenter {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.epg_channel_list_item, viewGroup, false);
            ChannelListObjectVH vh = new ChannelListObjectVH(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object object) {

            ((ChannelListObjectVH) viewHolder).bind((ChannelListObject) object);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {

            ((ChannelListObjectVH) viewHolder).unbind();
        }

        /**
         * Keeps the bound list so the focus listener can restyle the view without going back to
         * the adapter.
         */
        public class ChannelListObjectVH extends ViewHolder {

            AppCompatImageView markView;
            TextView textView;
            ChannelListObject item;

            ChannelListObjectVH(View view) {
                super(view);

                markView = view.findViewById(R.id.epg_channel_list_checkmark_image);
                textView = view.findViewById(R.id.epg_channel_list_name_view);
            }

            public void bind(ChannelListObject item) {
                this.item = item;
                view.setTag(item);
                updateLook();
                textView.setText(item.getName());
                // The focus listener is set on bind and cleared on unbind, so a recycled view does
                // not restyle itself for a list it no longer shows.
                view.setOnFocusChangeListener(focusChangeListener);
            }

            private void unbind() {
                item = null;
                view.setTag(null);
                textView.setText(null);
                view.setOnFocusChangeListener(null);
            }

            /**
             * Created once per view holder and shared by every bind of that holder.
             */
            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    updateLook();
                }
            };

            private void updateLook() {

                // This is an identity check. It works because updateChannelListsUI always sets
                // selectedChannelList to an element taken from the current channelLists. Of the
                // four looks, focused and selected uses the focused color, selected alone uses the
                // selected color, and unselected views only change their text color.
                if (item == selectedChannelList) {

                    view.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.epg_channel_list_bg_selector_selected));
                    markView.setVisibility(View.VISIBLE);
                    if (view.isFocused()) {
                        ImageViewCompat.setImageTintList(markView, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.epg_channel_list_focused_color)));
                        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.epg_channel_list_focused_color));
                    } else {
                        ImageViewCompat.setImageTintList(markView, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.epg_channel_list_selected_color)));
                        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.epg_channel_list_selected_color));
                    }
                } else {

                    view.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.epg_channel_list_bg_selector));
                    markView.setVisibility(View.GONE);
                    if (view.isFocused()) {
                        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.epg_background_color));
                    } else {
                        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_20));
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hides the browse host's title. Focus is moved into the grid only when the activity
        // allows a child fragment to take it.
        getMainFragmentAdapter().getFragmentHost().showTitleView(false);
        if (getActivity() instanceof  SingleActivity && ((SingleActivity)getActivity()).allowChildFragmentReceiveFocus()) {
            tryFocusOnGrid();
        }
        // The host tells the browse fragment that this page's view exists.
        if( getMainFragmentAdapter().getFragmentHost() != null ) {
            getMainFragmentAdapter().getFragmentHost().notifyViewCreated(mMainFragmentAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ItvLog.d(TAG, "onResume()");

        // Registers this fragment as the data update listener so onDataManagerUpdate sees manager
        // changes; auto refresh is enabled after that and disabled again in onPause.
        AbsDataManager.setDataUpdateListener(this);
        refresh();
        epgView.enableAutoRefresh(true);
    }

    @Override
    public void refresh() {

        // This flag is left from the previous refresh, so on the first resume it is still false
        // and no screen event is logged.
        if (isPlaybackEnabled) {
            AnalyticsEventListenerImpl.screenPresented("EPG");
        }

        ItvLog.d(TAG, "refresh()");

        epgView.onParentResumed();

        selfRefresh();
    }

    /**
     * Applies a fresh set of managers. It takes the guide and recordings managers, registers for
     * recording updates once per resume cycle, resets the page, sets the lineup, selects the
     * current item on the first run, requests data, reloads the channel lists and tells the host
     * the data is ready.
     */
    public void selfRefresh(ManagerHolder manager) {

        // The managers arrive asynchronously, so the view may already be destroyed or the fragment
        // detached; in that case nothing is applied.
        if (epgView == null || getActivity() == null) {
            return;
        }

        ItvLog.d(TAG, "selfRefresh()");

        // Clears an overlay left over from a channel list switch, since the new lineup is about to
        // load.
        hideLoadingFragment();

        // Taken before mEpg is overwritten, so it is true only on the first refresh of this
        // fragment instance.
        boolean firstTime = mEpg == null;
        mEpg = manager.epg;
        recordingsDataManager = manager.recordings_v3;
        // onPause unregisters the listener and nulls it, so the next resume registers a new one.
        // Within one resume cycle, repeated refreshes skip this branch.
        if (recordingsDataManager != null && recordingsDataListener == null) {
            recordingsDataListener = new RecordingsDataManager_v3.RecordingsDataListener() {

                @Override
                public void onUpdate() {

                    // runOnUiThread moves the work to the main thread, whatever thread onUpdate
                    // runs on. It calls the promise-based selfRefresh, which fetches the managers
                    // again.
                    getActivity().runOnUiThread(EpgFragment.this::selfRefresh);
                }
            };

            recordingsDataListener.setDebugTag(EpgFragment.TAG);
            recordingsDataManager.registerListener(recordingsDataListener);
        } else {
            ItvLog.d(EpgFragment.TAG, "home().onArrival() | not registering for recording data because: " + recordingsDataManager + ", " + recordingsDataListener);
        }
        isPlaybackEnabled = manager.sessionData.hasPlayback();

        epgView.setEpgListener(this);
        epgView.setAppNavigationFromEPGListener(this);
        // Zeroing the reused page means the next scroll compares against an empty page and not
        // against a page from the previous lineup.
        mEpgPage.reset(0, 0, 0);
        epgView.setChannelData(getChannelLineup());

        // Only on the first refresh: a selected item that is a live programme (not a recording) or
        // a channel is highlighted. It uses visibleTime false, so the highlight applies only if
        // the user has not scrolled, with justCalledSetup true.
        if (firstTime) {
            CommonInfo currentProgram = ItvFusionApp.getInstance().getSelectedMovie();
            if ((currentProgram instanceof TvProgram && !(currentProgram instanceof SingleRecording))
                    || currentProgram instanceof TvChannel) {
                ItvLog.d(TAG, "selfRefresh-selectCurrentSchedule: %s", currentProgram);
                selectCurrentSchedule(currentProgram, false, true);
            }
        }
        // Tells the grid whether the activity currently has playback.
        epgView.setHasPlayback(((SingleActivity)getActivity()).hasPlayback());

        // Request EPG data for the channel lineup set above
        epgView.requestEpgData();

        loadChannelLists();

        // The host learns that this page's data is ready.
        getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
    }

    /**
     * The asynchronous entry point. It asks the session for the home managers and hands them to
     * selfRefresh(manager); on error it still calls notifyDataReady.
     */
    public void selfRefresh() {

        Promise<ManagerHolder> promise = ItvSession.getInstance().home();
        promise.subscribe(new Promise.UICallback<ManagerHolder>(this) {

            @Override
            protected void onArrival(ManagerHolder manager) {
                selfRefresh(manager);
            }

            @Override
            protected void onError(Exception error) {
                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
            }
        });
    }

    /**
     * Does nothing until lists are loaded or when the selected list is not in them.
     */
    private void scrollToSelectedChannelObject() {

        if (channelLists == null) {
            return;
        }
        int index = channelLists.indexOf(selectedChannelList);
        if (index >= 0) {
            getChannelListGridView().setSelectedPositionSmooth(index);
        }
    }

    /**
     * Returns null once onDestroyView has cleared the presenter.
     */
    private HorizontalGridView getChannelListGridView() {

        if (channeListRowPresenter == null) {
            return null;
        }
        return ((ListRowPresenter.ViewHolder) channeListRowPresenter.getRowViewHolder(channeListViewHolder)).getGridView();
    }

    /**
     * Chooses the list to mark as selected, then rebinds the row. The order is the list stored in
     * the activity, then the list matching the activity's stripe, then the first list. The first
     * list is written back to the activity so later refreshes agree with it.
     */
    private void updateChannelListsUI() {
        SingleActivity activity = (SingleActivity) getActivity();

        if (activity == null || channelLists == null || channelLists.isEmpty()) {
            return;
        }

        // Try the channel list object chosen by the user first, then the one matching the stripe,
        // and choose the first channel list object otherwise
        selectedChannelList = activity.getChanelListObject();

        if (selectedChannelList == null) {

            selectedChannelList = ChannelListObject.findChannelListByStripe(activity.getChannelListStripe(), channelLists);
            if (selectedChannelList == null) {

                selectedChannelList = channelLists.get(0);
                activity.setChannelListObject(selectedChannelList);
            }
        } else {
            // indexOf compares with equals, and get(index) then swaps in the instance from the new
            // list. This keeps updateLook's identity check true after the lists are reloaded.
            int index = channelLists.indexOf(selectedChannelList);
            if (index >= 0) {
                selectedChannelList = channelLists.get(index);
            } else {
                // The stored list is no longer offered, so selection falls back to the first list,
                // which is saved to the activity.
                selectedChannelList = channelLists.get(0);
                activity.setChannelListObject(selectedChannelList);
            }
        }

        // Rebinding every item runs bind and therefore updateLook, which redraws the checkmark for
        // the new selection; the items are changed, not removed, so the focused list keeps the focus.
        mChannelListsAdapter.replaceAll(channelLists);
        mChannelListsAdapter.notifyArrayItemRangeChanged(0, mChannelListsAdapter.size());
    }

    /**
     * Loads the channel lists through hope() at CRITICAL priority. Requires mEpg, which
     * selfRefresh(manager) sets before calling this.
     */
    public void loadChannelLists() {

        hope(mEpg.promiseChannelLists())
                .subscribe(Pipeline.Priority.CRITICAL, new Promise.UICallback<List<ChannelListObject>>(this) {

                    @Override
                    protected void onArrival(List<ChannelListObject> items) {

                        // The stored lists and the UI are replaced only when the content differs.
                        // Equal content still reposts updateChannelListsUI so that a selection
                        // made in the activity meanwhile is shown.
                        if (!items.equals(channelLists)) {
                            channelLists = items;

                            updateChannelListsUI();

                            // Wait until the adapter updates the views before re-evaluating the grid fade
                            rootView.postDelayed(EpgFragment.this::checkChannelListFade, 500);
                        } else {
                            rootView.post( () -> updateChannelListsUI() );      // Apply the options that might have been set after that
                        }
                    }

                    @Override
                    protected void onError(Exception ex) {
                        Log.e(TAG, "Failed to load channel lists", ex);
                        // Even on failure the fade check runs. Because the grid is still invisible
                        // at that point, this check is what reveals it.
                        checkChannelListFade();
                    }
                });
    }


    @Override
    public void onPause() {
        super.onPause();

        ItvLog.d(TAG, "onPause()");
        if (epgView != null) {
            epgView.enableAutoRefresh(false);
        }
        if (recordingsDataManager != null) {
            // The listener is unregistered, any delayed mark for recording is cancelled, and the
            // field is nulled so the next selfRefresh(manager) registers again.
            recordingsDataManager.unregisterListener(recordingsDataListener);
            recordingsDataManager.cancelDelayedMarkForRecording();
            recordingsDataListener = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the view references lets the null checks elsewhere (epgView, presenter) detect
        // a destroyed view.
        epgView = null;
        clockView = null;
        rootView = null;
        channelListsContainer = null;
        channeListRowPresenter = null;
        channeListViewHolder = null;
        super.onDestroyView();
    }

    /**
     * The request is posted so it runs after layout, and isAdded skips it when the fragment has
     * been removed before the post runs.
     */
    private void tryFocusOnGrid() {

        if (epgView != null && !epgView.hasFocus()) {
            epgView.post(() -> {
                if (isAdded()) {
                    epgView.requestFocus();
                }
            });
        }
    }

    /**
     * Turns the grid's visible rect into a guide page request. Left is the first channel, width
     * plus one is the channel count, top is seconds after the guide start, and height plus one is
     * the hour count. For example, rect (10, 3600, 19, 3602) gives channel 10, ten channels, a
     * start of 3,600,000 ms after the guide start, and three hours.
     */
    @Override
    public void onScrollStopped(Rect rect, final TvChannel[] channels, Handler handler) {

        final long startTime = mEpg.getStartTime() + rect.top * 1000L;   // one second per pixel

        final int startChannel = rect.left;
        final int numChannels = rect.width() + 1;
        final int numHours = rect.height() + 1;

        // Only when hasNewData reports a change: whatever optEpgPage returns is sent at once as
        // message what -1 in the shared payload, then getMultithreadedEpgPage is called for the
        // same range.
        if (mEpg.hasNewData(startChannel, numChannels, startTime, mEpgPage)) {
            EpgPage curPage = mEpg.optEpgPage(startChannel, numChannels, startTime, numHours, channels, mEpgPage);
            mEpgPageData.set(rect, curPage);
            handler.sendMessage(handler.obtainMessage(-1, mEpgPageData));
            mEpg.getMultithreadedEpgPage(startChannel, numChannels, startTime, numHours, channels);
        }
    }

    /**
     * Thumbnails go to the guide manager, which receives the target message as well.
     */
    @Override
    public void needThumbnail(CommonInfo item, ImageUsage usage, int width, int height, Message msg) {
        mEpg.getBitmap(item, usage, width, height, msg);
    }

    /**
     * A poster request always answers the message on error, with a null bitmap. A null result on
     * arrival sends nothing.
     */
    @Override
    public void requestPoster(final CommonInfo item, int width, int height, final Message msg) {
        mEpg.getBitmap(item, width, height, ImageTagsHelper.getMandatoryTagsEPG(), ImageTagsHelper.getOptionalTagsEPG(), msg)
            .subscribe(new Promise.UICallback<ImagePromise.Result>(this) {
                    @Override
                    protected void onArrival(ImagePromise.Result result) {
                        if( result != null ) {// this might happen
                            msg.obj = result.bitmap;
                            msg.sendToTarget();
                        }
                    }

                    @Override
                    protected void onError(Exception err) {
                        msg.obj = null;
                        msg.sendToTarget();
                    }
                });
    }

    /**
     * mItemForPlay is stored before the parental unlock, because playChannel reads it later. After
     * unlock the selection is logged, then the item is played only if playback is enabled, it is
     * technically playable, and it is a channel, a running programme or a play button press. PPV
     * items that need purchase or are in free preview go to details instead. A play button press
     * on a programme that is not running plays as CUTV. Anything else opens details, and an unlock
     * error does nothing.
     */
    @Override
    public void playbackRequested(CommonInfo item, boolean usedPlayButton) {
        mItemForPlay = item;

        ((SingleActivity) getActivity()).unlockParental(item).subscribe(new Promise.UICallback<CommonInfo>(this) {

            @Override
            protected void onArrival(CommonInfo info) {

                // The event carries the item, the selected channel list and the grid's visible
                // time window.
                AnalyticsEventListenerImpl.logContentSelectedEvent(
                        ContentSelectedEventComposer.composeScheduleEvent(
                                item,
                                selectedChannelList,
                                epgView.getLeftMostTimeSegmentMillis(),
                                epgView.getRightMostTimeSegmentMillis()));

                if (isPlaybackEnabled && item.isTechnicallyPlayable()) {
                    if (item instanceof TvChannel ||
                            (item instanceof TvProgram &&
                                    (((TvProgram) item).isCurrentlyRunning() || usedPlayButton))
                    ) {
                        Ppv.PpvItemStatus ppvBuyStatus = PpvUiMgr.getInstance().getPpvItemStatus(item);
                        if (Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE == ppvBuyStatus ||
                                Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW == ppvBuyStatus) {
                            clickListener.presentDetails(item, null);
                        } else {
                            PlayMode defaultMode = PlayMode.LIVE;
                            if (usedPlayButton && (item instanceof TvProgram) && !((TvProgram) item).isCurrentlyRunning()) {
                                defaultMode = PlayMode.CUTV;
                            }
                            playChannel(defaultMode);
                        }
                        return;
                    }
                }
                clickListener.presentDetails(item, null);
            }

            @Override
            protected void onError(Exception error) {
            }
        });
    }

    /**
     * Records the focused grid item in the activity, if the fragment is still attached.
     */
    @Override
    public void focusSchedule(CommonInfo focused) {

        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {

            activity.setFocusedAsset(focused);
        }
    }


    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mMainFragmentAdapter;
    }

    /**
     * Only updates from the guide manager matter, and only while the grid is shown; the grid then
     * requests its data again.
     */
    @Override
    public void onDataManagerUpdate(AbsDataManager mgr, CommonInfo item, Exception error) {

        if (mgr == mEpg && epgView != null && epgView.isShown()) {
            epgView.requestEpgData();
        }
    }

    /**
     * Highlights the activity's selected item if it is a live programme or a channel, and
     * otherwise the lineup's first channel.
     */
    public void selectCurrentOrFirstSchedule(boolean visibleTime) {

        CommonInfo currentProgram = ItvFusionApp.getInstance().getSelectedMovie();
        if ((currentProgram instanceof TvProgram && !(currentProgram instanceof SingleRecording))
                || currentProgram instanceof TvChannel) {
            selectCurrentSchedule(currentProgram, visibleTime);
        } else {
            selectFirstFromSchedule(visibleTime);
        }
    }

    public TvChannel[] getChannelLineup() {
        return ((SingleActivity) getActivity()).getChannelLineup();
    }

    public void selectFirstFromSchedule(boolean visibleTime) {
        // Requires a non-empty lineup, since element 0 is read directly.
        selectCurrentSchedule(getChannelLineup()[0], visibleTime);
    }

    public void selectCurrentSchedule(CommonInfo currentPlayback, boolean visibleTime) {
        selectCurrentSchedule(currentPlayback, visibleTime, false);
    }

    /**
     * Also sets mItemForPlay, so a later onPlayModeSelected plays the highlighted item.
     */
    public void selectCurrentSchedule(CommonInfo currentPlayback, boolean visibleTime, boolean justCalledSetup) {
        ItvLog.d(TAG, "setCurrentSchedule() currentPlayback: %s", currentPlayback);
        mItemForPlay = currentPlayback;
        setCurrentSchedule(visibleTime, justCalledSetup);
    }

    /**
     * Nothing happens without a view or an item. visibleTime true always moves the selection;
     * false moves it only when the user has not scrolled the grid.
     */
    private void setCurrentSchedule(boolean visibleTime, boolean justCalledSetup) {

        ItvLog.d(TAG, "setCurrentSchedule() force: %s, preserveSelectedTime: %s", visibleTime, justCalledSetup);
        if (epgView != null && mItemForPlay != null) {

            if (visibleTime) {
                epgView.selectCurrentSchedule(mItemForPlay, justCalledSetup);
            } else {
                epgView.selectCurrentScheduleIfNotScrolled(mItemForPlay, justCalledSetup);
            }
        }
    }

    /**
     * The guidance overlay is removed before playback starts.
     */
    @Override
    public void onPlayModeSelected(final PlayMode mode) {

        GuidanceContainerFragment.removeInstance(getActivity());
        playChannel(mode);
    }

    /**
     * Always starts from position 0 with the TUNE_IN origin, for whatever mItemForPlay holds.
     */
    private void playChannel(final PlayMode mode) {

        SingleActivity.startPlayback(getActivity(), mItemForPlay, 0, mode, PlaybackOrigin.TUNE_IN);
    }

    public boolean isUserNavigatedInEPGAfterResume() {
        return epgView != null && epgView.isUserNavigatedInEPGAfterResume();
    }

    /**
     * Keeps the promise in the holder and returns it with its own type, so a subscribe call can be
     * chained on the result.
     */
    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }


    /**
     * Toggles the recording of a programme. When there is no task or the task is disabled,
     * recording starts; otherwise the task with the chunk's id is stopped. The loading overlay
     * shown first is hidden on every outcome, or by its timeout.
     */
    @Override
    public void onRecord(TvProgram schedule) {

        if (!isRecordableAsset(schedule)) {
            return;
        }
        showLoadingFragment();
        Promise<RecordingsDataManager_v3.RecordChunk> chunkPromise = schedule.getFutureTaskPromise();
        hope(chunkPromise).subscribe(new Promise.UICallback<RecordingsDataManager_v3.RecordChunk>(this) {

            @Override
            protected void onArrival(RecordingsDataManager_v3.RecordChunk chunk) {
                ItvLog.d(TAG, "schedule.getFutureTaskPromise().onArrival()");
                if (chunk == null || chunk.status == ScheduleStatus.TASK_DISABLED) {
                    startRecording(schedule, chunk);
                } else {
                    stopRecording(schedule, chunk.id);
                }
            }

            @Override
            protected void onError(Exception error) {
                hideLoadingFragment();
                toast(R.string.rec_msg_er_generic, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Uses a strict comparison, so a programme starting exactly now counts as started, not
     * scheduled.
     */
    private boolean isFuture(TvProgram schedule) {
        long st = schedule.getStartDateTime();
        return System.currentTimeMillis() < st;
    }

    /**
     * Smart highlight objects are never recordable, and a recordings manager is required before
     * the manager's own rule is applied.
     */
    private boolean isRecordableAsset(final TvProgram asset) {
       return !(asset instanceof ItvSmartHighlightObject) && recordingsDataManager != null && RecordingsDataManager_v3.isRecordable(asset);
    }


    /**
     * On success, the toast says scheduled or started depending on isFuture, and the grid reloads.
     * A quota error opens the quota screen with default record parameters; its continue answer
     * reloads the grid.
     */
    private void startRecording(TvProgram schedule, RecordingsDataManager_v3.RecordChunk chunk) {

        Promise<String> recordPromise = recordingsDataManager.promiseRecord(schedule, chunk);
        recordPromise.subscribe(new Promise.UICallback<String>(this) {

            @Override
            protected void onArrival(String uuid) {

                int message = (isFuture(schedule)) ? R.string.rec_msg_nt_single_scheduled_hint : R.string.rec_msg_nt_single_started_hint;
                toast(message, Toast.LENGTH_SHORT);

                ItvLog.d(TAG, "startRecording()." + recordPromise.getTag() + ".onArrival()");
                epgView.requestEpgData();
                hideLoadingFragment();
            }

            @Override
            protected void onError(Exception error) {
                hideLoadingFragment();
                ItvLog.d(TAG, "startRecording()." + recordPromise.getTag() + ".onError()");
                if (error instanceof InsufficientQuotaException) {
                    RecordingsDataManager_v3.RecordParameters recordParameters = new RecordingsDataManager_v3.RecordParameters();
                    InsufficientQuotaFragment.showQuotaFragment((SingleActivity) getActivity(), mQuotaResponseListener, schedule, recordParameters);
                } else {
                    toast(R.string.rec_msg_er_generic, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * On success, the toast says cancelled for a future programme and stopped for one already
     * running, and the grid reloads. When no recordings manager exists, nothing is called.
     */
    private void stopRecording(final TvProgram schedule, String recordID) {

        if (recordingsDataManager != null) {

            Promise<String> stopRecordPromise = recordingsDataManager.promiseStopRecording(recordID);
            stopRecordPromise = hope(stopRecordPromise);
            stopRecordPromise.subscribe(new Promise.UICallback<String>(this) {

                @Override
                protected void onArrival(String jobId) {
                    ItvLog.d(TAG, "stopRecording().promiseStopRecording().onArrival()");

                    int message = (isFuture(schedule)) ? R.string.rec_msg_nt_single_cancelled_hint : R.string.rec_msg_nt_single_stopped_hint;

                    toast(message, Toast.LENGTH_SHORT);
                    epgView.requestEpgData();
                    hideLoadingFragment();
                }

                @Override
                protected void onError(Exception error) {
                    ItvLog.d(TAG, "stopRecording().promiseStopRecording().onError()");
                    hideLoadingFragment();
                    toast(R.string.rec_msg_er_generic, Toast.LENGTH_LONG);
                }
            });
        }
    }

    private void toast(int i, int duration) {

        TvUtils.showToast(getActivity(), i, duration);
    }


    /**
     * Both pending runnables are cancelled first, so a delayed show from a list switch cannot
     * appear after the data has arrived. The fragment is removed, and the back stack entry added
     * by showLoadingFragment is popped.
     */
    private void hideLoadingFragment() {

        Promise.HANDLER.removeCallbacks(mHideLoadingRunnable);
        Promise.HANDLER.removeCallbacks(mShowLoadingRunnable);

        FragmentManager manager = getChildFragmentManager();
        Fragment loadingFragment = manager.findFragmentByTag("LoadingFragment");
        if (loadingFragment != null) {
            manager.beginTransaction().remove(loadingFragment).commit();
            manager.popBackStack();
        }
    }

    /**
     * The overlay is added only if absent, so repeated calls do not stack overlays, but each call
     * posts another timeout hide.
     */
    private void showLoadingFragment() {

        FragmentManager manager = getChildFragmentManager();
        Fragment loadingFragment = manager.findFragmentByTag("LoadingFragment");
        if (loadingFragment == null) {
            manager.beginTransaction()
                    .replace(R.id.fl_epg_item, LoadingFragment.newInstance(false), "LoadingFragment")
                    .addToBackStack("LoadingFragment")
                    .commit();
        }

        Promise.HANDLER.postDelayed(mHideLoadingRunnable, LoadingFragment.LOADING_TIMEOUT);
    }

    @Override
    public void onMoveToDetailsInfoPage(TvProgram asset) {

        SingleActivity.presentDetails(getActivity(), asset, 0, true);
    }

    @Override
    public void onMoveToApplication(String app) {
        if (getActivity() != null) {
            TvUtils.startApplication(getActivity(), app);
        }
    }

    /**
     * After a successful parental unlock, the given application is opened; an unlock error is
     * ignored.
     */
    @Override
    public void onMoveToParentalControl(TvProgram asset, String redirectApp) {
        SingleActivity activity = (SingleActivity)getActivity();
        if (activity != null) {
            activity.unlockParental(asset).subscribe(new Promise.UICallback<CommonInfo>(this) {
                @Override
                protected void onArrival(CommonInfo item) {
                    onMoveToApplication(redirectApp);
                }

                @Override
                protected void onError(Exception error) {

                }
            });
        }
    }

    /**
     * Schedules the overlay 750 ms ahead; the next selfRefresh(manager) cancels it through
     * hideLoadingFragment if data is applied sooner. The grid's channel selection is reset and the
     * choice is saved in the activity.
     */
    private void selectChannelListObject(ChannelListObject item) {

        // We want to show loading while user waits for the EPG to come along
        Promise.HANDLER.postDelayed(mShowLoadingRunnable, 750);

        epgView.resetSelectedChannel();

        ((SingleActivity) getActivity()).setChannelListObject(item);
    }

    /**
     * Fades both row edges whenever the first or the last list is not laid out or runs past an
     * edge. For example, with 5 lists and a 1280 px grid, a last item whose right edge is 1300
     * turns the fade on. On its first run it also reveals the row and the grid.
     */
    void checkChannelListFade() {

        if (epgView == null) {
            return;
        }

        boolean needFade = false;
        int channelListCount = channelLists != null ? channelLists.size() : 0;

        // With no lists there is nothing to scroll, so fading stays off.
        if (channelListCount != 0) {

            boolean edgeAtLeft = false;
            boolean edgeAtRight = false;

            HorizontalGridView channelListGridView = getChannelListGridView();


            // Right edge test - fade if the last item isn't laid out or goes past the right edge
            RecyclerView.ViewHolder viewHolder = channelListGridView.findViewHolderForLayoutPosition(channelListCount - 1);
            View edgeItemView = viewHolder != null ? viewHolder.itemView : null;

            if (edgeItemView == null || edgeItemView.getRight() > channelListGridView.getWidth()) {
                edgeAtRight = true;
            }

            // Left test - fade if the first item isn't laid out or goes past the left edge
            viewHolder = channelListGridView.findViewHolderForLayoutPosition(0);
            edgeItemView = viewHolder != null ? viewHolder.itemView : null;
            if (edgeItemView == null || edgeItemView.getLeft() < 0) {
                edgeAtLeft = true;
            }

            if (edgeAtLeft || edgeAtRight) {
                needFade = true;
            }
        }

        // epgView was non-null above, and onDestroyView clears it together with the presenter, so
        // the grid is available here.
        HorizontalGridView gridView = getChannelListGridView();
        gridView.setFadingLeftEdge(needFade);
        gridView.setFadingRightEdge(needFade);

        // Runs only while the grid is still hidden, so this happens once per view. If focus sat in
        // childGroup, it moves into the grid, and the row scrolls to the selected list.
        if( epgView.getVisibility() != View.VISIBLE ) {

            channelListsContainer.setVisibility(View.VISIBLE);
            epgView.setVisibility(View.VISIBLE);
            if( childGroup != null && childGroup.hasFocus() ) {
                epgView.requestFocus();
            }
            scrollToSelectedChannelObject();
        }
    }

    /**
     * Auto refresh stays on only while page index 0 is shown.
     */
    @Override
    public void onIndexViewChanged(int index) {
        if(epgView != null)
            epgView.enableAutoRefresh(index == 0);   // only EPG page refreshes.
    }
}
