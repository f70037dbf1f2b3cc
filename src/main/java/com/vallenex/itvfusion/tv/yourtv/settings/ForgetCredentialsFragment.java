/*
 * Asks yes, no or cancel during logout, and closes the guided steps on any answer before acting on
 * it. Yes and no both log out through SingleActivity and clear the login preferences. Only yes
 * also clears the saved credentials. Cancel just closes the screen.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.List;

/**
 * Logging out of a server that is not M11: whether the saved login (server, account, password)
 * is forgotten as well.
 */
public class ForgetCredentialsFragment extends CustomGuidedStepFragment {

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.account_lbl_logout_title),
                getString(R.string.shell_forget_credentials), null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity()).id(GuidedAction.ACTION_ID_YES).title(R.string.generic_btn_yes).build());
        actions.add(new GuidedAction.Builder(getActivity()).id(GuidedAction.ACTION_ID_NO).title(R.string.generic_btn_no).build());
        actions.add(new GuidedAction.Builder(getActivity()).id(GuidedAction.ACTION_ID_CANCEL).title(R.string.generic_btn_cancel).build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The activity is taken before the guided steps finish. After that this fragment may be
        // detached, and requireActivity would throw.
        SingleActivity activity = (SingleActivity) requireActivity();
        finishGuidedStepSupportFragments();
        // Leanback's own yes, no and cancel ids tell the three answers apart, so the fragment
        // needs no ids of its own.
        if (action.getId() != GuidedAction.ACTION_ID_CANCEL) {
            boolean forget = action.getId() == GuidedAction.ACTION_ID_YES;
            activity.logout(/*clearLoginPrefs*/true, /*clearCredentials*/forget);
        }
    }
}
