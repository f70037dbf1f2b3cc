package com.vallenex.itvfusion.tv.yourtv.smarthighlight;

import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.preference.PreferenceManager;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.List;

/**
 * Tells the user, once, that smart highlights are on for the account. While it shows, a login waits
 * (isShUserOptInProgress); once it is answered it is not shown again, and the login it held up runs again.
 */
public class SmartHighlightsEndUserOptPrompt extends CustomGuidedStepFragment {
    private static final long ACTION_OK = 1L;

    private UserAccountObject currentUser;
    private ItvSession.LoginData loginData;
    private SingleActivity activity;
    private ManagerHolder managers;
    private boolean inProgress = true;

    /** The account the prompt is for, and the login it held up (null when none waits). */
    public void SetCurrentUser(UserAccountObject currentUser, ItvSession.LoginData loginData) {
        this.currentUser = currentUser;
        this.loginData = loginData;
    }

    public void SetContext(SingleActivity activity, ManagerHolder managers) {
        this.activity = activity;
        this.managers = managers;
    }

    public boolean isShUserOptInProgress() {
        return inProgress;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String name = currentUser != null ? currentUser.getName() : "";
        return new GuidanceStylist.Guidance(getString(R.string.smart_highlight_prompt_title),
                getString(R.string.smart_highlight_prompt_description), name, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(requireContext()).id(ACTION_OK).title(R.string.generic_btn_ok).build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        inProgress = false;
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putBoolean("pref_smart_highlight_prompt_showed", true).apply();
        if (managers != null && managers.itvSession.getSmartHighlightEnabledTimestamp() == -1) {
            managers.itvSession.setSmartHighlightEnabledTimestamp(System.currentTimeMillis());
        }
        getParentFragmentManager().popBackStack();
        if (activity != null && loginData != null) {
            activity.login(loginData);
        }
    }
}
