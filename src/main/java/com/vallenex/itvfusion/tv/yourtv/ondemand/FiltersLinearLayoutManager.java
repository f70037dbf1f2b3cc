package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical list of the filter panel: focus moving up or down past its first or last filter stays on that
 * filter, so the panel keeps the focus until Back closes it.
 */
public class FiltersLinearLayoutManager extends LinearLayoutManager {
    public FiltersLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        View item = findContainingItemView(focused);
        if (item != null && (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN)) {
            int position = getPosition(item);
            int last = getItemCount() - 1;
            if ((direction == View.FOCUS_UP && position == firstFocusable()) || (direction == View.FOCUS_DOWN && position == last)) {
                return focused;
            }
        }
        return super.onInterceptFocusSearch(focused, direction);
    }

    /**
     * The first position whose view takes focus (a group's title does not), or the first position that is not laid
     * out, which no focused view holds.
     */
    private int firstFocusable() {
        for (int i = 0; i < getItemCount(); i++) {
            View child = findViewByPosition(i);
            if (child == null || child.isFocusable()) {
                return i;
            }
        }
        return 0;
    }
}
