/*
 * Builds one focusable, padded TextView per season for a Leanback list and shows each item's
 * title. The view is marked activated when the item equals the season last passed to
 * setSelectedSeason. Changing the selection affects only later binds, so views already on screen
 * keep their old state until the list rebinds them.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.itvfusion.tv.yourtv.R;

/** A season in the side list of the series screens: its title, highlighted while it is the selected season. */
public class SeasonPresenter extends Presenter {
    private final Context context;
    private Seasoned selectedSeason;

    public SeasonPresenter(Context context) {
        this.context = context;
    }

    /**
     * Takes effect only on the next bind, so the list must be rebound for the highlight to move.
     */
    public void setSelectedSeason(Seasoned season) {
        this.selectedSeason = season;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.spacing5);
        view.setPadding(padding, padding, padding, padding);
        view.setFocusable(true);
        view.setTextColor(ContextCompat.getColor(context, R.color.white_text));
        view.setBackgroundResource(R.drawable.season_bg_selector);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        TextView view = (TextView) viewHolder.view;
        // Items that are not CommonInfo show their string form, so a null item reads "null".
        view.setText(item instanceof CommonInfo ? ((CommonInfo) item).getTitle() : String.valueOf(item));
        // Matches by the item's equals; when no season is selected, no view is activated.
        view.setActivated(item != null && item.equals(selectedSeason));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
