/*
 * Lets a host replace the leanback browse frame's focus search result. focusSearch(View, int)
 * first gets BrowseFrameLayout's candidate; if callbacks are set, it passes the focused view,
 * direction and candidate to verifyFocusSearch and returns that result, null included.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.leanback.widget.BrowseFrameLayout;

public class BrowseFragmentCustomBrowseFrameLayout extends BrowseFrameLayout {
    private Callbacks callbacks;

    public BrowseFragmentCustomBrowseFrameLayout(Context context) {
        super(context);
    }

    public BrowseFragmentCustomBrowseFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowseFragmentCustomBrowseFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View searchFocused = super.focusSearch(focused, direction);
        if (callbacks != null) {
            searchFocused = callbacks.verifyFocusSearch(focused, direction, searchFocused);
        }
        return searchFocused;
    }

    @Override
    public View focusSearch(int direction) {
        // Searches made without a focused view don't go through the callbacks.
        return super.focusSearch(direction);
    }

    public interface Callbacks {
        /**
         * Returning searchFocused keeps the default choice, and returning another view moves focus
         * there instead.
         */
        View verifyFocusSearch(View focused, int direction, View searchFocused);
    }
}
