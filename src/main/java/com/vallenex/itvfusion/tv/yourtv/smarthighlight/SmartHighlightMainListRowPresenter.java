/*
 * A leanback list row presenter that remembers the row view holder it created most recently. On
 * every bind, it sets the header text size from a pixel dimension.
 */
package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.itvfusion.tv.yourtv.R;

public class SmartHighlightMainListRowPresenter extends ListRowPresenter {
    private RowPresenter.ViewHolder viewHolder;
    private Fragment mFragment;

    public SmartHighlightMainListRowPresenter(Fragment fragment, int zoomFactor, boolean useFocusDimmer) {
        super(zoomFactor, useFocusDimmer);
        this.mFragment = fragment;
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        viewHolder = super.createRowViewHolder(parent);
        return viewHolder;
    }

    /**
     * Only the latest holder is kept; each createRowViewHolder call replaces it.
     */
    public RowPresenter.ViewHolder getCreatedRowViewHolder() {
        return viewHolder;  // This may be null if called too soon
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);

        // The header view must contain R.id.row_header, and the fragment must be attached so
        // getResources works.
        android.widget.TextView titleView = (android.widget.TextView) holder.getHeaderViewHolder().view.findViewById(R.id.row_header);
        titleView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mFragment.getResources().getDimensionPixelSize(R.dimen.smart_highlight_row_header_font_size));
    }
}
