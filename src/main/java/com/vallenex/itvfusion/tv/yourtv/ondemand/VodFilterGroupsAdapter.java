package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter panel's list: each group of filters (as the filtered catalogue gives them) under its title, each
 * filter checked while it is applied. Clicking a filter applies it or takes it off (the applied list is the
 * grid's own) and asks the pager for the titles of the new selection. The list takes the focus once its filters
 * show (the panel opens over the grid, which keeps the focus from then on out of it: FiltersFragment.tryFocusInDescendants).
 */
public class VodFilterGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_FILTER = 1;

    private final LayoutInflater inflater;
    private final PagerPromise<VodFilterResult> pagerPromise;
    private final List<VodFilterItem> appliedFilters;
    /** Group titles (String) and their filters (VodFilterItem), in the order they show. */
    private final List<Object> rows = new ArrayList<>();
    private View progressView;
    private RecyclerView list;

    public VodFilterGroupsAdapter(Context context, PagerPromise<VodFilterResult> pagerPromise, List<VodFilterItem> appliedFilters) {
        this.inflater = LayoutInflater.from(context);
        this.pagerPromise = pagerPromise;
        this.appliedFilters = appliedFilters;
    }

    /** Shown until the filter groups come. */
    public void setProgressView(View progressView) {
        this.progressView = progressView;
    }

    /** Takes each result of the pager: its filter groups (the first page's) become the list. */
    public Promise.Callback<VodFilterResult> getCallback(Promise.Fragile fragile) {
        return new Promise.UICallback<VodFilterResult>(fragile) {
            @Override
            protected void onArrival(VodFilterResult result) {
                List<Object> groups = new ArrayList<>();
                for (VodFilterResult.Group group : result.getFilterGroups()) {
                    groups.add(group.getName());
                    groups.addAll(group.getItems());
                }
                hideProgress();
                // The same groups (a filter's click shows on its own view) keep their views and the focus.
                if (!groups.isEmpty() && !groups.equals(rows)) {
                    rows.clear();
                    rows.addAll(groups);
                    notifyDataSetChanged();
                }
                if (list != null && !list.hasFocus()) {
                    list.post(list::requestFocus);
                }
            }

            @Override
            protected void onError(Exception cause) {
                hideProgress();
            }
        };
    }

    /** The parental lock changed: the titles (and so the groups) are asked again. */
    public void notifyOnParentalLockChanged() {
        pagerPromise.checkRefresh();
    }

    private void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        list = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        list = null;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof VodFilterItem ? TYPE_FILTER : TYPE_GROUP;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_FILTER ? R.layout.vod_filter_item : R.layout.vod_filter_group_title;
        return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (!(row instanceof VodFilterItem)) {
            ((TextView) holder.itemView).setText((String) row);
            return;
        }
        VodFilterItem item = (VodFilterItem) row;
        CheckedTextView view = (CheckedTextView) holder.itemView;
        view.setText(item.getName());
        view.setChecked(appliedFilters.contains(item));
        view.setOnClickListener(v -> {
            if (!appliedFilters.remove(item)) {
                appliedFilters.add(0, item);
            }
            view.setChecked(appliedFilters.contains(item));
            pagerPromise.checkRefresh();
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
