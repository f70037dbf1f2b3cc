/*
 * Shows an assisted-login error screen with a message chosen by string resource id, the device id
 * when one is known, and an OK button. newInstance stores both values in the arguments bundle, and
 * onCreateView reads them back before inflating, so the screen can be rebuilt from its arguments
 * alone. Pressing OK asks SingleActivity to show the assisted-login launch screen again in the
 * R.id.main container, carrying the same device id.
 */
package com.vallenex.itvfusion.tv.yourtv.assistedlogin;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.BrandedSupportFragment;

import com.vallenex.android.utils.LoginUtils;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

public class AssistedLoginErrorFragment extends BrandedSupportFragment {

    public static final String TAG = "AssistedLoginErrorFragment";
    private String deviceIdValue;
    private int errorMessage;
    private Button okButton;

    public static AssistedLoginErrorFragment newInstance(String deviceId, int error) {
        AssistedLoginErrorFragment errorFragment = new AssistedLoginErrorFragment();
        // Fields are set directly and also through arguments; onCreateView overwrites them from
        // the bundle whenever it exists, so the bundle is the copy that holds after the framework
        // recreates the fragment.
        errorFragment.deviceIdValue = deviceId;
        errorFragment.errorMessage = error;
        Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        args.putInt("error", error);
        errorFragment.setArguments(args);
        return errorFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            deviceIdValue = args.getString("deviceId");
            errorMessage = args.getInt("error");
        }
        ConstraintLayout linearLayout = (ConstraintLayout) inflater.inflate(R.layout.assisted_login_error_layout, container, false);
        (this).installTitleView(inflater, linearLayout, savedInstanceState);
        ((BadgeTitleView)getTitleView()).showTitle(false);
        this.setBadgeDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.login_logo, null));
        TextView errorMessagesTextView = linearLayout.findViewById(R.id.error_info);
        // errorMessage is an int, so this uses the string-resource overload of setText and must
        // hold a valid resource id.
        errorMessagesTextView.setText(errorMessage);
        okButton = (Button)linearLayout.findViewById(R.id.ok_btn);
        okButton.setOnClickListener((view) -> {
            ((SingleActivity)this.getActivity()).showAssistedLoginLaunchFragment(deviceIdValue, R.id.main);
        });
        TextView deviceId = (TextView) linearLayout.findViewById(R.id.device_id);
        // A null or empty id hides the row with GONE, so it takes no layout space.
        if (! TextUtils.isEmpty(deviceIdValue)) {
            deviceId.setText(LoginUtils.getFormattedDeviceId(requireContext(), deviceIdValue));
            deviceId.setVisibility(View.VISIBLE);
        } else {
            deviceId.setVisibility(View.GONE);
        }
        return linearLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the OK button D-pad focus on every resume; okButton is assigned in onCreateView,
        // which runs before this.
        okButton.requestFocus();
    }

}
