/*
 * Hosts the series screen by setting the fragment_vod_series layout on top of
 * PlayerHolderActivity. It adds only debug logging at creation and destruction.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.os.Bundle;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.PlayerHolderActivity;
import com.vallenex.itvfusion.tv.yourtv.R;

public class VodSeriesActivity extends PlayerHolderActivity {
    private static final String TAG = "VodSeriesActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_vod_series);
        ItvLog.d(TAG, "onCreate()");
    }


    @Override
    protected void onDestroy() {
        ItvLog.d(TAG, "onDestroy()");
        super.onDestroy();
    }

}
