/*
 * Shows a yes/no guided-step screen asking the user to confirm a channel change. newInstance
 * stores the direction and the listener on the fragment. Choosing yes passes the direction to
 * onConfirmationToChangeChannel, choosing no calls onChannelChangeCanceled, and either click then
 * pops the fragment back stack.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.List;

public class ChannelChangeConfirmationFragment extends CustomGuidedStepFragment {

    /**
     * Set only in newInstance and kept in plain fields, not in the arguments bundle.
     */
    private int direction;
    private ChangeChannelConfirmationListener listener;

    public interface ChangeChannelConfirmationListener {
        void onConfirmationToChangeChannel(int direction);
        void onChannelChangeCanceled();
    }

    public static ChannelChangeConfirmationFragment newInstance(int direction, ChangeChannelConfirmationListener listener) {
        ChannelChangeConfirmationFragment fragment = new ChannelChangeConfirmationFragment();
        fragment.direction = direction;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The title line count comes from an integer resource, so it can vary by configuration.
        int numOfTitleLines = getResources().getInteger(R.integer.change_channel_confirm_title_num_Lines);
        getGuidanceStylist().getTitleView().setLines(numOfTitleLines);

        return view;
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

        int resId = R.string.change_channel_confirmation_msg;
        String message = getString(resId);

        // Only a title is given; the description, breadcrumb and icon are null.
        return new GuidanceStylist.Guidance(message, null, null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

        // Ids -8 (yes) and -9 (no) must match the values compared in onGuidedActionClicked.
        actions.add(new CustomGuidedAction.Builder(getActivity()).id(-8).title(getContext().getString(R.string.generic_btn_yes)).build());
        actions.add(new CustomGuidedAction.Builder(getActivity()).id(-9).title(getContext().getString(R.string.generic_btn_no)).build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        if (action.getId() == -8) {
            listener.onConfirmationToChangeChannel(direction);
        } else if (action.getId() == -9) {
            this.listener.onChannelChangeCanceled();
        }
        // The back stack is popped for any clicked action, even one with another id.
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
