package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.ErrorSupportFragment;

/**
 * Shown in the secondary view when a menu row's collection is empty; its button goes back.
 */
public class NoResultsFragment extends ErrorSupportFragment {

    public static NoResultsFragment newInstance() {
        return new NoResultsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setMessage(getString(R.string.search_msg_nt_no_results));
        setButtonText(getString(R.string.generic_btn_ok));
        setButtonClickListener(v -> requireActivity().onBackPressed());
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
