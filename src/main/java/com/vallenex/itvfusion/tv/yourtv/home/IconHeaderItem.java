/*
 * Leanback header item that can supply a drawable for its row header, built either from a NavItem
 * or from a drawable resource id. IconHeaderItemPresenter calls getDrawable with the header view's
 * context when it binds the row. The isActive flag is only stored here for callers to read back.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.leanback.widget.HeaderItem;

import com.vallenex.android.backoffice.configurables.NavItem;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.R;

public class IconHeaderItem extends HeaderItem {

    private static final String TAG = IconHeaderItem.class.getSimpleName();
    /**
     * Starts as ICON_NONE, so items made with the name-only constructors yield no icon unless
     * setIconResId is called later.
     */
    private int mIconResId = ICON_NONE;
    private NavItem mNavItem;

    private boolean isActive;

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * Constant for representing no icon for the HeaderItem.
     */
    public static final int ICON_NONE = -1;

    public IconHeaderItem(long id, String name) {
        super(id, name);
    }

    public IconHeaderItem(String name) {
        super(name);
    }

    public IconHeaderItem(long id, String name, int iconResId) {
        this(id, name, iconResId, null);
    }

    public IconHeaderItem(long id, String name, NavItem navItem) {
        this(id, name, ICON_NONE, navItem);
    }

    /**
     * Every public constructor that takes an icon or NavItem ends here, so at most one of the two
     * sources is normally set.
     */
    private IconHeaderItem(long id, String name, int iconResId, NavItem navItem) {
        super(id, name);
        mIconResId = iconResId;
        mNavItem = navItem;
    }

    private int getIconResId() {
        return mIconResId;
    }

    public void setIconResId(int mIconResId) {
        this.mIconResId = mIconResId;
    }

    /**
     * A NavItem takes precedence: it produces a TextDrawable from the item's svgId with normal,
     * selected and activated text colours. Otherwise a real resource id is loaded from the
     * context. With neither source this returns null, and the presenter then clears the header's
     * compound drawable.
     */
    public Drawable getDrawable(Context context) {
        Drawable drawable = null;

        if (mNavItem != null) {
            final TextDrawable textDrawable = new TextDrawable(context,
                    String.valueOf(mNavItem.svgId),
                    R.color.header_item_text_color,
                    R.color.header_item_text_color_selected,
                    R.color.header_item_text_color_activated);

            drawable = textDrawable;

        } else if (getIconResId() != ICON_NONE) {
            return context.getDrawable(getIconResId());
        }

        return drawable;
    }

    public NavItem getNavItem() {
        return mNavItem;
    }
}
