/*
 * Entry screen of assisted login that offers two paths: log in through the web or log in on the TV
 * itself. The device id and the container view id both travel in the arguments bundle and are
 * reread in onCreateView. The web path either shows an error in the same container, on Fire TV
 * when an external-links-inaccessible message is configured, or replaces the container with
 * AssistedLoginWebLoginFragment on a named back stack entry that that fragment pops on failure.
 * The TV path hands the container id to SingleActivity to pick the regular login screen.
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
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

public class AssistedLoginLaunchFragment extends BrandedSupportFragment {

    public static final String TAG = "AssistedLoginLaunchFragment";
    private String deviceIdValue;
    /**
     * Id of the view container this flow lives in; the error screen, the web login screen and the
     * TV login screen are all placed into it, replacing this fragment in place.
     */
    private int containerViewId;
    private Button loginOnWeb;

    public static AssistedLoginLaunchFragment newInstance(String deviceId, int containerViewId){
        AssistedLoginLaunchFragment assistedLoginLaunchFragment = new AssistedLoginLaunchFragment();
        assistedLoginLaunchFragment.deviceIdValue = deviceId;
        assistedLoginLaunchFragment.containerViewId = containerViewId;
        Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        args.putInt("containerViewId", containerViewId);
        assistedLoginLaunchFragment.setArguments(args);
        return assistedLoginLaunchFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            deviceIdValue = args.getString("deviceId");
            containerViewId = args.getInt("containerViewId");
        }
        ConstraintLayout linearLayout = (ConstraintLayout) inflater.inflate(R.layout.assisted_login_launch_layout, container, false);
        (this).installTitleView(inflater, linearLayout, savedInstanceState);
        ((BadgeTitleView)getTitleView()).showTitle(false);
        this.setBadgeDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.login_logo, null));
        loginOnWeb = (Button)linearLayout.findViewById(R.id.log_in_on_web);
        loginOnWeb.setOnClickListener((view) -> {
            String externalLinksInaccessibleError = this.getString(R.string.external_links_inaccessible);
            // Both conditions must hold: on a device that is not Fire TV, or when the string
            // resource is empty, the web login screen opens instead.
            if (TvUtils.isFireTV(this.requireContext()) && !TextUtils.isEmpty(externalLinksInaccessibleError)) {
                // With no attached activity the click shows nothing at all.
                if (this.getActivity() != null) {
                    ((SingleActivity) this.getActivity()).showErrorFragmentInContainer(this.containerViewId, externalLinksInaccessibleError);
                }
            } else {
                startAssistedLoginRegisterFragment();
            }
        });
        Button logInOnTV = (Button)linearLayout.findViewById(R.id.log_in_on_tv);
        logInOnTV.setOnClickListener((view) -> {
            loginOnTv();
        });
        TextView deviceId = (TextView) linearLayout.findViewById(R.id.device_id);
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
        // The web login button takes initial D-pad focus on every resume.
        loginOnWeb.requestFocus();
    }

    private void loginOnTv() {
        ((SingleActivity)getActivity()).selectAndShowLoginFragment(this.containerViewId);
    }

    private void startAssistedLoginRegisterFragment(){
        AssistedLoginWebLoginFragment assistedLoginRegisterFragment = AssistedLoginWebLoginFragment.newInstance(deviceIdValue);
        // The back stack name must match the one AssistedLoginWebLoginFragment pops with
        // POP_BACK_STACK_INCLUSIVE on error; that pop reverses this replace and brings this launch
        // screen back into the container before the error screen is shown.
        this.getActivity().getSupportFragmentManager().beginTransaction()
                .replace(this.containerViewId, assistedLoginRegisterFragment).addToBackStack("AssistedLoginWebLoginFragment").commit();
    }
}
