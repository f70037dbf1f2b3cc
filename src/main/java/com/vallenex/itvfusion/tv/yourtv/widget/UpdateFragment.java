package com.vallenex.itvfusion.tv.yourtv.widget;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

/**
 * The screen that asks for a newer version of the app: a title, a message and, when the server
 * gave one, a button to the update's address; "later" goes back to the login.
 */
public class UpdateFragment extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_UPDATE_URL = "update_url";

    /** The update at the address, with the default title and message. */
    public static UpdateFragment newInstance(String updateUrl) {
        return newInstance(null, null, updateUrl);
    }

    public static UpdateFragment newInstance(String title, String message, String updateUrl) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_UPDATE_URL, updateUrl);
        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_fragment, container, false);
        Bundle args = requireArguments();
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);
        String updateUrl = args.getString(ARG_UPDATE_URL);
        ((TextView) view.findViewById(R.id.update_title)).setText(TextUtils.isEmpty(title) ? getString(R.string.update_needed) : title);
        ((TextView) view.findViewById(R.id.update_message)).setText(TextUtils.isEmpty(message)
                ? getString(R.string.update_application_visit_store_msg) : message);
        MinervaButton update = view.findViewById(R.id.update_button);
        update.setText(getString(R.string.update_btn_update));
        update.setVisibility(TextUtils.isEmpty(updateUrl) ? View.GONE : View.VISIBLE);
        update.setOnClickListener(v -> TvUtils.openUrl(requireContext(), updateUrl));
        MinervaButton later = view.findViewById(R.id.update_later_button);
        later.setText(getString(R.string.update_btn_later));
        later.setOnClickListener(v -> {
            if (getActivity() instanceof SingleActivity) {
                ((SingleActivity) getActivity()).closeUpdateScreen();
            }
        });
        return view;
    }

    /** Update (or Later, without an address) takes the focus once the screen is in the window. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean noUrl = TextUtils.isEmpty(requireArguments().getString(ARG_UPDATE_URL));
        view.findViewById(noUrl ? R.id.update_later_button : R.id.update_button).requestFocus();
    }
}
