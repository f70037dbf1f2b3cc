/*
 * Lists two debug actions as a guided step and opens the one picked. Target latency opens as a
 * further guided step on top. The UI components grid opens as a full fragment of SingleActivity,
 * after the guided steps close. isEnabled decides whether this screen is offered at all.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.BuildConfig;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.uicomponents.UIComponentsGridFragment;

import java.util.List;

/**
 * The testers' settings: the live target latency and the gallery of the UI components. Offered in
 * debug builds and on devices with the developer options on.
 */
public class DebugSettingsFragment extends CustomGuidedStepFragment {
    /**
     * These ids are compared in onGuidedActionClicked, so the two must stay different.
     */
    private static final long ACTION_TARGET_LATENCY = 1;
    private static final long ACTION_UI_COMPONENTS = 2;

    public static boolean isEnabled() {
        // True for debug builds. Otherwise it reads the global developer options flag, which
        // counts as off (0) when the setting is absent.
        return BuildConfig.DEBUG || Settings.Global.getInt(AndroidTvApp.getInstance().getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.debug_settings), null, null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_TARGET_LATENCY).title(R.string.shell_debug_target_latency).build());
        actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_UI_COMPONENTS).title(R.string.shell_debug_ui_components).build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_TARGET_LATENCY) {
            add(getParentFragmentManager(), new TargetLatencyFragment());
        } else if (action.getId() == ACTION_UI_COMPONENTS) {
            // The activity is taken before the guided steps finish. After that this fragment may
            // be detached, and requireActivity would then throw.
            SingleActivity activity = (SingleActivity) requireActivity();
            finishGuidedStepSupportFragments();
            activity.presentFragment(new UIComponentsGridFragment(), UIComponentsGridFragment.TAG);
        }
    }
}
