/*
 * Single-field settings step that edits the stored target latency as a number. The field starts
 * with the stored preference value, which is 3 when none is set. A confirmed edit is parsed, saved
 * under "pref_target_latency" and reported to the player adapter of the hosting activity.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.List;

public class TargetLatencyFragment  extends CustomGuidedStepFragment {
    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);

        final FragmentActivity context = getActivity();
        // The number-only field shows the current stored value as text and offers Done on the
        // keyboard.
        actions.add(new CustomGuidedAction.Builder(context)
                .title(String.valueOf(getValue()))
                .editable(true)
                .setImeOption(EditorInfo.IME_ACTION_DONE)
                .editInputType(InputType.TYPE_CLASS_NUMBER)
                .focusable(true).build());
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        // Any text reaches setValue, but only text that parses as an int is stored; the same fixed
        // id is returned either way.
        setValue(action.getTitle().toString().trim());
        return 6L;
    }

    private int getValue() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("pref_target_latency", 3);
    }

    private void setValue(String valueStr) {
        int value;
        try {
            value = Integer.parseInt(valueStr);
        } catch (NumberFormatException e) {
            // empty or out-of-range input keeps the stored value
            return;
        }

        // The value is stored before the player adapter is notified. apply() updates the in-memory
        // preferences at once and writes to disk in the background.
        PreferenceManager
                .getDefaultSharedPreferences(getActivity()).edit()
                .putInt("pref_target_latency", value)
                .apply();

        // The cast expects SingleActivity as host. A null activity only skips the player update;
        // the value has already been stored.
        SingleActivity activity = (SingleActivity) getActivity();
        if (null != activity) {
            activity.getPlaybackFragment().getPlayerAdapter().updateTargetLatency();
        }
    }
}
