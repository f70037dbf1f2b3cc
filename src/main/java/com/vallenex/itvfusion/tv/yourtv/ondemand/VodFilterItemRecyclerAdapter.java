/*
 * Shows a list of VOD filter items as text rows and reports taps back to a listener. The
 * constructor and setItems copy the given items into the adapter's own list. RecyclerView then
 * inflates one view per row and binds it, and each bound row calls the listener with its item when
 * clicked.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.List;

public class VodFilterItemRecyclerAdapter extends RecyclerView.Adapter<VodFilterItemRecyclerAdapter.ViewHolder> {
    /**
     * The adapter keeps its own list, so it is not changed when the caller later changes the list
     * it passed in.
     */
    private List<VodFilterItem> items = new ArrayList<>();
    private OnFilterClickListener callbacks;

    public VodFilterItemRecyclerAdapter(List<VodFilterItem> items, OnFilterClickListener callbacks) {
        setItems(items);
        this.callbacks = callbacks;
    }

    /**
     * Replaces all rows at once and redraws the whole list, even when only a few items differ.
     */
    public void setItems(List<VodFilterItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_vod_filter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position), callbacks);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView filterText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Relies on the root of grid_item_vod_filter being a TextView, because the whole row
            // view is used as the label.
            filterText = (TextView)itemView;
        }

        public void bind(VodFilterItem item, OnFilterClickListener callbacks) {
            filterText.setText(item.getName());
            // A new listener is set on every bind, so a recycled row always reports the item it
            // currently shows.
            filterText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callbacks != null) {
                        callbacks.onFilterClicked(item);
                    }
                }
            });
        }
    }
}
