/*
 * Centers one horizontal row of account cards across the screen and reports the screen area of the
 * selected card. createRowViewHolder keeps the row holder and grid that the leanback base class
 * builds, and adjustGridLayout and getMarkedRect then work on that grid. Before a row holder
 * exists, or before the grid has an adapter, both methods do nothing. Both take their horizontal
 * geometry from getGridPadding and getItemWidth.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.graphics.Rect;
import android.view.ViewGroup;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class AccountListRowPresenter extends ListRowPresenter {

    private static final String TAG = "AccountListRowPresenter";
    private HorizontalGridView gridView;
    private ViewGroup parentView;
    private ViewHolder viewHolder;


    public AccountListRowPresenter(int focusZoomFactor, boolean useFocusDimmer) {
        //focusZoomFactor - Sets the zoom factor to use for focused items.
        //useFocusDimmer - true to use opacity dimming in the app container for unselected items, false otherwise.
        super(focusZoomFactor, useFocusDimmer);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        parentView = parent;
        viewHolder = (ViewHolder) super.createRowViewHolder(parent);
        gridView = viewHolder.getGridView();
        // getItemWidth already counts spacing on both sides of each card, so the grid itself must
        // add no gap, or the centering and position math would drift.
        gridView.setHorizontalSpacing(0);
        gridView.setItemAnimator(null);
        return viewHolder;
    }

    /**
     * Returns the holder from the latest createRowViewHolder call, or null if none has been
     * created yet.
     */
    public RowPresenter.ViewHolder getCreatedRowViewHolder() {
        return viewHolder;
    }

    public void adjustGridLayout() {
        if (gridView == null) {
            return;
        }
        // Side padding is half the screen width left over after all items. For example, a 1920 px
        // screen with 3 items of 240 px leaves 1920 - 720 = 1200, so each side gets 600.
        int offset = getGridPadding();
        gridView.setPadding(offset, 0, offset, 0);
    }

    public void getMarkedRect(Rect outRect) {
        if (gridView == null || gridView.getAdapter() == null)
            return;
        int gridPadding = getGridPadding();
        int itemWidth = getItemWidth();
        int selectedPosition = gridView.getSelectedPosition();
        Rect parentRect = new Rect();
        gridView.getGlobalVisibleRect(parentRect);
        // Skips the padding and every slot before the selected one, then one spacing into its own
        // slot. For example, padding 600, position 1, item width 240 and spacing 20 give left =
        // 860.
        outRect.left =  gridPadding + (selectedPosition * itemWidth) +
                (int)gridView.getResources().getDimension(R.dimen.account_card_spacing);
        outRect.right = outRect.left + (int)gridView.getResources().getDimension(R.dimen.account_card_width);
        outRect.top = parentRect.top;
        // The height is taken from the card width, so the marked area is a square of card width.
        // Its top comes from the grid's on-screen top.
        outRect.bottom = outRect.top + (int)gridView.getResources().getDimension(R.dimen.account_card_width);
    }

    private int getGridPadding() {
        if (gridView == null || gridView.getAdapter() == null)
            return 0;
        int occupiedWidth = gridView.getAdapter().getItemCount() * getItemWidth();
        int offset = (LayoutUtils.getScreenWidth() - occupiedWidth) / 2;
        return offset;
    }

    /**
     * One slot is the card width plus the spacing on each side. For example, 200 + 20 × 2 = 240.
     */
    private int getItemWidth() {
        return (int)gridView.getResources().getDimension(R.dimen.account_card_width) +
                (int)gridView.getResources().getDimension(R.dimen.account_card_spacing) * 2;
    }

}
