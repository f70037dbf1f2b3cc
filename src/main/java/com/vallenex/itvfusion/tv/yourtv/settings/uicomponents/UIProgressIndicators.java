/*
 * Builds a static showcase of progress bars. It inflates the progress indicator layout, finds four
 * bars by id, and passes each to UIUtils.setProgressIndicator with the same value of 30 and a
 * different progress drawable. It then requests focus on the root. The components grid opens it
 * inside a guided-step host.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.uicomponents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.app.BrandedSupportFragment;

import com.vallenex.android.utils.UIUtils;
import com.vallenex.itvfusion.tv.yourtv.R;

public class UIProgressIndicators extends BrandedSupportFragment {

    public static final String TAG = "UIComponentsGridFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ConstraintLayout v = (ConstraintLayout) inflater.inflate(R.layout.ui_components_progress_indicator, container, false);

        ProgressBar mainProgress = v.findViewById(R.id.mainProgress);
        ProgressBar accentProgress = v.findViewById(R.id.accentProgress);
        ProgressBar recordingsProgress = v.findViewById(R.id.recordingsProgress);
        ProgressBar liveTvProgress = v.findViewById(R.id.liveTvProgress);

        // Only the drawable differs between the four calls; the progress value is the same for all
        // of them.
        UIUtils.setProgressIndicator(mainProgress, 30, R.drawable.progress_indicator_default_progress_color);
        UIUtils.setProgressIndicator(accentProgress, 30, R.drawable.progress_indicator_accent_progress_color);
        UIUtils.setProgressIndicator(recordingsProgress, 30, R.drawable.progress_indicator_recordings_progress_color);
        UIUtils.setProgressIndicator(liveTvProgress, 30, R.drawable.progress_indicator_live_tv_progress_color);

        v.requestFocus();

        return v;
    }

}
