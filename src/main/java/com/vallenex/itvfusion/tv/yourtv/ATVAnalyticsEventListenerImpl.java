/*
 * Adapts the shared analytics event listener for the TV app. It passes the data manager to the
 * parent and makes tab enter and tab exit events do nothing.
 */
package com.vallenex.itvfusion.tv.yourtv;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;

public class ATVAnalyticsEventListenerImpl extends AnalyticsEventListenerImpl {

    public ATVAnalyticsEventListenerImpl(AnalyticsDataManager analyticsDataManager) {
        super(analyticsDataManager);
    }

    @Override
    public void onTabEnter(int tabType) {
    }

    @Override
    public void onTabExit(int tabType) {
    }
}
