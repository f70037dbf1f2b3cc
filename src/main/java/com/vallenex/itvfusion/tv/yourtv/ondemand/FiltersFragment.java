/*
 * Shows VOD filter groups as a list, with a title, a loading spinner and a hint about applying
 * filters. The fragment must be built with newInstance, which supplies the paging promise and the
 * adapter; onCreateView and onStart use both. Filter results arrive while the fragment is started,
 * through a recurring subscription that the adapter's callback handles. A local broadcast tells
 * the adapter that parental lock settings changed.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

import java.util.List;

public class FiltersFragment extends BrandedSupportFragment {

    public static final String TAG = "FiltersFragment";

    private RecyclerView filtersRecyclerView;
    private BadgeTitleView mTitleView;
    private ProgressBar loadingProgress;
    private VodFilterGroupsAdapter mAdapter;
    private PagerPromise<VodFilterResult> mPagerPromise;
    private AppCompatTextView mInfoMessageView;
    private BroadcastReceiver parentalChangeReceiver;

    /**
     * Fills the fields directly, without arguments, so the fragment depends on being created
     * through this method.
     */
    public static FiltersFragment newInstance(Context context, PagerPromise<VodFilterResult> pagingPromise, List<VodFilterItem> filterItemList) {
        FiltersFragment fragment = new FiltersFragment();
        fragment.mPagerPromise = pagingPromise;
        fragment.mAdapter = new VodFilterGroupsAdapter(context, pagingPromise, filterItemList);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the parental-change action is acted on. The adapter refreshes its groups when it
        // arrives.
        parentalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    mAdapter.notifyOnParentalLockChanged();
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause and not exported, so the broadcast is
        // received only while the fragment is visible.
        ContextCompat.registerReceiver(getActivity(), parentalChangeReceiver, new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(parentalChangeReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_filters, container, false);
        installTitleView(inflater, root, savedInstanceState);
        // The title view is given a transparent background so it sits over the fragment layout.
        getTitleView().setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mTitleView = (BadgeTitleView) getTitleView();
        mTitleView.showTitle(true);
        setTitle(getString(R.string.vod_lbl_filters_title));

        filtersRecyclerView = root.findViewById(R.id.filters_recyclerView);
        filtersRecyclerView.setAdapter(mAdapter);
        filtersRecyclerView.setLayoutManager(new FiltersLinearLayoutManager(getActivity()));
        loadingProgress = root.findViewById(R.id.progress_loading_filters);
        // The adapter receives the spinner, so it can hide the spinner itself when results are
        // handled.
        mAdapter.setProgressView(loadingProgress);
        mInfoMessageView = root.findViewById(R.id.filters_info_message);
        mInfoMessageView.setText(Html.fromHtml(getString(R.string.press_back_to_apply_filters)));

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen.filters_top_margin);
        // Replaces the list's layout params, keeping the full width and wrapping the height, and
        // pushes the list down by the filters top margin.
        filtersRecyclerView.setLayoutParams(lp);
    }

    /**
     * Focus entering the grid's frame (e.g. back from a filter's view that a refresh replaced) goes to the list.
     */
    public boolean tryFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return filtersRecyclerView.requestFocus(direction, previouslyFocusedRect);
    }

    private int getColor(int colorResourceId) {
        return ResourcesCompat.getColor(getResources(), colorResourceId, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner is shown before subscribing, so a result that arrives immediately can hide
        // it.
        loadingProgress.setVisibility(View.VISIBLE);
        // The callback is wrapped with Promise.Fragile.from(this), which ties it to this fragment.
        // onStop then unsubscribes by passing the fragment itself.
        mPagerPromise.subscribeRecurring(mAdapter.getCallback(Promise.Fragile.from(this)));

    }

    @Override
    public void onStop() {
        mPagerPromise.unsubscribe(this);
        super.onStop();
    }

}
