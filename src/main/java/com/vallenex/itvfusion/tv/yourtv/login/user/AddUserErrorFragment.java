/*
 * Shows a leanback error screen with the app name as title, a sad-cloud image and a message looked
 * up from a string resource id passed in the arguments. The dismiss button removes the fragment
 * registered under TAG and then notifies the optional Callbacks given through setCallbacks. The
 * host should therefore add this fragment with TAG, or the dismiss click leaves it on screen.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.ErrorSupportFragment;

import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * {@link ErrorSupportFragment} used for displaying errors related to adding an user account.
 */
public class AddUserErrorFragment extends ErrorSupportFragment {

    public static final String TAG = "AddUserErrorFragment";

    private static final String ARG_ERROR_STRING_RES = "arg_error_string_res";

    private Callbacks callbacks;
    /**
     * Default message used when the fragment has no arguments at all.
     */
    private int errorStringRes = R.string.rec_msg_er_generic;

    public static AddUserErrorFragment newInstance(int errorStringRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_ERROR_STRING_RES, errorStringRes);
        AddUserErrorFragment fragment = new AddUserErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();
        setTitle(res.getString(R.string.app_name));
        setImageDrawable(res.getDrawable(R.drawable.lb_ic_sad_cloud));
        setDefaultBackground(true);

        if (getArguments() != null) {
            // The generic message is also the fallback when arguments exist but lack the key, so a
            // missing id never leaves the message unset.
            errorStringRes = getArguments().getInt(ARG_ERROR_STRING_RES, R.string.rec_msg_er_generic);
        }
        // ErrorStringHelper turns the resource id into the displayed text using the current
        // context.
        setMessage(ErrorStringHelper.getString(getContext(), errorStringRes));

        setButtonText(getResources().getString(R.string.generic_btn_dismiss));
        setButtonClickListener(view -> {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // The fragment is found by tag rather than by using this, so nothing is removed unless
            // it was added under TAG.
            Fragment f = fragmentManager.findFragmentByTag(TAG);
            if (f != null) {
                // commit() schedules the removal, so onDismiss below may run before the fragment
                // is actually gone.
                fragmentManager.beginTransaction().remove(f).commit();
            }
            // callbacks stays null unless setCallbacks was called, in which case the click only
            // tries to remove the fragment.
            if (callbacks != null) {
                callbacks.onDismiss();
            }
        });
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Interface for callbacks to be invoked from AddUserErrorFragment
     */
    public interface Callbacks {

        /**
         * Called when the dismiss button is clicked.
         */
        void onDismiss();

    }
}
