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
 * grid's own) and asks the pager for the titles of the new selection.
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
                if (!result.getFilterGroups().isEmpty()) {
                    rows.clear();
                    for (VodFilterResult.Group group : result.getFilterGroups()) {
                        rows.add(group.getName());
                        rows.addAll(group.getItems());
                    }
                }
                hideProgress();
                notifyDataSetChanged();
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
