/*
 * Binds leanback row headers as TextViews with an optional start icon, sized to fixed dimensions
 * and not scaled up on selection. Icons come from IconHeaderItem. The row type then decides
 * behaviour: a ParentalRow gets its click listener plus a lock or unlock icon and label taken from
 * the session's parental manager, and a ClickableRow is shown enabled or greyed out depending on
 * whether it has a listener. Every icon passes through setDrawable, which applies the bounds and
 * the shared padding.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.itvfusion.tv.yourtv.ClickableRow;
import com.vallenex.itvfusion.tv.yourtv.GoFullscreenRow;
import com.vallenex.itvfusion.tv.yourtv.ParentalRow;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * Custom header item presenter which prevents the header views from
 * growing when selected.
 */
public class IconHeaderItemPresenter extends RowHeaderPresenter {
    private static final String TAG = IconHeaderItemPresenter.class.getSimpleName();

    private final int iconWidth;
    private final int iconHeight;
    private final int iconWideHeight;
    private final int compoundDrawablePadding;

    /**
     * Dimensions are read once in pixels, so every header bound by this presenter uses the same
     * icon size. The false argument keeps the header from animating its size on selection.
     */
    public IconHeaderItemPresenter(Context context) {
        super(R.layout.lb_header, false);

        iconWidth = context.getResources().getDimensionPixelSize(R.dimen.header_item_icon_width);
        iconHeight = context.getResources().getDimensionPixelSize(R.dimen.header_item_icon_height);
        iconWideHeight = context.getResources().getDimensionPixelSize(R.dimen.header_item_wide_icon_height);
        compoundDrawablePadding = context.getResources().getDimensionPixelSize(R.dimen.header_item_compound_drawable_padding);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        super.onBindViewHolder(holder, item);

        final Row row = (Row) item;
        TextView textView = (TextView) holder.view;

        // d is kept outside the if so the clickable-row branch below can tint and re-apply the
        // same drawable. It stays null for headers that are not IconHeaderItem.
        Drawable d = null;
        if (row.getHeaderItem() instanceof IconHeaderItem) {
            final IconHeaderItem iconHeaderItem = (IconHeaderItem) row.getHeaderItem();
            d = iconHeaderItem.getDrawable(textView.getContext());
            setDrawable(textView, d, iconWidth, iconHeight);
        }

        // ParentalRow is checked first, so a row matching both types gets parental handling and
        // never the enabled or disabled styling.
        if (row instanceof ParentalRow) {
            View.OnClickListener onClickListener = ((ParentalRow) row).getOnClickListener();
            textView.setOnClickListener(onClickListener);
            ParentalControlManager parentsManager = ItvSession.getInstance().getParental();
            // Without a parental manager the listener is still set, but the icon and label from
            // the header item are left unchanged.
            if (parentsManager != null) {
                setParentalItem(textView, parentsManager.isLocked());
            }
        } else if (row instanceof ClickableRow) {
            final View.OnClickListener clickListener = ((ClickableRow) row).getOnClickListener();
            final boolean clickable = clickListener != null;
            final int disabledColor = ContextCompat.getColor(textView.getContext(), R.color.header_item_disabled_color);
            final ColorStateList textSelector = ContextCompat.getColorStateList(textView.getContext(), R.color.header_item_text_selector);
            // A ClickableRow with a null listener is treated as disabled. It keeps its focusable
            // look, but clicks are cleared and the text and icon are dimmed.
            if (clickable) {
                textView.setTextColor(textSelector);
                textView.setOnClickListener(clickListener);
            } else {
                textView.setTextColor(disabledColor);
                if (d != null) {
                    // mutate() keeps the multiply filter on this drawable instance rather than on
                    // every drawable sharing its constant state, so other headers using the same
                    // icon stay undimmed.
                    d.mutate().setColorFilter(disabledColor, PorterDuff.Mode.MULTIPLY);
                }
                textView.setOnClickListener(null);
            }

            // GoFullscreenRow uses a different height, so its icon is re-applied here with that
            // size, overriding the bounds set earlier in this method.
            final int height = (row instanceof GoFullscreenRow) ? iconWideHeight : iconHeight;

            setDrawable(textView, d, iconWidth, height);
        }
    }

    /**
     * Replaces the icon and title text. A locked state shows the locked icon with the unlock
     * label, and an unlocked state shows the reverse, so the label names the action a click would
     * take.
     */
    private void setParentalItem(TextView parentalView, boolean isLocked) {
        final int drawable;
        final int titleText;

        if (isLocked) {
            drawable = R.drawable.ic_locked_parental_selector;
            titleText = R.string.parental_btn_nav_item_unlock;
        } else {
            drawable = R.drawable.ic_unlocked_parental_selector;
            titleText = R.string.parental_btn_nav_item_lock;
        }
        setDrawable(parentalView, parentalView.getContext().getDrawable(drawable), iconWidth, iconHeight);
        parentalView.setTextColor(ContextCompat.getColorStateList(parentalView.getContext(), R.color.header_item_text_selector));
        parentalView.setText(titleText);
    }

    /**
     * Bounds must be set before setCompoundDrawablesRelative, because TextView draws the drawable
     * at its own bounds. A null drawable removes any start icon left from an earlier bind of this
     * recycled view.
     */
    private void setDrawable(TextView textView, Drawable drawable, int width, int height) {
        if (drawable != null) {
            drawable.setBounds(0, 0, width, height);
        }
        textView.setCompoundDrawablesRelative(drawable, null, null, null);
        textView.setCompoundDrawablePadding(compoundDrawablePadding);
    }
}
