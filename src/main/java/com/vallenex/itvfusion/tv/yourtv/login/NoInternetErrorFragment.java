/*
 * Shows leanback's no-internet error page and retries once the device is connected. A retry comes
 * from the button, or from the host reporting the connection back while the page is resumed. The
 * case saved in the arguments decides what SingleActivity does on retry. The host must be
 * SingleActivity, which is told when the fragment attaches.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.ErrorSupportFragment;

import com.vallenex.android.ConnectionListener;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

/**
 * The no-connection page in the main view. Retry (or the connection coming back) starts the login
 * again (AUTOLOGIN) or goes back to choosing the profile (PROFILE_SELECTION).
 */
public class NoInternetErrorFragment extends ErrorSupportFragment implements ConnectionListener {
    private static final String ARG_CASE = "args.no_internet_case";

    public enum NoInternetCase {
        AUTOLOGIN, PROFILE_SELECTION
    }

    /**
     * args: what the caller knew (the login type), which the retry does not need.
     */
    public static NoInternetErrorFragment newInstance(NoInternetCase noInternetCase, String... args) {
        Bundle bundle = new Bundle();
        // Stored by name and read back with valueOf, so renaming an enum constant breaks the
        // arguments of fragments restored under the old name.
        bundle.putString(ARG_CASE, noInternetCase.name());
        NoInternetErrorFragment fragment = new NoInternetErrorFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((SingleActivity) context).onAttachingNoInternetErrorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.generic_msg_er_no_internet_title));
        setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.lb_ic_sad_cloud));
        setMessage(getString(R.string.generic_msg_er_no_internet_msgtext));
        setButtonText(getString(R.string.generic_btn_retry));
        setButtonClickListener(v -> retry());
        setDefaultBackground(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Only a resumed page retries, so a reconnection while it is paused or in the back stack
        // does nothing.
        if (connected && isResumed()) {
            retry();
        }
    }

    private void retry() {
        SingleActivity activity = (SingleActivity) getActivity();
        // Does nothing while the device is still offline, so pressing retry without a connection
        // keeps this page shown.
        if (activity == null || !SharedUtils.isConnectedToInternet(activity)) {
            return;
        }
        if (NoInternetCase.valueOf(requireArguments().getString(ARG_CASE)) == NoInternetCase.AUTOLOGIN) {
            activity.initiateLogin(true);
        } else {
            activity.selectLoginFragment(0, null);
        }
    }
}
