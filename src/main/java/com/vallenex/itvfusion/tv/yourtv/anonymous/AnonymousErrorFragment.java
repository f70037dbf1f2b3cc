/*
 * Shows a branded error screen with a logo badge, an optional formatted device id and two buttons.
 * "Try again" pops this screen off the activity's back stack and asks SingleActivity to repeat the
 * anonymous login. "Maybe later" replaces the R.id.main container with an anonymous login screen
 * and records a back-stack entry, so Back returns here. The device id is held only in a field set
 * by newInstance, not in the fragment's arguments bundle.
 */
package com.vallenex.itvfusion.tv.yourtv.anonymous;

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

public class AnonymousErrorFragment extends BrandedSupportFragment {

    public static final String TAG = AnonymousErrorFragment.class.getSimpleName();

    private String deviceIdValue;
    private Button tryAgain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout parentView = (ConstraintLayout) inflater.inflate(R.layout.anonymous_error_layout,
                container, false);

        // The title view must be installed first, because getTitleView and setBadgeDrawable act on
        // the view this call creates.
        installTitleView(inflater, parentView, savedInstanceState);

        ((BadgeTitleView) getTitleView()).showTitle(false);
        setBadgeDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null));

        tryAgain = parentView.findViewById(R.id.try_again);
        tryAgain.setOnClickListener(view -> AnonymousErrorFragment.this.retry());

        Button maybeLater = parentView.findViewById(R.id.maybe_later);
        maybeLater.setOnClickListener(view -> AnonymousErrorFragment.this.startAnonymousLoginFragment());

        TextView deviceId = parentView.findViewById(R.id.device_id);

        // A null or empty id hides the label with GONE, so it takes no layout space.
        if (!TextUtils.isEmpty(deviceIdValue)) {
        	deviceId.setText(LoginUtils.getFormattedDeviceId(requireContext(), deviceIdValue));
            deviceId.setVisibility(View.VISIBLE);
        } else {
            deviceId.setVisibility(View.GONE);
        }

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus goes to "try again" on every resume, so the D-pad starts there; tryAgain is
        // assigned in onCreateView, which runs before onResume.
        tryAgain.requestFocus();
    }

    private void retry() {
        // This screen is popped before the retry, so it does not stay under whatever the activity
        // shows next.
        getActivity().getSupportFragmentManager().popBackStack();

        ((SingleActivity) getActivity()).anonymousLoginRetry();
    }

    private void startAnonymousLoginFragment() {
        // The session manager is null, so the login screen's retry always takes its
        // anonymousLoginRetry branch. newInstance may return the custom subclass, depending on a
        // boolean resource.
        final AnonymousLoginFragment fragment = AnonymousLoginFragment.newInstance(null, "", R.id.main);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main, fragment)
                .addToBackStack(AnonymousLoginFragment.TAG)
        .commit();
    }

    public static AnonymousErrorFragment newInstance(String deviceId) {
        final AnonymousErrorFragment fragment = new AnonymousErrorFragment();

        fragment.deviceIdValue = deviceId;

        return fragment;
    }
}
