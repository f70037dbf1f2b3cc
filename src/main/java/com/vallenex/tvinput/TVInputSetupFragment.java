/*
 * Provides the channel setup step for the TV input, built on the companion library's
 * ChannelSetupStepFragment. It reads the input id from the launching activity's intent and names
 * ChannelSyncService as the sync job the library runs. For guidance it shows the app name, the
 * input label and the launcher icon.
 */
package com.vallenex.tvinput;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.tv.TvInputInfo;
import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;

import ar.com.sensa.player.R;

import com.google.android.media.tv.companionlibrary.setup.ChannelSetupStepFragment;
import com.vallenex.android.ManagerHolder;

import java.util.concurrent.TimeUnit;

public class TVInputSetupFragment extends ChannelSetupStepFragment<ChannelSyncService> {

    private static final String TAG = "TVInputSetupFragment";

    /**
     * One day in milliseconds, that is 86,400,000.
     */
    public static final long FULL_SYNC_FREQUENCY_MILLIS = TimeUnit.HOURS.toMillis(24);

    private String mInputId;

    private boolean mErrorFound;
    private ManagerHolder managerHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = getActivity();
        // Null if the launching intent lacks the input-id extra; getInputId returns the value
        // exactly as read.
        mInputId = activity.getIntent().getStringExtra(TvInputInfo.EXTRA_INPUT_ID);
    }

    @Override
    public Class<ChannelSyncService> getEpgSyncJobServiceClass() {
        return ChannelSyncService.class;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        final String title = getString(R.string.app_name);
        final String description = getString(R.string.tv_input_label);
        Drawable icon = getActivity().getDrawable(R.mipmap.ic_launcher);
        // The null argument leaves the guidance without a breadcrumb.
        return new GuidanceStylist.Guidance(title, description, null, icon);
    }

    public String getInputId() {
        return mInputId;
    }
}
