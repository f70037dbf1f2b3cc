/*
 * Presents a QuotaRow as a row as wide as the display, each holding a QuotaView. It keeps the last
 * view holder it created and the last quota pair it bound. A caller can then ask isUpdateRequired
 * and push a new pair through update without rebinding the row.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.app.Activity;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.DotedDividerDrawable;

import java.util.Objects;

public class QuotaRowPresenter extends RowPresenter {

    private final LayoutInflater inflater;
    /**
     * Read once from the default display; every row view is forced to this width.
     */
    private final int displayWidth;

    /**
     * Only the most recently created holder; with several rows, update reaches just that one.
     */
    private QuotaViewHolder viewHolder;

    private Pair<Long, Long> lastPair = null;

    public QuotaRowPresenter(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        displayWidth = size.x;
        inflater = activity.getLayoutInflater();
        setSelectEffectEnabled(false);
    }

    @Override
    protected ViewHolder createRowViewHolder(ViewGroup parent) {
        final View view = inflater.inflate(R.layout.row_quota_view, parent, false);
        view.getLayoutParams().width = displayWidth;
        viewHolder = new QuotaViewHolder(view);
        return viewHolder;
    }

    @Override
    protected void onBindRowViewHolder(ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);
        final QuotaRow row = (QuotaRow)item;
        final QuotaViewHolder qvh = (QuotaViewHolder) holder;
        lastPair = row.getQuotaPair();
        qvh.quotaView.onBind(lastPair, row.getQuotaParent(), row.isAllowFocus());
    }

    @Override
    protected void onUnbindRowViewHolder(ViewHolder holder) {
        // Also unsubscribes the QuotaView from its paging promise, so a recycled view stops
        // receiving quota updates.
        super.onUnbindRowViewHolder(holder);
        ((QuotaViewHolder)holder).quotaView.onUnbindRowViewHolder(holder);
    }

    public void update(Pair<Long, Long> quotaPair, QuotaRow quotaRow) {
        // Does nothing until a row view holder has been created.
        if (viewHolder != null && viewHolder.quotaView != null) {
            lastPair = quotaPair;
            viewHolder.quotaView.onBind(lastPair, quotaRow.getQuotaParent(), quotaRow.isAllowFocus());
        }
    }

    /**
     * True when either pair is null or either value differs, e.g. last (600, 120) against new
     * (600, 180) gives true, and equal values give false.
     */
    public boolean isUpdateRequired(Pair<Long, Long> quotaPair) {
        return lastPair == null
                || quotaPair == null
                || !Objects.equals(lastPair.first, quotaPair.first)
                || !Objects.equals(lastPair.second, quotaPair.second);
    }

    @Override
    protected boolean isClippingChildren() {
        return true;
    }

    private static class QuotaViewHolder extends RowPresenter.ViewHolder {

        private final QuotaView quotaView;

        QuotaViewHolder(View view) {
            super(view);
            quotaView = new QuotaView(view);
            view.findViewById(R.id.quota_divider)
                    .setBackground(new DotedDividerDrawable(view.getContext()));
        }

    }
}
