/*
 * Fills leanback's error page with the no-service title, the sad-cloud image, the message and a
 * close button. All of these are set before super.onCreateView, so the page that the base class
 * builds shows them.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.ErrorSupportFragment;

/**
 * ErrorActivity's page for an account without the service: the message and a button that closes
 * the app.
 */
public class NoServiceErrorFragment extends ErrorSupportFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.generic_msg_er_no_service_title));
        setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.lb_ic_sad_cloud));
        setMessage(getString(R.string.generic_msg_er_no_service));
        setButtonText(getString(R.string.generic_btn_close));
        // finishAffinity finishes this activity and those below it in the task that share its
        // affinity, so the button closes the app rather than only this page.
        setButtonClickListener(v -> requireActivity().finishAffinity());
        setDefaultBackground(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
