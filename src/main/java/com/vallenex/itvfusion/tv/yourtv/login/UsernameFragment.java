/*
 * Runs a step-by-step login wizard as a chain of leanback guided steps, each instance showing one
 * editable field (server, operator id, account id or password) or a list of providers. All values
 * gathered so far travel forward in each instance's argument Bundle. The title resource id stored
 * under ARG_TITLE_RES is the state key, and R.string.empty_message means no field is shown while
 * work is pending. processNextStep reacts to each entry: it either pushes a new instance through
 * guideToNext or ends the wizard by calling SingleActivity's login or by fetching providers.
 * getNextScreenTitle and onInfoAvailable pick the next field from the server address, its API
 * level (9 and up asks for an operator id, 1 to 8 for an account id) and the managed, anonymous
 * and MAC flags. An unknown API level (0) is asked of the server asynchronously.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist.Guidance;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ItvSession.LoginData;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ItvEdgeManager.OAuthProvider;
import com.vallenex.android.backoffice.session.SessionDataManager.UsernameType;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedActionsStylist;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

public class UsernameFragment extends CustomGuidedStepFragment
{
    private static final String TAG = "UsernameFragment";

    /**
     * Used for the server, operator id and account id fields, while the password field uses
     * INPUT_TYPE_PASSWORD; the email variation gives a keyboard with no auto-correction of
     * addresses.
     */
    public static final int INPUT_TYPE_DATA = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    public static final int INPUT_TYPE_PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    public static final int INPUT_TYPE_PIN = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    /**
     * Bundle keys shared by nextInstance, processNextStep and the async callbacks; ARG_TITLE_RES
     * selects which screen this instance renders and how its input is handled.
     */
    public static final String ARG_TITLE_RES = "args.title";
    public static final String ARG_ACTION_DESCRIPTION = "args.action_description";
    public static final String ARG_SERVER_ADDRESS = "args.server_address";
    public static final String ARG_OPERATOR_ID = "args.operator_id";
    public static final String ARG_USERNAME = "args.username";
    public static final String ARG_PASSWORD = "args.password";
    public static final String ARG_ERROR = "args.error";
    public static final String ARG_SERVER_API_LEVEL = "args.server_api_level";
    public static final String ARG_IS_ANONYMOUS_LOGIN = "args.is_anonymous_login";
    public static final String ARG_IS_LOGIN_WITH_MAC_FOR_OTT = "args.is_login_with_mac_address_for_ott";
    private static final String ARG_DEVICE_ID = "args.device_id";
    private static final String ARG_LOGOUT = "args.logout";

    /**
     * Set only by guideToNext right after creation, because the list is not put in the argument
     * Bundle; it stays null for instances built by newInstance, and the providers-list screen is
     * the only one that reads it.
     */
    private List<OAuthProvider> oAuthProviders;

    private static final String USERNAME_LOADING_TAG = "UsernameFragmentLoading";

    /**
     * Builds the first step: the operator id comes from the m11_operator_id resource, or from
     * saved login data when that resource is empty. The API level is guessed from the URL. Without
     * a predefined server the title is always the server screen; otherwise getNextScreenTitle
     * picks it, which can be empty_message so that onCreateGuidance resolves the step when the
     * view is built.
     */
    public static UsernameFragment newInstance(Context context, String actionDescription,
                                               String serverAddress, String username, String password, int error,
                                               String deviceId, boolean logout, boolean isAnonymousLogin, boolean isLoginWithMacAddressForOtt) {
        String operatorId = context.getString(R.string.m11_operator_id);

        if (TextUtils.isEmpty(operatorId)) {
            ItvSession.LoginData loginData = ItvSession.getInstance().getSavedLoginData();
            if (loginData != null) {
                operatorId = loginData.getOperator();
            }
        }

        String predefinedServer = context.getString(R.string.predefined_server);

        int apiLevel = ItvEdgeManager.guessApiLevelByUrl(serverAddress, predefinedServer);

        int titleResId = R.string.login_lbl_placeholder_server;
        if (!TextUtils.isEmpty(predefinedServer)) {
            titleResId = getNextScreenTitle(context, serverAddress, apiLevel, operatorId, isAnonymousLogin, isLoginWithMacAddressForOtt);
        }

        return nextInstance(titleResId, actionDescription, serverAddress, username, password,
                error, deviceId, logout,
                apiLevel, operatorId, isAnonymousLogin, isLoginWithMacAddressForOtt);
    }

    /**
     * Packs every wizard value into the argument Bundle, so each pushed step is self-contained;
     * the oAuthProviders list is the one value not stored here.
     */
    private static UsernameFragment nextInstance(@StringRes int title, String actionDescription,
                                                 String serverAddress, String username, String password,
                                                 int error, String deviceId, boolean logout, int apiLevel, String operatorId, boolean isAnonymousLogin, boolean isLoginWithMacAddressForOtt) {

        UsernameFragment fragment = new UsernameFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, title);
        args.putString(ARG_ACTION_DESCRIPTION, actionDescription);
        args.putString(ARG_SERVER_ADDRESS, serverAddress);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PASSWORD, password);
        args.putInt(ARG_ERROR, error);
        args.putString(ARG_DEVICE_ID, deviceId);
        args.putBoolean(ARG_LOGOUT, logout);
        args.putInt(ARG_SERVER_API_LEVEL, apiLevel);
        args.putString(ARG_OPERATOR_ID, operatorId);
        args.putBoolean(ARG_IS_ANONYMOUS_LOGIN, isAnonymousLogin);
        args.putBoolean(ARG_IS_LOGIN_WITH_MAC_FOR_OTT, isLoginWithMacAddressForOtt);

        fragment.setArguments(args);
        fragment.setTheme(R.style.LoginGuidedStepTheme);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The gradient is optional: getIdentifier returns 0 for a missing resource, so the
        // background is replaced only when all three login_gradient colors exist in the app's
        // package; otherwise the theme's background stays.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Check for the required color resources
        boolean hasGradientColors = (getResources().getIdentifier("login_gradient_top", "color", requireContext().getPackageName()) != 0) &&
                (getResources().getIdentifier("login_gradient_middle", "color", requireContext().getPackageName()) != 0) &&
                (getResources().getIdentifier("login_gradient_bottom", "color", requireContext().getPackageName()) != 0);

        if (view != null && hasGradientColors) {
            View actionFragmentBackground = view.findViewById(R.id.action_fragment_background);
            if (actionFragmentBackground != null) {
                // Create and apply the gradient background
                actionFragmentBackground.setBackground(
                        UIUtils.createVerticalGradient(
                                requireActivity(),
                                R.color.black,
                                "login_solid_color",
                                "login_gradient_top",
                                "login_gradient_middle",
                                "login_gradient_bottom"
                        )
                );
            }
        }
        return view;
    }

    private void login(String serverAddress, int apiLevel, String operatorId, String username, String password) {
        // Casting assumes the host is SingleActivity; any other activity throws
        // ClassCastException.
        SingleActivity activity = (SingleActivity) requireActivity();
        activity.login(serverAddress, apiLevel, operatorId, username, password);
    }

    /**
     * Managed, anonymous and MAC logins reach the activity with empty username and password,
     * leaving it to identify the device.
     */
    private void loginManagedDevice(String serverAddress, int apiLevel, String operatorId) {
        login(serverAddress, apiLevel, operatorId, "", "");
    }

    /**
     * Besides building the header, this is where a step created with empty_message resolves its
     * next move: with a server and no error it runs onInfoAvailable, which may start a server
     * call, and with an error it asks the activity to show the error screen.
     */
    @Override
    public Guidance onCreateGuidance(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int titleResId = args.getInt(ARG_TITLE_RES);

        // Only steps created with empty_message are resolved here; a step whose title already
        // names a field is shown as is.
        if (titleResId == R.string.empty_message) {
            String serverAddress = args.getString(ARG_SERVER_ADDRESS);
            if (!TextUtils.isEmpty(serverAddress)) {
                int error = args.getInt(ARG_ERROR);
                if (error == 0) {
                    String operatorId = args.getString(ARG_OPERATOR_ID);
                    int expectedServerApiLevel = args.getInt(ARG_SERVER_API_LEVEL);
                    boolean isAnonymousLogin = args.getBoolean(ARG_IS_ANONYMOUS_LOGIN);
                    boolean isLoginWithMacForOtt = args.getBoolean(ARG_IS_LOGIN_WITH_MAC_FOR_OTT);

                    titleResId = onInfoAvailable(serverAddress, expectedServerApiLevel, operatorId, isAnonymousLogin, isLoginWithMacForOtt);

                } else {
                    // display the error screen
                    final String loginByUsernameType = getResources().getString(R.string.default_username_type);
                    // The username type comes from the default_username_type resource, matching
                    // what getOAuthProviders uses.
                    final UsernameType usernameType = UsernameType.getByValue(loginByUsernameType);
                    ((SingleActivity) requireActivity()).showErrorFragment(error, args.getString(ARG_DEVICE_ID), usernameType);
                }
            }
        }

        // While nothing is resolved (still empty_message, for example because guessApiLevel is
        // running), the header reads the loading string; the device id is shown as the guidance
        // description slot and the error text as the breadcrumb.
        String guidance = getString(titleResId == R.string.empty_message ? R.string.loading : titleResId);
        String description = getErrorMessage();

        return new Guidance(guidance, args.getString(ARG_DEVICE_ID), description, null);
    }

    /**
     * Error 0 means no error; any other value is a string resource id turned into text by
     * ErrorStringHelper.
     */
    private String getErrorMessage() {
        int error = requireArguments().getInt(ARG_ERROR);
        return (error == 0) ? "" : ErrorStringHelper.getString(requireActivity(), error);
    }

    /**
     * Items end up in this order: logo, info text, then either one option per provider or a single
     * editable field. An empty_message step gets only the logo and info text. A restored server
     * step with a MAC-login error advances on its own.
     */
    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Bundle args = requireArguments();

        int titleResId = args.getInt(ARG_TITLE_RES);

        // First item: server address or any other info
        String actionDescription = args.getString(ARG_ACTION_DESCRIPTION);
        // Keeps at least one line break in the info text, so null becomes "\n" and "host" becomes
        // "host\n", while text that already holds a newline is left alone.
        if (actionDescription == null) {
            actionDescription = "\n";
        } else if (!actionDescription.contains("\n")) {
            actionDescription += '\n';
        }
        actions.add(new GuidedAction.Builder(getActivity())
                .title(actionDescription)
                .focusable(false)
                .multilineDescription(true)
                .build());

        // Each provider becomes an option whose string id is its list index ("0", "1", …);
        // onGuidedActionClicked maps a click back to the provider through that index.
        if (titleResId == R.string.login_lbl_title_providers_list) {
            if (!ListUtils.isEmpty(oAuthProviders)) {
                for (int i = 0; i < oAuthProviders.size(); i++) {
                    OAuthProvider provider = oAuthProviders.get(i);
                    // The option title uses the provider name and type, for example "Name - Type".
                    String title = String.format(Locale.getDefault(), "%s - %s", provider.getProviderName(), provider.getProviderType());
                    String actionId = String.valueOf(i);
                    addOption(actions, actionId, title, GuidedAction.DEFAULT_CHECK_SET_ID, "0");
                }
            }
        } else if (titleResId != R.string.empty_message) {

            // The action id is the title resource id, and the field is prefilled from the argument
            // that matches it via getDefaultValue, so stepping back shows the earlier entry.
            CustomGuidedAction.Builder builder =
                    new CustomGuidedAction.Builder(getActivity())
                            .title(getDefaultValue(titleResId))
                            .id(titleResId)
                            .editable(true)
                            .focusable(true);

            // The password is the last field, so its keyboard shows Done; every other field shows
            // Next, since another step follows.
            if (titleResId == R.string.login_lbl_placeholder_password) {
                builder.setImeOption(EditorInfo.IME_ACTION_DONE);
                builder.inputType(INPUT_TYPE_PASSWORD);
                builder.editInputType(INPUT_TYPE_PASSWORD);
            } else {
                builder.setImeOption(EditorInfo.IME_ACTION_NEXT);
                builder.inputType(INPUT_TYPE_DATA);
                builder.editInputType(INPUT_TYPE_DATA);
            }

            // The placeholder-to-hint mapping in getHint is applied only when TvUtils.isFireTV is
            // true.
            if (TvUtils.isFireTV(requireActivity())) {
                builder.titleHint(getHint(titleResId));
            }

            actions.add(builder.build());
        }

        // Added last but inserted at index 0, so the logo sits above the info text.
        actions.add(0, new GuidedAction.Builder(getActivity())
                .icon(R.drawable.login_logo)
                .editable(false)
                .focusable(false)
                .build());

        // Hands the current error text and the actions stylist to TvUtils, so the edit field's
        // behaviour can depend on whether an error is shown.
        TvUtils.disableEditTextSelectionOnErrorForFireTV(requireActivity(),
                getErrorMessage(),
                (CustomGuidedActionsStylist) getGuidedActionsStylist());

        // after a failed MAC login for OTT on the server screen, continue with the known server address
        int error = args.getInt(ARG_ERROR);
        String serverAddress = args.getString(ARG_SERVER_ADDRESS);
        // All three conditions must hold: the step is the server screen, it was created with the
        // MAC-login error, and a server is already known. The step then skips waiting for input
        // and runs processNextStep as if the user had re-entered the server.
        if (error == R.string.error_login_with_mac_for_ott_failed
                && titleResId == R.string.login_lbl_placeholder_server
                && !TextUtils.isEmpty(serverAddress)) {
            ItvLog.d(TAG, "continueAfterServerAddress, processNextStep() for server=" + serverAddress);
            processNextStep(serverAddress, args);
        }
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        ItvLog.d(TAG, "onGuidedActionEditedAndProceed");
        // Input is trimmed, so whitespace-only entry counts as empty and keeps focus on the field
        // (ACTION_ID_CURRENT) instead of advancing.
        String data = action.getTitle().toString().trim();

        if (!TextUtils.isEmpty(data) && getArguments() != null) {
            final Bundle arguments = getArguments();

            processNextStep(data, arguments);

            return GuidedAction.ACTION_ID_NEXT;

        } else {
            ItvLog.d(TAG, "Empty input, ignore it");
            return GuidedAction.ACTION_ID_CURRENT;
        }
    }

    /**
     * Stores the entered value in the slot named by the current title, then picks the next title.
     * Any field title leads to another guideToNext push. empty_message means the step ended in a
     * direct login, a provider fetch or an async API-level lookup, so nothing is pushed.
     */
    private void processNextStep(String data, Bundle arguments) {
        int titleResId = arguments.getInt(ARG_TITLE_RES);
        String serverAddress = arguments.getString(ARG_SERVER_ADDRESS);
        String username = arguments.getString(ARG_USERNAME);
        String password = arguments.getString(ARG_PASSWORD);
        int apiLevel = arguments.getInt(ARG_SERVER_API_LEVEL);
        String operatorId = arguments.getString(ARG_OPERATOR_ID);
        boolean isAnonymousLogin = arguments.getBoolean(ARG_IS_ANONYMOUS_LOGIN);
        boolean isLoginWithMacForOtt = arguments.getBoolean(ARG_IS_LOGIN_WITH_MAC_FOR_OTT);

        String nextActionDescription = null;

        // The entered server is also the next step's info text; onInfoAvailable may return
        // empty_message, for example with API level 0, when guessApiLevel continues the wizard
        // asynchronously.
        if (titleResId == R.string.login_lbl_placeholder_server) {
            serverAddress = data;
            nextActionDescription = data;
            titleResId = onInfoAvailable(serverAddress, apiLevel, operatorId, isAnonymousLogin, isLoginWithMacForOtt);
        } else if (titleResId == R.string.login_lbl_placeholder_operatorid) {

            // Managed devices, anonymous logins and MAC logins sign in directly with the entered
            // operator id. All other logins fetch the OAuth providers, which then drive navigation.
            if (ItvSession.getInstance().isMangedDevice() || isAnonymousLogin || isLoginWithMacForOtt) {
                loginManagedDevice(serverAddress, apiLevel, data);
            } else {
                getOAuthProviders(serverAddress, data);
            }

            // Recorded before returning, although empty_message stops guideToNext; the provider
            // fetch already received the value as its own parameter.
            operatorId = data;
            titleResId = R.string.empty_message;
        } else if (titleResId == R.string.login_lbl_placeholder_accountID) {
            username = data;

            // With a predefined server only the account id is shown above the password field;
            // otherwise it shows two lines, for example "host\nuser".
            if (LoginUtils.hasPredefinedServer(requireActivity())) {
                nextActionDescription = data;
            } else {
                nextActionDescription = String.format(Locale.US, "%s\n%s", serverAddress, username);
            }

            titleResId = R.string.login_lbl_placeholder_password;
        } else if (titleResId == R.string.login_lbl_placeholder_password) {
            password = data;
            // The operator id passed to login is empty on this path, since the account id and
            // password path is taken only when the API level is below 9.
            login(serverAddress, apiLevel, "", username, password);
            titleResId = R.string.empty_message;
        } else {
            // Reached for any title without an editable field, such as the providers list or
            // empty_message, since those screens never produce edited input.
            throw new IllegalArgumentException("Unable to proceed after current action: " + getString(titleResId));
        }

        if (titleResId != R.string.empty_message) {
            guideToNext(titleResId, nextActionDescription, serverAddress, username, password, apiLevel, operatorId, null, isAnonymousLogin, isLoginWithMacForOtt);
        }
    }

    /**
     * Handles clicks only on the providers-list screen; edits on other screens go through
     * onGuidedActionEditedAndProceed. The action id is compared with the hash code of each index
     * string given as the option id, for example "0".hashCode() is 48 and "1".hashCode() is 49.
     */
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int titleResId = getArguments().getInt(ARG_TITLE_RES);
        if (titleResId == R.string.login_lbl_title_providers_list) {
            final int id = (int) action.getId();
            for (int i = 0; i < oAuthProviders.size(); i++) {
                if (id == String.valueOf(i).hashCode()) {
                    final OAuthProvider selectedProvider = oAuthProviders.get(i);
                    selectProvider(selectedProvider);
                    break;
                }
            }
        }
    }

    /**
     * Each pushed step starts with error 0 and inherits the device id and logout flag from this
     * step's arguments; the provider list is attached through the field, not the Bundle.
     */
    private void guideToNext(int titleResId,
                             String actionDescription,
                             String serverAddress,
                             String username, String password,
                             int apiLevel, String operatorId, List<OAuthProvider> oAuthProviders, boolean isAnonymousLogin, boolean isLoginWithMacForOtt) {
        FragmentManager fm = getFragmentManager();
        UsernameFragment next = nextInstance(titleResId, actionDescription,
                serverAddress,
                username,
                password,
                0,
                getArguments().getString(ARG_DEVICE_ID),
                getArguments().getBoolean(ARG_LOGOUT),
                apiLevel,
                operatorId,
                isAnonymousLogin,
                isLoginWithMacForOtt);

        next.oAuthProviders = oAuthProviders;
        // The new step is added to the same container this fragment occupies, so the wizard
        // advances in place.
        GuidedStepSupportFragment.add(fm, next, getId());
    }

    /**
     * Builds on getNextScreenTitle: when that leaves empty_message, this decides what happens
     * instead. Level 0 starts guessApiLevel. Level 9 or more asks for the operator id if it is
     * missing or there is no predefined server, and otherwise logs in directly or fetches
     * providers. Levels 1 to 8 log in directly for managed, anonymous or MAC logins and otherwise
     * ask for the account id. Example: level 3 for an unmanaged user gives empty_message from
     * getNextScreenTitle (below 4), and then login_lbl_placeholder_accountID here.
     */
    private int onInfoAvailable(String serverAddress, int expectedServerApiLevel, final String operatorId, boolean isAnonymousLogin, boolean isLoginWithMacForOtt) {
        int titleResId = getNextScreenTitle(getActivity(), serverAddress, expectedServerApiLevel, operatorId, isAnonymousLogin, isLoginWithMacForOtt);

        if (titleResId == R.string.empty_message) {
            if (expectedServerApiLevel == 0) {
                // API level is unknown yet, ask the server
                guessApiLevel(serverAddress);
            } else if (expectedServerApiLevel >= 9) {
                // Even a managed device is sent to the operator screen here when no operator id is
                // known or no server is predefined.
                if (TextUtils.isEmpty(operatorId) || !LoginUtils.hasPredefinedServer(getContext())) {
                    titleResId = R.string.login_lbl_placeholder_operatorid;
                } else {
                    if (ItvSession.getInstance().isMangedDevice() || isAnonymousLogin || isLoginWithMacForOtt) {
                        loginManagedDevice(serverAddress, expectedServerApiLevel, operatorId);
                    } else {
                        getOAuthProviders(serverAddress, operatorId);
                    }
                }
            } else {
                if (ItvSession.getInstance().isMangedDevice() || isAnonymousLogin || isLoginWithMacForOtt) {
                    loginManagedDevice(serverAddress, expectedServerApiLevel, operatorId);
                } else {
                    titleResId = R.string.login_lbl_placeholder_accountID;
                }
            }
        }
        return titleResId;
    }

    /**
     * Picks the title of the next login screen from the data known so far.
     */
    private static int getNextScreenTitle(Context context, String serverAddress, int expectedServerApiLevel, String operatorId, boolean isAnonymousLogin, boolean isLoginWithMacForOtt) {
        // Maps the known data to a field screen or empty_message. An empty server gives the server
        // screen. Level 9 or more with no operator id gives the operator screen, unless the device
        // is managed or the login is anonymous or MAC based. Levels 4 to 8 give the account id
        // screen for the same non-managed, non-anonymous, non-MAC case. Everything else, including
        // level 0, returns empty_message for onInfoAvailable to settle.
        int titleResId = R.string.empty_message;
        if (TextUtils.isEmpty(serverAddress)) {
            titleResId = R.string.login_lbl_placeholder_server;
        } else {
            if (expectedServerApiLevel >= 9) {
                if (!ItvSession.getInstance().isMangedDevice() && !isAnonymousLogin && !isLoginWithMacForOtt && TextUtils.isEmpty(operatorId)) {
                    titleResId = R.string.login_lbl_placeholder_operatorid;
                }
            } else if (expectedServerApiLevel >= 4 && !ItvSession.getInstance().isMangedDevice() && !isAnonymousLogin && !isLoginWithMacForOtt) {
                titleResId = R.string.login_lbl_placeholder_accountID;
            }
        }

        return titleResId;
    }

    /**
     * Returns the stored value for the field behind a title, used to prefill the edit box; only
     * the four field titles map to a key.
     */
    private String getDefaultValue(int titleResId) {
        String key = null;
        if (titleResId == R.string.login_lbl_placeholder_server) {
            key = ARG_SERVER_ADDRESS;
        } else if (titleResId == R.string.login_lbl_placeholder_operatorid) {
            key = ARG_OPERATOR_ID;
        } else if (titleResId == R.string.login_lbl_placeholder_accountID) {
            key = ARG_USERNAME;
        } else if (titleResId == R.string.login_lbl_placeholder_password) {
            key = ARG_PASSWORD;
        }
        return getArguments().getString(key);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The logo view may be absent from the inflated layout, so it is made visible only when
        // found.
        ImageView logo = view.findViewById(R.id.logo);
        if (logo != null) {
            logo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the progress bar for the length of the request and hides it before the callback runs,
     * whatever the outcome, so the callback can push the next step with the spinner already gone.
     */
    private <T> void loadData(Promise<T> promise, Promise.UICallback<T> callback) {
        progressBarManager.show();
        promise.subscribe(future -> {
            progressBarManager.hide();
            callback.onFinish(future);
        });
    }

    /**
     * Resolves an API level of 0 by asking the server, then reruns onInfoAvailable with the answer
     * and pushes the resulting field screen, with the server address as its info text.
     */
    private void guessApiLevel(String serverAddress) {
        Promise<Integer> promise = ItvSession.getInstance().promiseGuessApiLevel(serverAddress);
        loadData(promise, new Promise.UICallback<Integer>(getActivity()) {
            private void onApiLevelDecided(int apiLevel) {
                final Bundle arguments = getArguments();
                final String operatorId = arguments.getString(ARG_OPERATOR_ID);
                final boolean isAnonymousLogin = arguments.getBoolean(ARG_IS_ANONYMOUS_LOGIN);
                final boolean isLoginWithMacForOtt = arguments.getBoolean(ARG_IS_LOGIN_WITH_MAC_FOR_OTT);

                int actionTitleResId = UsernameFragment.this.onInfoAvailable(serverAddress, apiLevel, operatorId, isAnonymousLogin, isLoginWithMacForOtt);

                if (actionTitleResId != R.string.empty_message) {
                    UsernameFragment.this.guideToNext(
                            actionTitleResId,
                            serverAddress,
                            serverAddress,
                            arguments.getString(ARG_USERNAME),
                            arguments.getString(ARG_PASSWORD),
                            apiLevel,
                            operatorId,
                            null,
                            isAnonymousLogin,
                            isLoginWithMacForOtt
                    );
                }
            }

            @Override
            protected void onArrival(Integer value) {
                onApiLevelDecided(value);
            }

            @Override
            protected void onError(Exception e) {
                // An unknown host means the server name itself is wrong, so an error is shown and
                // the wizard stays put. Any other failure proceeds as level 4, which for an
                // unmanaged user leads to the account id screen.
                if (e instanceof UnknownHostException) {
                    UsernameFragment.this.showError(R.string.login_msg_er_server_unreachable);
                } else {
                    // fall back to API level 4
                    onApiLevelDecided(4);
                }
            }
        });
    }

    /**
     * Builds login data for the server and operator with no username, then requests the providers.
     * Zero providers shows an error. Exactly one is selected at once, skipping the list. Two or
     * more push the providers-list step with API level 9 and the list attached.
     */
    private void getOAuthProviders(final String serverAddress, final String operatorId) {
        SingleActivity activity = (SingleActivity) getActivity();
        String loginByUsernameType = getResources().getString(R.string.default_username_type);
        UsernameType usernameType = UsernameType.getByValue(loginByUsernameType);
        Bundle args = requireArguments();
        boolean isLoginWithMacForOtt = args.getBoolean(ARG_IS_LOGIN_WITH_MAC_FOR_OTT);
        LoginData loginData = activity.generateLoginData(serverAddress, "", null, usernameType, isLoginWithMacForOtt);
        loginData.setOperator(operatorId);

        loadData(ItvSession.getInstance().promiseOAuthProvidersM11(loginData),

                new Promise.UICallback<List<OAuthProvider>>(activity) {
                    @Override
                    protected void onArrival(final List<OAuthProvider> oAuthProviders) {
                        final int size = oAuthProviders.size();
                        if (size == 0) {
                            UsernameFragment.this.showError(R.string.login_msg_oauth_not_configured);
                            ItvLog.w(TAG, "No OAuth providers are configured for operator '%s' on server '%s'", operatorId, serverAddress);
                        } else if (size == 1) {
                            UsernameFragment.this.selectProvider(oAuthProviders.get(0));
                        } else {
                            final Bundle arguments = UsernameFragment.this.getArguments();

                            // create additional info text
                            final StringBuilder builder = new StringBuilder();
                            // The info text lists the server only when none is predefined, and the
                            // operator only when there is no predefined server or it differs from
                            // the built-in one. Example: a predefined server with the built-in
                            // operator gives "", which onCreateActions turns into "\n".
                            final boolean hasServerAddress = LoginUtils.hasPredefinedServer(activity);
                            if (!hasServerAddress) {
                                builder.append('\n');
                                builder.append(serverAddress);
                            }
                            if (!hasServerAddress || !getString(R.string.m11_operator_id).equals(operatorId)) {
                                builder.append('\n');
                                builder.append(operatorId);
                            }

                            UsernameFragment.this.guideToNext(
                                    R.string.login_lbl_title_providers_list, builder.toString(),
                                    serverAddress,
                                    arguments.getString(ARG_USERNAME),
                                    arguments.getString(ARG_PASSWORD),
                                    9,
                                    operatorId,
                                    oAuthProviders,
                                    arguments.getBoolean(ARG_IS_ANONYMOUS_LOGIN),
                                    arguments.getBoolean(ARG_IS_LOGIN_WITH_MAC_FOR_OTT));
                        }
                    }

                    @Override
                    protected void onError(final Exception e) {
                        ItvLog.e(TAG, "Unable to get OAuthProviders", e);
                        // A failed request, unlike an empty list, drops the whole wizard and
                        // starts over with a generic error.
                        UsernameFragment.this.restartGuideOnError();
                    }
                });
    }

    /**
     * Restarts the login guide with a generic error message.
     */
    private void restartGuideOnError() {
        // The restart keeps server, username, password, device id and the login flags, clears the
        // description and sets logout to true. It closes every guided step before adding the new
        // first step to R.id.main, so the back stack holds only the restarted wizard.
        SingleActivity activity = (SingleActivity) getActivity();
        final Bundle arguments = getArguments();

        UsernameFragment fragment = UsernameFragment.newInstance(getActivity(),
                "",
                arguments.getString(ARG_SERVER_ADDRESS),
                arguments.getString(ARG_USERNAME),
                arguments.getString(ARG_PASSWORD),
                R.string.rec_msg_er_generic,
                arguments.getString(ARG_DEVICE_ID),
                true,
                arguments.getBoolean(ARG_IS_ANONYMOUS_LOGIN),
                arguments.getBoolean(ARG_IS_LOGIN_WITH_MAC_FOR_OTT));

        activity.finishGuidedStepFragments();
        GuidedStepSupportFragment.add(activity.getSupportFragmentManager(), fragment, R.id.main);
    }

    /**
     * Leaves the wizard for the chosen provider: guided steps are closed and a loading fragment is
     * committed. The provider's login page URL reaches the activity's showCognitoFragment only
     * after a 100 ms delay on Promise.HANDLER.
     */
    private void selectProvider(OAuthProvider selectedProvider) {
        final SingleActivity activity = (SingleActivity) getActivity();

        activity.finishGuidedStepFragments();
        activity.beginTransaction(LoadingFragment.newInstance(true), "LoadingFragment", false).commit();

        Promise.HANDLER.postDelayed(() -> activity.showCognitoFragment(selectedProvider.getLoginPageUrl()), 100);
    }

    /**
     * Only the account id, password and server titles have their own hint strings; any other
     * title, such as the operator screen, is its own hint.
     */
    private int getHint(int titleResId) {
        int hintResId = titleResId;
        switch (titleResId) {
            case R.string.login_lbl_placeholder_accountID:
                hintResId = R.string.generic_lbl_user_id;
                break;
            case R.string.login_lbl_placeholder_password:
                hintResId = R.string.generic_lbl_pass;
                break;
            case R.string.login_lbl_placeholder_server:
                hintResId = R.string.login_lbl_server_address_ftv;
                break;
        }
        return hintResId;
    }
}
