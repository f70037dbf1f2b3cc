package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;

import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;

/**
 * The details screen's top row (poster, text, buttons) as leanback's full-width row draws it; onUpdateItem
 * redraws the text of a row whose item changed in place.
 */
public class DetailsOverviewRowPresenter extends FullWidthDetailsOverviewRowPresenter {
    private final Presenter detailsPresenter;
    private ViewHolder boundHolder;

    public DetailsOverviewRowPresenter(Context context, Presenter detailsPresenter, DetailsOverviewLogoPresenter logoPresenter) {
        super(detailsPresenter, logoPresenter);
        this.detailsPresenter = detailsPresenter;
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);
        boundHolder = (ViewHolder) holder;
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder holder) {
        if (holder == boundHolder) {
            boundHolder = null;
        }
        super.onUnbindRowViewHolder(holder);
    }

    /** The row's item changed: its text is bound again. */
    public void onUpdateItem(DetailsOverviewRow row) {
        if (boundHolder != null && boundHolder.getRow() == row) {
            detailsPresenter.onBindViewHolder(boundHolder.getDetailsDescriptionViewHolder(), row.getItem());
        }
    }
}
