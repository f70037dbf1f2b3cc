/*
 * Shows the welcome screen for a user who is not logged in, offering log in, register and
 * browse-only actions plus the formatted device id. newInstance chooses this class or
 * CustomAnonymousLoginFragment from a boolean resource and sets the session manager, device id and
 * container id directly on the instance. Subclasses inflate their own layout but reuse setupUi and
 * override requestFocusForFirstButton. Follow-up screens replace the fragment in containerViewId
 * and receive the same device id and container id.
 */
package com.vallenex.itvfusion.tv.yourtv.anonymous;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.BrandedSupportFragment;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

public class AnonymousLoginFragment extends BrandedSupportFragment {

    public static final String TAG = AnonymousLoginFragment.class.getSimpleName();

    protected ConstraintLayout parentView;
    protected View registerButton;
    protected View loginButton;

    protected String deviceIdValue;
    protected SessionDataManager sessionDataManager;
    /**
     * This is the id of the container that the register screen replaces, and it is passed on to
     * the login and error screens.
     */
    protected int containerViewId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = (ConstraintLayout) inflater.inflate(R.layout.anonymous_login_layout,
                container, false);

        installTitleView(inflater, parentView, savedInstanceState);
        setBadgeDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null));

        // setupUi reads parentView and the installed title view, so it must come after both
        // assignments above.
        setupUi();

        return parentView;
    }

    /**
     * Any layout used with this method must contain the log_in, register, browse_only and
     * device_id views, because the findViewById results are used without null checks.
     */
    protected void setupUi() {
        ((BadgeTitleView) getTitleView()).showTitle(false);

        loginButton = parentView.findViewById(R.id.log_in);
        loginButton.setOnClickListener(view -> ((SingleActivity)getActivity())
                .showLoginFragment(deviceIdValue, containerViewId));

        registerButton = parentView.findViewById(R.id.register);
        registerButton.setOnClickListener(view -> {
        	String title = getString(R.string.anlogin_register_linkout_inaccessible);
            // On Fire TV with a non-empty message, an error is shown in the container instead of
            // the registration screen. When the message string is empty, the register screen opens
            // even on Fire TV.
            if (TvUtils.isFireTV(requireContext()) && !TextUtils.isEmpty(title)) {
                // The lambda can run after the fragment has detached, so a null activity skips the
                // call.
                if (getActivity() != null) ((SingleActivity) getActivity()).showErrorFragmentInContainer(containerViewId, title);
            } else {
                AnonymousLoginFragment.this.startAnonymousRegisterFragment();
            }
        });
        // Registration is offered only when register_url is non-empty, the same string the
        // register screen encodes as a QR code.
        registerButton.setVisibility(TextUtils.isEmpty(getString(R.string.register_url)) ? View.GONE : View.VISIBLE);

        View browseOnlyButton = parentView.findViewById(R.id.browse_only);
        browseOnlyButton.setOnClickListener(view -> AnonymousLoginFragment.this.retry());
        // Browse-only is hidden when the anonymous_token_tv string is empty.
        browseOnlyButton.setVisibility(TextUtils.isEmpty(getString(R.string.anonymous_token_tv)) ?
                View.GONE : View.VISIBLE);

        TextView deviceId = parentView.findViewById(R.id.device_id);

        if (!TextUtils.isEmpty(deviceIdValue)) {
            deviceId.setText(LoginUtils.getFormattedDeviceId(requireContext(), deviceIdValue));
            deviceId.setVisibility(View.VISIBLE);
        } else {
            deviceId.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        requestFocusForFirstButton();
    }

    /**
     * Subclasses override this hook to choose the initially focused button; here it is login.
     */
    protected void requestFocusForFirstButton() {
        loginButton.requestFocus();
    }

    protected void startAnonymousRegisterFragment() {
        // The back-stack entry is named AnonymousRegisterFragment.TAG, which the register screen's
        // "next" button pops inclusively. This holds even when the custom subclass is created.
        final AnonymousRegisterFragment fragment = AnonymousRegisterFragment.newInstance(deviceIdValue, containerViewId);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(containerViewId, fragment)
                .addToBackStack(AnonymousRegisterFragment.TAG)
                .commit();
    }

    protected void retry() {
        // This screen is popped first, and then the code either goes home or retries.
        getActivity().getSupportFragmentManager().popBackStack();

        // Home is chosen only when all four checks pass: the manager is non-null, the login is
        // anonymous, the user is logged in and home data is fulfilled. Short-circuiting avoids
        // calling isAnonymousLogin on a null manager, and a null manager always leads to
        // anonymousLoginRetry.
        if (sessionDataManager != null
                && sessionDataManager.isAnonymousLogin()
                && SingleActivity.isLoggedIn(getContext())
                && ItvSession.getInstance().home().isFullfilled()) {
            ((SingleActivity) getActivity()).selectHome();
        } else {
            ((SingleActivity)getActivity()).anonymousLoginRetry();
        }
    }

    public static AnonymousLoginFragment newInstance(SessionDataManager sessionDataManager,
                                                     String deviceId, int containerViewId) {
        final AnonymousLoginFragment fragment;
        // The custom_welcome_page_1 flag is read from application resources, so it can differ per
        // build flavour or configuration.
        if (AndroidTvApp.getInstance().getResources().getBoolean(R.bool.custom_welcome_page_1)) {
            fragment = new CustomAnonymousLoginFragment();
        } else {
            fragment = new AnonymousLoginFragment();
        }

        fragment.sessionDataManager = sessionDataManager;
        fragment.deviceIdValue = deviceId;
        fragment.containerViewId = containerViewId;

        return fragment;
    }
}
