/*
 * Shows one checkbox for each enabled player setting, checked from its stored value. A click
 * writes the new state into the default shared preferences under the setting's key. It then tells
 * the optional Callbacks listener which setting changed. Action ids are indices into SETTINGS,
 * which ties each click back to its setting.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.preference.PreferenceManager;

import com.vallenex.android.PreferenceSetting;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.List;

/**
 * The device's player settings, each a switch kept in the default preferences: the in-app
 * picture in picture, starting live TV on launch, and preferring AC3 audio.
 */
public class DeviceSettingsFragment extends CustomGuidedStepFragment {
    /**
     * SETTINGS and TITLES are parallel: entry i of one goes with entry i of the other. Both arrays
     * must keep the same length and order.
     */
    private static final PreferenceSetting[] SETTINGS = {
            PreferenceSetting.INAPP_PIP_ACTIVATE, PreferenceSetting.AUTOTUNE_TO_LIVE, PreferenceSetting.PREFER_AC3};
    private static final int[] TITLES = {
            R.string.shell_device_inapp_pip, R.string.shell_device_autotune_live, R.string.shell_device_prefer_ac3};

    private Callbacks callbacks;

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.set_lbl_device_settings), null, null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        for (int i = 0; i < SETTINGS.length; i++) {
            // A disabled setting gets no row, but the other rows keep their array indices as ids.
            // For example, with AUTOTUNE_TO_LIVE disabled, PREFER_AC3 still has id 2.
            if (SETTINGS[i].isEnabled) {
                actions.add(new GuidedAction.Builder(getActivity())
                        .id(i)
                        .title(TITLES[i])
                        .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                        .checked(SETTINGS[i].getValueAsBoolean(requireContext()))
                        .build());
            }
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        PreferenceSetting setting = SETTINGS[(int) action.getId()];
        // Leanback toggles a checkbox action before calling this method, so isChecked is the state
        // just chosen.
        boolean on = action.isChecked();
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putBoolean(setting.getKey(), on).apply();
        // The preference is saved even when no listener was set.
        if (callbacks == null) {
            return;
        }
        if (setting == PreferenceSetting.INAPP_PIP_ACTIVATE) {
            callbacks.onInappPipActivated(on);
        } else if (setting == PreferenceSetting.AUTOTUNE_TO_LIVE) {
            callbacks.onAutotuneLiveChanged(on);
        } else {
            // Any setting other than the first two ends up here, which with three entries means
            // PREFER_AC3.
            callbacks.onAC3PreferredChanged(on);
        }
    }

    public interface Callbacks {
        void onVideoSizingChanged(int videoSizingType);

        void onInappPipActivated(boolean activated);

        void onAutotuneLiveChanged(boolean optionLiveAutotuneEnabled);

        void onAC3PreferredChanged(boolean optionAC3PreferredEnabled);
    }
}
