package com.vallenex.itvfusion.tv.yourtv.home;

/**
 * A home page that reacts when the navigation headers open or close over it.
 */
public interface HeaderFragmentListener {
    void onHeaderFragmentTransitionStart(boolean withHeaders);
}
