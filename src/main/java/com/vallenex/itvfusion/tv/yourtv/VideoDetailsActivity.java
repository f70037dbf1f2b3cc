/*
 * Shows the details layout inside an activity that holds the player, switching to the TV details
 * theme when the launching intent flags a TV object. When another screen takes the player,
 * playback here is hidden.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;

public class VideoDetailsActivity extends PlayerHolderActivity {

    public static final String SHARED_ELEMENT_NAME = "hero";
    public static final String EXTRA_IS_TV_OBJECT = "EXTRA_IS_TV_OBJECT";
    private static final String TAG = "VideoDetailsActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the details layout is inflated with it.
        if (getIntent().getBooleanExtra(EXTRA_IS_TV_OBJECT, false)) {
            setTheme(R.style.TVCustomLeanbackDetails);
        }
        if (savedInstanceState != null) {
            getIntent().putExtra("NotificationId", -1);
        }
        setContentView(R.layout.fragment_details);
    }

    @Override
    protected void onTakePlayer() {
        hidePlayback();
    }
}
