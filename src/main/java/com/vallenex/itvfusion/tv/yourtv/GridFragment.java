/*
 * Hosts a Leanback vertical grid inside a browse screen and shows or hides the host's title bar as
 * the grid scrolls. The presenter must be set before the view is created, because onViewCreated
 * builds the grid from it. The adapter, selected position and click listener are stored at any
 * time and applied whenever a grid view holder exists, so calls before or after view creation both
 * end up bound. Layout and scroll callbacks compare the current top of row 0 with its first
 * laid-out top to decide whether the title should be shown.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnChildLaidOutListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

public class GridFragment extends BrandedSupportFragment implements BrowseSupportFragment.MainFragmentAdapterProvider {

    private static final String TAG = "VerticalGridFragment";
    private static boolean DEBUG = false;
    private VerticalGridPresenter mGridPresenter;
    private ObjectAdapter mAdapter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private OnItemViewSelectedListener mOnItemViewSelectedListener;
    private OnItemViewClickedListener mOnItemViewClickedListener;
    /**
     * Last requested or observed selection; -1 means none, so updateAdapter leaves the grid's own
     * selection untouched.
     */
    private int mSelectedPosition = -1;
    /**
     * Top of the position-0 child the first time it is laid out, kept as the baseline for deciding
     * the title state; -1 until then.
     */
    private int initialZeroPosViewHolderTop = -1;
    /**
     * Most recent measured top of the position-0 child; stays -1 until row 0 has been found after
     * a layout or scroll.
     */
    private int lastZeroPosViewHolderTop = -1;
    /**
     * Adapter handed to the hosting BrowseSupportFragment; its entrance-transition callback is
     * forwarded to the grid presenter, and its host is used to toggle the title.
     */
    private BrowseSupportFragment.MainFragmentAdapter mMainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter<GridFragment>(this) {
        @Override
        public void setEntranceTransitionState(boolean state) {
            GridFragment.this.setEntranceTransitionState(state);
        }
    };

    /**
     * Sets the grid presenter.
     */
    public void setGridPresenter(VerticalGridPresenter gridPresenter) {
        if (gridPresenter == null) {
            throw new IllegalArgumentException("Grid presenter may not be null");
        }
        mGridPresenter = gridPresenter;
        // The internal listener is always installed so selection is tracked even when no outside
        // listener has been set.
        mGridPresenter.setOnItemViewSelectedListener(mViewSelectedListener);
        if (mOnItemViewClickedListener != null) {
            mGridPresenter.setOnItemViewClickedListener(mOnItemViewClickedListener);
        }
    }

    /**
     * Gets the grid presenter.
     */
    public VerticalGridPresenter getGridPresenter() {
        return mGridPresenter;
    }

    /**
     * Sets the object adapter for the fragment.
     */
    public void setAdapter(ObjectAdapter adapter) {
        // If the view is not created yet, updateAdapter does nothing and onViewCreated binds this
        // adapter later.
        mAdapter = adapter;
        updateAdapter();
    }

    /**
     * Get the object adapter for the fragment.
     */
    public ObjectAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Sets an item selection listener.
     */
    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        // Only stored; the internal listener installed on the presenter calls it, so it can be set
        // before or after setGridPresenter.
        mOnItemViewSelectedListener = listener;
    }

    private final OnItemViewSelectedListener mViewSelectedListener =
            new OnItemViewSelectedListener() {
                @Override
                public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                           RowPresenter.ViewHolder rowViewHolder, Row row) {
                    // Selections with no item are dropped entirely; neither the position nor the
                    // outside listener is updated.
                    if (item == null) {
                        return;
                    }
                    int position = mGridViewHolder.getGridView().getSelectedPosition();
                    if (DEBUG) Log.v(TAG, "grid selected position " + position);
                    gridOnItemSelected(position);
                    if (mOnItemViewSelectedListener != null) {
                        mOnItemViewSelectedListener.onItemSelected(itemViewHolder, item,
                                rowViewHolder, row);
                    }
                }
            };

    private void gridOnItemSelected(int position) {
        if (position != mSelectedPosition) {
            mSelectedPosition = position;
        }
    }

    private final OnChildLaidOutListener mChildLaidOutListener =
            new OnChildLaidOutListener() {
                @Override
                public void onChildLaidOut(ViewGroup parent, View view, int position, long id) {
                    // Only row 0 matters: its first top becomes the baseline, and every later
                    // layout of it re-evaluates the title.
                    if (position == 0) {
                        if (initialZeroPosViewHolderTop == -1) {
                            initialZeroPosViewHolderTop = view.getTop();
                        }
                        showOrHideTitle();
                    }
                }
            };

    private void showOrHideTitle() {

        // Returns null once row 0 has been scrolled out and recycled, in which case the last
        // recorded top is kept and the title stays hidden.
        RecyclerView.ViewHolder viewHolder = mGridViewHolder.getGridView().findViewHolderForAdapterPosition(0);
        if (viewHolder != null) {
            lastZeroPosViewHolderTop = viewHolder.itemView.getTop();
        }

        showOrHideTitle(shouldPresentTitle());
    }

    protected void showOrHideTitle(boolean present) {
        // The host is null when this fragment is not attached to a browse host, and then the title
        // is left alone.
        if (mMainFragmentAdapter.getFragmentHost() != null) {
            mMainFragmentAdapter.getFragmentHost().showTitleView(present);
        }
    }

    /**
     * Sets an item clicked listener.
     */
    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        mOnItemViewClickedListener = listener;
        // Without a presenter the listener is only stored; setGridPresenter installs it later.
        if (mGridPresenter != null) {
            mGridPresenter.setOnItemViewClickedListener(mOnItemViewClickedListener);
        }
    }

    public OnItemViewClickedListener getOnItemViewClickedListener() {
        return mOnItemViewClickedListener;
    }

    /**
     * Creates the grid view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.grid_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroup gridDock = (ViewGroup) view.findViewById(R.id.browse_grid_dock);
        mGridViewHolder = mGridPresenter.onCreateViewHolder(gridDock);
        // The cast requires the presenter's view to carry FrameLayout params; they are forced to
        // fill the dock in both directions.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mGridViewHolder.view.getLayoutParams();
        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        int height = FrameLayout.LayoutParams.MATCH_PARENT;
        params.width = width;
        params.height = height;
        mGridViewHolder.view.setLayoutParams(params);
        gridDock.addView(mGridViewHolder.view);
        mGridViewHolder.getGridView().setOnChildLaidOutListener(mChildLaidOutListener);

        mGridViewHolder.getGridView().addOnScrollListener(onScrollListener);

        if (getMainFragmentAdapter().getFragmentHost() != null) {
            getMainFragmentAdapter().getFragmentHost().notifyViewCreated(mMainFragmentAdapter);
        }

        // Binds any adapter and selection that were set before the view existed.
        updateAdapter();
    }

    public VerticalGridView getGridView() {
        return mGridViewHolder != null ? mGridViewHolder.getGridView() : null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding and clearing the holder makes getGridView return null and makes updateAdapter
        // and setSelectedPosition skip the grid until a new view is created.
        if (mGridViewHolder != null && mGridPresenter != null) {
            mGridPresenter.onUnbindViewHolder(mGridViewHolder);
        }
        mGridViewHolder = null;
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mMainFragmentAdapter;
    }

    /**
     * Sets the selected item position.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        // Without a bound adapter only the stored position changes, and updateAdapter applies it
        // without animation once binding happens.
        if (mGridViewHolder != null && mGridViewHolder.getGridView().getAdapter() != null) {
            mGridViewHolder.getGridView().setSelectedPositionSmooth(position);
        }
    }

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        // True after the first downward scroll step of a gesture, so the title is re-evaluated
        // once per gesture instead of on every step; reset when the scroll goes idle.
        private boolean processGoingDown;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                showOrHideTitle();
                processGoingDown = false;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            if (dy > 0) {
                if (!processGoingDown) {
                    processGoingDown = true;
                    showOrHideTitle();
                }
            }
        }
    };

    private void updateAdapter() {
        if (mGridViewHolder != null) {
            mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
            if (mSelectedPosition != -1) {
                mGridViewHolder.getGridView().setSelectedPosition(mSelectedPosition);
            }
        }
    }

    void setEntranceTransitionState(boolean state) {
        mGridPresenter.setEntranceTransitionState(mGridViewHolder, state);
    }

    public VerticalGridPresenter.ViewHolder getGridViewHolder() {
        return mGridViewHolder;
    }

    /**
     * Title is shown until row 0 has been measured, and afterwards only while its top equals the
     * baseline; e.g. baseline 48 and current top -200 after scrolling down gives false.
     */
    public Boolean shouldPresentTitle() {
        return lastZeroPosViewHolderTop == -1 || lastZeroPosViewHolderTop == initialZeroPosViewHolderTop;
    }
}
