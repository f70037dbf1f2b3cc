/*
 * Shows the device's user accounts as one Leanback row and turns a choice into a login handed to
 * SingleActivity. onCreate builds mAccounts from the session's users manager, stored accounts or
 * the "user_accounts" argument, and appends an add-user placeholder. onStart then does one of
 * three things: it re-creates a session for the initial user in overlay mode, it waits up to 30
 * seconds for internet, or it auto-logs in. sessionAndRequestAccountsFor fetches accounts through
 * a single cancellable promise, refreshes the row, subscribes to resync commands and can run a
 * follow-up step. Clicks lead to the add-user wizard, edit screens, a PIN check or login, and all
 * of these share currentUser, mAccounts and the force-request flag.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.UserMigrationType;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.BackNavigation;
import com.vallenex.itvfusion.tv.yourtv.CheckLoginPINFragment;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.login.user.AddUserErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.LoginCheckMasterPINFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.OnAccountSelectedListener;
import com.vallenex.itvfusion.tv.yourtv.login.user.OnWizardFinishListener;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the listener for PIN confirmation, wizard completion, account clicks, resync commands,
 * connectivity and the back key. A non-empty initialLoggedUserAccountId marks overlay mode, which
 * changes onStart, autoLogin, login and back handling.
 */
public class AccountListFragment extends BrandedSupportFragment implements OnPinConfirmationListener, OnWizardFinishListener,
        OnAccountSelectedListener, OnResyncCommandReceivedListener, ConnectionListener, BackNavigation {

    public static final String TAG = "AccountListFragment";
    /**
     * Both showLoadingFragment and hideLoadingFragment pass this tag, so a hide removes the
     * overlay this fragment showed.
     */
    private static final String ACCOUNT_LOADING_TAG = "AccountListFragmentLoading";

    /**
     * isOnTopOfBackstackWhenOpenedForExistingUser compares this name with the top back-stack
     * entry's name.
     */
    public static final String TAG_ON_TOP_BACKSTACK_ENTRY = "accountsListOnTop";
    /**
     * Argument keys are read in onCreate, except USER_ID_TO_BE_DELETED, which is read in onStart
     * on the first start only.
     */
    public static final String KEY_SKIP_AUTOLOGIN_ON_START = "skipAutologinOnStart";
    public static final String KEY_INITIAL_LOGGED_ACCOUNT_ID = "initialLoggedUserAccountId";
    public static final String KEY_DO_NOT_FORCE_REQUEST_ACCOUNT = "initiallyDoNotForceRequestAccount";
    public static final String USER_ID_TO_BE_DELETED = "userIdToBeDeleted";
    /**
     * The add-user placeholder is appended only while the real list has between 1 and 5 entries.
     */
    private static final int MAX_USERS_COUNT = 6;
    /**
     * Set true only when the first onStart finds no internet. While it is true,
     * onConnectionChanged calls autoLogin. login, autoLogin, the timeout runnable and onStop clear
     * it.
     */
    private boolean autoLoginOnInternet = false;
    /**
     * Cleared at the end of the first onStart, so session creation, user deletion and the internet
     * wait run once and not on every later start.
     */
    private boolean isInitialStart = true;

    private CustomObjectAdapter mCustomAccountAdapter;
    /**
     * Holds real accounts and may end with a placeholder whose account id is empty. Code tells the
     * two apart with TextUtils.isEmpty(getAccountId()).
     */
    private List<UserAccountObject> mAccounts;

    /**
     * The selected account. getLoginData reads its id and password, so that method and
     * sessionAndRequestAccountsFor need it to be non-null.
     */
    private UserAccountObject currentUser;
    private ItvSession session;

    private FrameLayout accountsView;
    private Presenter.ViewHolder viewHolder;
    private AccountListRowPresenter accountRowPresenter;
    private boolean subAccountsEnabled;
    private boolean disableRequiresPin;
    private boolean initiallyDoNotForceRequestAccount;
    private boolean skipAutologinOnStart;
    private String initialLoggedUserAccountId;
    private ConstraintLayout parentView;
    private TextView deviceId;
    /**
     * At most one account request is tracked. A new request or destroying the view cancels the
     * previous one.
     */
    private Promise<Pair<ItvSession.LoginData, List<UserAccountObject>>> requestAccountsPromise;
    /**
     * Held until the next login, which forwards it to the activity once. It is dropped when an
     * account response or error arrives.
     */
    private StbManager.ResyncCommand mResyncCommand;
    /**
     * Passed to session.requestAccounts and reset to false right after each call, so a true value
     * affects only the next request.
     */
    private boolean mForceRequestAccounts;
    /**
     * Set after a new account is added. The next login then wipes the users manager's accounts
     * before logging in.
     */
    private boolean wipeAccounts;
    private SwitchCompat switchDoNotShowThisScreen;

    /**
     * Posted after a resync command, after the session's resync delay. It forces a fresh account
     * request for the logged-in account, or for the primary account when there is no session.
     */
    private Runnable mAutoLoginForceRequestAccountsRunnable = new Runnable() {
        @Override
        public void run() {
            mForceRequestAccounts = true;
            sessionAndRequestAccountsFor(getAccountIdForSession(), null);
        }
    };

    /**
     * Ends the wait for internet. It does nothing once the fragment is detached or the wait was
     * already cleared. Otherwise it hides the loading overlay and shows the no-network screen if
     * there is still no connection. autoLogin also runs it directly when there is no current user.
     */
    private Runnable cancelWaitInternetRunnable = () -> {
        if (!isAdded() || !autoLoginOnInternet) {
            return;
        }
        autoLoginOnInternet = false;
        hideLoadingFragment();
        SingleActivity activity = (SingleActivity) getActivity();
        if (!SharedUtils.isConnectedToInternet(activity)) {
            activity.showNoNetworkScreen();
        }
    };

    /**
     * Reacts when this fragment's back-stack entry comes back on top, for example after a screen
     * opened above it is popped. If the session no longer belongs to the initial user, it
     * re-creates the session for that user.
     */
    private FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        private int backStackChangeCount = 0;
        @Override
        public void onBackStackChanged() {
            FragmentActivity activity = getActivity();
            // The counter includes the first change, and the condition below ignores that one, so
            // only the second and later changes are acted on.
            backStackChangeCount++;
            if (activity != null
                    && backStackChangeCount > 1
                    && isOnTopOfBackstackWhenOpenedForExistingUser()) {
                ItvLog.d(TAG, "onBackStackChangedListener TOP fragment is current fragment opened like overlay");

                // Nothing to do outside overlay mode, or when the session already belongs to the
                // initial user.
                if (TextUtils.isEmpty(initialLoggedUserAccountId) || isSessionWithInitialUser()) {
                    return; // session already created, fragment not needed to refresh anything
                }
                // find is 'initialLoggedUserAccountId' in accounts and create session again with it
                UserAccountObject initUser = findUserAccountById(mAccounts, initialLoggedUserAccountId);
                if (initUser != null) {
                    ItvLog.d(TAG, "onBackStackChangedListener Create session again with 'initialLoggedUserAccountId'=" + initialLoggedUserAccountId);
                    sessionAndRequestAccountsFor(initialLoggedUserAccountId, () -> {
                        if (!isAdded()) {
                            return;
                        }
                        if (activity instanceof SingleActivity) {

                        }
                    });
                } else {
                    ItvLog.d(TAG, "onBackStackChangedListener USER NOT FOUND(probably deleted) 'initialLoggedUserAccountId'=" + initialLoggedUserAccountId);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments the flags default to false and the initial user id to null. A null id
        // means normal, non-overlay mode.
        initiallyDoNotForceRequestAccount = getArguments() != null ?
                getArguments().getBoolean(KEY_DO_NOT_FORCE_REQUEST_ACCOUNT) : false;
        skipAutologinOnStart = getArguments() != null ?
                getArguments().getBoolean(KEY_SKIP_AUTOLOGIN_ON_START) : false;
        initialLoggedUserAccountId = getArguments() != null ?
                getArguments().getString(KEY_INITIAL_LOGGED_ACCOUNT_ID) : null;
        session = ItvSession.getInstance();
        subAccountsEnabled = getResources().getBoolean(R.bool.support_subaccounts);
        disableRequiresPin = getResources().getBoolean(R.bool.disable_requires_pin_on_sub_account_selection);
        // selectFirst must be false here. selectAccountIndex uses accountRowPresenter, which is
        // created only in onCreateView.
        updateAccount(getAccounts(), false);
        if (getActivity() != null) {
            // Registered in onCreate and removed in onDestroy, so the listener outlives view
            // re-creation.
            getActivity().getSupportFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = (ConstraintLayout) inflater.inflate(R.layout.account_selection_layout, container, false);
        deviceId = parentView.findViewById(R.id.deviceId);
        deviceId.setVisibility(View.VISIBLE);
        switchDoNotShowThisScreen = parentView.findViewById(R.id.switchDoNotShowThisScreen);
        installTitleView(inflater, parentView, savedInstanceState);
        ((BadgeTitleView) getTitleView()).showTitle(true);
        setTitle(getString(R.string.login_lbl_page_title));
        setBadgeDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null));
        setupAccountView();
        Button buttonSettings = parentView.findViewById(R.id.button_settings);
        Activity activity = getActivity();
        // The Wi-Fi settings button appears only when both the resource flag is on and the
        // platform can open Wi-Fi settings. Otherwise it keeps its layout visibility.
        if (shouldShowNetworkSettingsButton() && TvUtils.canOpenWiFiSettings(activity)) {
            buttonSettings.setVisibility(View.VISIBLE);
            buttonSettings.setOnClickListener(v -> {
                TvUtils.openWiFiSettings(activity);
            });
        }
        initShowSwitchUserScreenToggle();
        return parentView;
    }

    /**
     * Does nothing before the session has data or once the fragment is detached. It is called
     * after each successful account response.
     */
    private void updateDeviceId() {
        SessionDataManager data = session.getSessionData();
        if (data == null || !isAdded()) {
            return;
        }
        String formattedDeviceId = LoginUtils.getFormattedDeviceId(requireContext(), data.getDeviceId());
        deviceId.setText(formattedDeviceId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // currentUser is resolved either way. The row item is only focused in overlay mode.
        selectLastLoggedUser(!TextUtils.isEmpty(initialLoggedUserAccountId));
        AnalyticsEventListenerImpl.screenPresented("SelectUser");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forcing is the default on every start. The "do not force" argument cancels it only on
        // the first start, because that flag is cleared here.
        mForceRequestAccounts = true;
        if (initiallyDoNotForceRequestAccount) {
            initiallyDoNotForceRequestAccount = false;
            mForceRequestAccounts = false;
        }
        if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
            // prevent create a session multiple times
            if (isInitialStart) {
                // Assumes arguments exist in overlay mode. A pending deletion takes the place of
                // session creation, because deleteUser creates a session with the primary account
                // itself when needed.
                String userIdToBeDeleted = getArguments().getString(USER_ID_TO_BE_DELETED);
                if(!TextUtils.isEmpty(userIdToBeDeleted)) {
                    deleteUser(userIdToBeDeleted);
                } else {
                    sessionAndRequestAccountsFor(initialLoggedUserAccountId, null);
                }
            }
        } else if (!SharedUtils.isConnectedToInternet(AndroidTvApp.getInstance())) {
            if (isInitialStart) {
                autoLoginOnInternet = true;
                showLoadingFragment();
                getView().postDelayed(cancelWaitInternetRunnable, 30 * DateUtils.SECOND_IN_MILLIS);
            }
        } else {
            // Auto-login runs unless the skip argument is set. The auto-login-last-logged-account
            // preference overrides that skip.
            if (!skipAutologinOnStart || LoginUtils.isAutoLoginLastLoggedAccount(SingleActivity.getLoginPreferences(getActivity()))) {
                autoLogin();
            }
        }
        isInitialStart = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the layout focus so D-pad input reaches the account row after returning to this
        // screen.
        if (!parentView.hasFocus()) {
            parentView.requestFocus();
        }
    }

    @Override
    public void onStop() {
        // Hides only the overlay that the internet wait showed. The flags and pending runnables
        // are cleared so that neither the timeout nor a resync refresh fires while stopped.
        if (autoLoginOnInternet) {
            hideLoadingFragment();
        }
        autoLoginOnInternet = false;
        getView().removeCallbacks(mAutoLoginForceRequestAccountsRunnable);
        getView().removeCallbacks(cancelWaitInternetRunnable);

        // StbManager.getInstance can throw InstantiationException. It is caught and ignored so
        // onStop still finishes.
        try {
            StbManager.getInstance().removeOnResyncCommandReceivedListener();
        } catch (java.lang.InstantiationException e) {
            // Ignore
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a late account response from updating views that no longer exist.
        cancelRequestAccountsPromise();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
        }
        super.onDestroy();
    }

    /**
     * Builds the row by hand instead of through a Leanback rows fragment. The presenter creates a
     * view holder inside accountsView and binds a ListRow around the adapter, and the adapter is
     * then filled from mAccounts. AccountPresenter gets this fragment as its click listener.
     */
    private void setupAccountView() {
        accountsView = parentView.findViewById(R.id.accounts_view);
        accountRowPresenter = new AccountListRowPresenter(0,false);
        accountRowPresenter.setShadowEnabled(false);
        accountRowPresenter.setSelectEffectEnabled(true);
        viewHolder = accountRowPresenter.onCreateViewHolder(accountsView);
        mCustomAccountAdapter = new CustomObjectAdapter(new AccountPresenter(getActivity(),this,initialLoggedUserAccountId));
        ListRow row = new ListRow(null, mCustomAccountAdapter);
        accountRowPresenter.onBindViewHolder(viewHolder, row);
        mCustomAccountAdapter.replaceAll(mAccounts);
        accountsView.addView(viewHolder.view);
        adjustAccountLayout();
    }


    private void login(boolean requirePin) {
        // Skips login once instance state is saved, so no login or fragment change starts after
        // onSaveInstanceState.
        if (isStateSaved()) {
            return;
        }
        autoLoginOnInternet = false;
        hideLoadingFragment();
        if (wipeAccounts) {
            session.getUsers().wipeAccounts();
            wipeAccounts = false;
        }
        if (getActivity() != null) {
            SingleActivity activity = (SingleActivity) getActivity();
            activity.setAccountSelected(true);
            // In overlay mode the newly chosen user's login data is saved before the activity logs
            // in.
            if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
                session.saveLoginData(getLoginData());
            }
            activity.login(getLoginData(), initialLoggedUserAccountId, requirePin, false);
            // Completes the activity's pending account selection with the chosen user. A resync
            // command held meanwhile is forwarded once and then cleared.
            activity.getSelectAccountPromise().resolve(Promise.forValue(this.currentUser));
            if (mResyncCommand != null) {
                activity.onResyncCommandReceived(mResyncCommand);
                mResyncCommand = null;
            }
        }
    }

    /**
     * Tries three sources in order: the users manager's in-memory accounts, the stored accounts
     * after initStoredAccounts, and the "user_accounts" argument. A missing argument parses as
     * "[]". The result is still null if the JSON fails to parse.
     */
    private List<UserAccountObject> getAccounts() {
        List<UserAccountObject> accounts = session.getUsers().getAccounts();
        if (accounts == null) {
            session.getUsers().initStoredAccounts();
            accounts = session.getUsers().getAccounts();
        }
        if (accounts == null) {
            // fall back to the accounts passed in the arguments
            try {
                String accountsString = getArguments().getString("user_accounts", "[]");
                accounts = UserAccountObject.parseFromJSONArray(new JSONArray(accountsString), true);
            } catch (JSONException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
        return accounts;
    }

    /**
     * Picks the account to mark as current. The "lastSuccessfulLogin" argument is looked up in the
     * users manager, an already set currentUser takes precedence, and the match is found by id in
     * mAccounts. Without a match the first entry is used, which is a real account because the
     * placeholder is only ever appended last.
     */
    private void selectLastLoggedUser(boolean selectAccount) {
        String accountId = getArguments().getString("lastSuccessfulLogin", null);
        UserAccountObject account = null;
        UsersDataManager users = session.getUsers();
        if (accountId != null && users.areAccountsAvailable()) {
            account = users.getCurrentAccount(accountId);
        }

        if (currentUser != null) {
            account = currentUser;
        }
        if (account != null &&
                mAccounts != null) {
            for (int i = 0; i < this.mAccounts.size(); i++) {
                if (this.mAccounts.get(i).getAccountId().equals(account.getAccountId())) {
                    // Clamps the index to the adapter's last position. For example, a match at i =
                    // 4 with an adapter of 3 items selects index 2, and currentUser becomes
                    // mAccounts.get(2).
                    int index = i > mCustomAccountAdapter.size() - 1 ? mCustomAccountAdapter.size() - 1 : i;
                    if (selectAccount) {
                        selectAccountIndex(index);
                    }
                    this.currentUser = this.mAccounts.get(index);
                    break;
                }
            }
        }
        if (currentUser == null) {
            if (selectAccount) {
                selectAccountIndex(0);
            }
            if (mAccounts != null && !mAccounts.isEmpty()) {
                this.currentUser = this.mAccounts.get(0);
            }
        }
    }


    /**
     * Takes the server URL, device name, full server URL and MAC-login flag from the arguments,
     * and the account id and password from currentUser. It then applies the session's saved login
     * data through setVars.
     */
    private ItvSession.LoginData getLoginData() {
        final Bundle args = getArguments();
        String serverUrl = args.getString("server_url");

        return new ItvSession.LoginData(serverUrl, currentUser.getAccountId(), currentUser.getPassword(),
                args.getString("device_name"), SessionDataManager.UsernameType.ACCOUNT_ID,
                subAccountsEnabled, args.getString("full_server_url"), UserMigrationType.NONE,
                args.getBoolean("use_mac_login_for_ott")).setVars(ItvSession.getInstance().getSavedLoginData());
    }

    private boolean shouldAutoLogin(Bundle args) {
        boolean shouldAutoLogin = args.getBoolean("auto_login");
        return currentUser != null && shouldAutoLogin;
    }

    /**
     * In overlay mode onStart already handled the session. Otherwise the current user may switch
     * to the last logged account. With the "auto_login" argument, login is posted while the view
     * is hidden. Without it, a session is created for the first account from getAccounts.
     */
    private void autoLogin() {
        if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
            return; // handled in onStart()
        }
        updateCurrentUserIfNeeded();
        if (currentUser == null) {
            cancelWaitInternetRunnable.run();
            return;
        }
        autoLoginOnInternet = false;
        final Bundle args = getArguments();
        if (shouldAutoLogin(args)) {
            // The row is hidden while the login step runs. The login is posted, so it runs after
            // the current message and not inside onStart or a connectivity callback.
            getView().setVisibility(View.INVISIBLE);
            getView().post(() -> login(false));
        } else {
            sessionAndRequestAccountsFor(getAccounts().get(0).getAccountId(), null);
        }
    }

    /**
     * Unsubscribes before cancelling, so this fragment's callback is not run for the cancelled
     * request.
     */
    private void cancelRequestAccountsPromise() {
        if (requestAccountsPromise != null) {
            requestAccountsPromise.unsubscribe(this);
            requestAccountsPromise.cancel();
            requestAccountsPromise = null;
        }
    }

    /**
     * If the deleted account was current, the primary account becomes current. If it was the
     * overlay's initial user, the last logged user and logged-in flag are cleared and the primary
     * account's login data is saved. getLoginData needs a primary account to be present. The list
     * is then reloaded and its first item selected.
     */
    public void onUserAccountDeleted(String accountId) {
        if (accountId != null) {
            String currentAccountId = currentUser != null ? currentUser.getAccountId() : null;
            if (accountId.equals(currentAccountId)) {
                currentUser = getPrimaryAccount();
            }
        }
        if (accountId != null
                && accountId.equals(initialLoggedUserAccountId)) {
            SharedPreferences prefs = SingleActivity.getLoginPreferences(getActivity());
            LoginUtils.clearLastLoggedUser(prefs);
            LoginUtils.setLoggedIn(prefs, false);
            currentUser = getPrimaryAccount();
            ItvSession.LoginData savedLoginData = getLoginData();
            session.saveLoginData(savedLoginData);
        }
        updateUserAccountsList(getAccounts(), true);
    }

    /**
     * Removal is sent with the primary account's PIN. When there is no session account, or the
     * session belongs to the user being deleted, a session for the primary account is created
     * first and the removal runs in its success callback. Otherwise it runs at once.
     */
    public void deleteUser(final String userId) {
        // refresh accounts because of possible session with earlier account Id(not primary) was created
        // to login for further login primary account should be used
        Runnable removeAccountRunnable = new Runnable() {
            @Override
            public void run() {
                session.getEdgeManager().removeAccountPromise(userId, session.getUsers().getPrimaryAccount().getPIN())
                        .subscribe(new Promise.UICallback<String>(getActivity()) {
                    @Override
                    protected void onArrival(final String result) {
                        // The id returned by the removal call is the one removed locally. The
                        // refresh then uses the requested userId.
                        session.getUsers().removeAccount(result);
                        onUserAccountDeleted(userId);
                    }

                    @Override
                    protected void onError(Exception cause) {
                        ErrorActivity.showError(getActivity(), R.string.error_account_delete);
                    }
                });
            }
        };

        UserAccountObject currentAccount = session.getSessionData().getCurrentAccount();
        if(currentAccount == null || currentAccount.getAccountId().equals(userId)) {
            sessionAndRequestAccountsFor(session.getUsers().getPrimaryAccount().getAccountId(), removeAccountRunnable);
        } else {
            removeAccountRunnable.run();
        }
    }

    /**
     * Rebuilds mAccounts, with the placeholder if there is room, and hands it to the adapter. It
     * then re-resolves the current user and re-lays out the grid.
     */
    private void updateUserAccountsList(List<UserAccountObject> userAccountsList, boolean selectFirst) {
        ItvLog.d(TAG, "updateUserAccountsList, userAccountsList=" + userAccountsList.size());
        updateAccount(userAccountsList, selectFirst);
        mCustomAccountAdapter.replaceAll(mAccounts);
        selectLastLoggedUser(!TextUtils.isEmpty(initialLoggedUserAccountId));
        adjustAccountLayout();
    }

    /**
     * Has an effect only in overlay mode. It re-creates the session for the initial user and
     * reloads the accounts.
     */
    public void tryRefreshAccounts() {
        if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
            sessionAndRequestAccountsFor(initialLoggedUserAccountId, null);
        }
    }

    /**
     * Central account refresh. It creates or reuses a session for accountId, fetches the accounts,
     * rebuilds the row and then runs the optional runnable. With no current user there is no login
     * data to copy, so it posts a back press and leaves the screen.
     */
    private void sessionAndRequestAccountsFor(String accountId, Runnable runnable) {
        if (currentUser == null) {
            ItvLog.d(TAG, "sessionAndRequestAccountsFor(), currentUser is null, return!");
            if (getActivity() != null
                    && accountsView != null) {
                accountsView.post(() -> getActivity().getOnBackPressedDispatcher().onBackPressed());
            }
            return;
        }
        final ItvSession.LoginData loginData = getLoginData();
        // The password, device, server URLs and flags come from currentUser's login data. Only the
        // account id is replaced, the migration type is set to NONE and the remaining values are
        // carried over by setVars.
        ItvSession.LoginData data = new ItvSession.LoginData(loginData.getServerUrl(), accountId, loginData.password,
                loginData.device, loginData.type, loginData.subAccountsEnabled, loginData.fullServerUrl,
                UserMigrationType.NONE, loginData.isLoginWithMacForOtt).setVars(loginData);
        showLoadingFragment();
        cancelRequestAccountsPromise();
        // Cancelling first leaves only this request's callback able to update the list.
        requestAccountsPromise = session.requestAccounts(data, mForceRequestAccounts);
        requestAccountsPromise.subscribe(new Promise.UICallback<Pair<ItvSession.LoginData, List<UserAccountObject>>>(this) {
            @Override
            protected void onArrival(Pair<ItvSession.LoginData, List<UserAccountObject>> pair) {
                ItvLog.d(TAG, "sessionAndRequestAccountsFor onArrival");
                mResyncCommand = null;
                hideLoadingFragment();
                // selectFirst is false, so the current user is kept or resolved again through
                // selectLastLoggedUser instead of jumping to index 0.
                updateUserAccountsList(pair.second, false);
                subscribeForResync();
                updateDeviceId();
                if (runnable != null) {
                    runnable.run();
                }
            }

            @Override
            protected void onError(Exception cause) {
                ItvLog.d(TAG, "sessionAndRequestAccountsFor onError cause=" + cause);
                mResyncCommand = null;
                hideLoadingFragment();
                FragmentActivity activity = getActivity();
                if (activity instanceof SingleActivity) {
                    SingleActivity singleActivity = (SingleActivity) activity;
                    // This local list shadows the field. It is re-read from getAccounts so the
                    // error path can tell whether any accounts are known.
                    List<UserAccountObject> mAccounts = getAccounts();
                    if (mAccounts != null && mAccounts.size() != 0) {
                        if (!SharedUtils.isConnectedToInternet(activity)) {
                            singleActivity.showNoNetworkScreen();
                        } else if (singleActivity.isForceAppUpdateError(EdgeCommError.getMessageForError(cause))) {
                            if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {
                                singleActivity.restartActivityAndForgetHome();
                            } else {
                                singleActivity.showUpdateScreen(cause);
                            }
                        } else {
                            showError(R.string.profiles_msg_er_user_load);
                        }
                    } else {
                        // With no known accounts the activity's pending selection fails with this
                        // cause, and the activity restarts with the load error message.
                        singleActivity.getSelectAccountPromise().resolve(Promise.forError(cause));
                        singleActivity.restartActivity(R.string.profiles_msg_er_user_load);
                    }
                }
            }
        });
        // Reset after the request is sent, so forcing applies to exactly one request.
        mForceRequestAccounts = false;
    }

    public void finishGuidedStepFragments() {
        // Closes the whole guided-step stack that is open on top, such as the PIN screen, if one
        // is shown.
        GuidedStepSupportFragment fragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getActivity().getSupportFragmentManager());
        if (fragment != null) {
            fragment.finishGuidedStepSupportFragments();
        }
    }

    /**
     * Runs when the PIN is confirmed. The guided steps are closed first, then login runs without
     * asking for the PIN again.
     */
    @Override
    public void onSuccess() {
        finishGuidedStepFragments();
        login(false);
    }

    private void checkPin() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // A second PIN screen is not stacked when one is already the current guided step.
        boolean fragmentAdded = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragmentManager) instanceof CheckLoginPINFragment;
        if (!fragmentAdded) {
            GuidedStepSupportFragment.add(fragmentManager, CheckLoginPINFragment.newInstance(currentUser.getPIN(), this));
        }
    }

    private void updateAccount(List<UserAccountObject> userAccounts, boolean selectFirst) {
        // Copies the input, or uses an empty list when it is null. Worked example: 0 accounts
        // gives an empty row with no add button, 3 accounts give 4 entries with the button last,
        // and 6 accounts give 6 entries and no button.
        mAccounts = userAccounts != null ? new ArrayList<>(userAccounts) : new ArrayList<>();
        if(mAccounts.size() < AccountListFragment.MAX_USERS_COUNT && mAccounts.size() > 0) {
            mAccounts.add(getAddUserButton());
        }
        if (selectFirst) {
            selectFistItemOnDeletion();
        }
    }

    private void selectFistItemOnDeletion() {
        selectAccountIndex(0);
    }

    /**
     * Uses Leanback's select task on the row view holder made by setupAccountView, so it needs
     * onCreateView to have run first.
     */
    private void selectAccountIndex(int index) {
        ItvLog.d(TAG, "selectAccountIndex(): " + index);
        new ListRowPresenter.SelectItemViewHolderTask(index)
                .run(accountRowPresenter.getCreatedRowViewHolder());
    }

    /**
     * A placeholder entry with only a name set. Its account id stays empty, which is how clicks
     * and list updates recognise it.
     */
    private UserAccountObject getAddUserButton() {
        UserAccountObject object = new UserAccountObject();
        object.setName(getString(R.string.profiles_btn_add_user));
        return object;
    }

    private void showUserCreationWizard() {
        // The wizard opens behind a master PIN check using the primary account's PIN, and this
        // fragment receives onFinish.
        GuidedStepSupportFragment.add(getActivity().getSupportFragmentManager(),
                LoginCheckMasterPINFragment.newInstance(getPrimaryAccount().getPIN(), null, this, mAccounts, getInitialDefaultUser()));
    }

    /**
     * Returns null when mAccounts is empty. Otherwise it wraps the primary account in a new
     * UserAccountObject built with the flag true.
     */
    private UserAccountObject getInitialDefaultUser () {
        if (mAccounts != null && mAccounts.size() > 0) {
            return new UserAccountObject(getPrimaryAccount(), true);
        }
        return null;
    }

    /**
     * Runs when the add-user wizard finishes. The account is created on the backend with the
     * primary PIN. On success it is inserted before the placeholder, selected, written into the
     * arguments and added to the users manager, and next login wipes the stored accounts. On
     * failure the error fragment is shown.
     */
    @Override
    public void onFinish(final UserAccountObject object) {
        showLoadingFragment();
        session.getEdgeManager().addAccountPromise(object, getPrimaryAccount().getPIN()).subscribe(new Promise.UICallback<UserAccountFullInfo>(getActivity()) {
            @Override
            protected void onArrival(UserAccountFullInfo result) {
                result.setIsNewlyCreated(true);
                addNewAccountToList(result);
                mCustomAccountAdapter.replaceAll(mAccounts);
                // The new account is the last real entry. With 3 accounts the list becomes 4 real
                // entries plus the placeholder, so index = 5 - 2 = 3. With 5 accounts there are 6
                // entries and no placeholder, so index = 6 - 1 = 5.
                final int index = TextUtils.isEmpty(mAccounts.get(mAccounts.size() - 1).getAccountId()) ? mAccounts.size() - 2 : mAccounts.size() - 1;
                currentUser = mAccounts.get(index);
                // Posted so the selection runs after the adapter change.
                accountsView.post(() -> selectAccountIndex(index));
                wipeAccounts = true;
                try {
                    // The placeholder is left out of the JSON so the "user_accounts" fallback in
                    // getAccounts holds only real accounts.
                    JSONArray accountsJsonList = TextUtils.isEmpty(mAccounts.get(mAccounts.size() - 1).getAccountId()) ? ItvList.toJSONArray(mAccounts.subList(0, mAccounts.size() - 1)) : ItvList.toJSONArray(mAccounts);
                    Bundle args = getArguments();
                    args.putString("user_accounts", accountsJsonList.toString());
                    setArguments(args);
                } catch (JSONException ex) {
                    // Ignore
                }
                session.getUsers().addAccount(result);
                hideLoadingFragment();
                adjustAccountLayout();
            }

            @Override
            protected void onError(Exception cause) {
                hideLoadingFragment();
                showError(R.string.profiles_msg_descrp_creation_failed);
            }
        });
    }

    @Override
    public boolean shouldShowRatingsScreens() {
        return getResources().getBoolean(R.bool.show_ratings_in_add_user_flow);
    }

    private boolean shouldShowNetworkSettingsButton() {
        return getResources().getBoolean(R.bool.enable_switch_user_network_option);
    }


    /**
     * Registers only when session data exists and reports resync support. It creates the
     * StbManager if needed, then registers this fragment for resync commands and the session's EAS
     * controller for EAS commands. Instantiation failures are ignored.
     */
    private void subscribeForResync() {
        ItvLog.d(TAG, "subscribeForResync");
        ItvSession session = ItvSession.getInstance();
        SessionDataManager data = session.getSessionData();
        ItvEdgeManager edgeManager = ItvSession.getInstance().getEdgeManager();
        if (data != null && data.hasResync()) {
            try {
                SingleActivity.ensureStbManager(getActivity(), data, edgeManager);
                StbManager instance = StbManager.getInstance();
                instance.setOnResyncCommandReceivedListener(this);
                instance.setOnEASCommandReceivedListener(session.getEasController());
                ItvLog.d(TAG, "subscribeForResync success");
            } catch (java.lang.InstantiationException e) {
                // Ignore exception
            }
        }
    }

    /**
     * Returns the first entry flagged as primary, or null when there is no list or no such entry.
     */
    private UserAccountObject getPrimaryAccount() {
        if (mAccounts == null) {
            return null;
        }
        for (UserAccountObject account : mAccounts) {
            if (account.isPrimaryAcc()) {
                return account;
            }
        }
        return null;
    }

    /**
     * Needs a primary account in mAccounts.
     */
    private String getPrimaryAccountId() {
        return getPrimaryAccount().getAccountId();
    }

    private String getLoggedUserAccountId() {
        if (session.getSessionData() != null) {
            return session.getSessionData().getAccountId();
        }
        return null;
    }

    /**
     * Prefers the account of the current session and falls back to the primary account only when
     * there is no session data or it has no account id.
     */
    private String getAccountIdForSession() {
        String loggedAccountId = getLoggedUserAccountId();
        if (loggedAccountId != null) {
            return loggedAccountId;
        }
        return getPrimaryAccountId();
    }

    /**
     * The session goes to the logged-in account when there is one. The primary account is used
     * only as a fallback.
     */
    private void processLoginPrimaryUser(Runnable onSuccessRunnable) {
        sessionAndRequestAccountsFor(getAccountIdForSession(), onSuccessRunnable);
    }

    /**
     * Outside overlay mode, the add-user placeholder and edit actions first need a fresh session
     * and account list. The click is then handled in that request's success callback. Plain
     * selections, and every click in overlay mode, are handled at once.
     */
    @Override
    public void onAccountClicked(UserAccountObject object, boolean isEditAction) {
        Runnable onSuccessRunnable = () -> processAccountItemClick(object, isEditAction);
        boolean needTempSessionWithPrimaryAccount = TextUtils.isEmpty(object.getAccountId()) || isEditAction;
        // create session & request with primary account
        if (TextUtils.isEmpty(initialLoggedUserAccountId) && needTempSessionWithPrimaryAccount) {
            processLoginPrimaryUser(onSuccessRunnable);
        } else {
            onSuccessRunnable.run();
        }
    }

    /**
     * Routes a click. An empty id opens the add-user wizard. An edit opens the main or sub-account
     * editor. A selection returns to the previous screen, checks the PIN or logs in.
     */
    private void processAccountItemClick(UserAccountObject object, boolean isEditAction) {
        currentUser = object;
        if (TextUtils.isEmpty(currentUser.getAccountId())) {
            showUserCreationWizard();
        } else if (isEditAction) {
            if (currentUser.isPrimaryAcc()) {
                editMainAccount();
            } else {
                editSubAccount();
            }
        } else {
            // the initial user is selected again while its session is still active
            if (!TextUtils.isEmpty(initialLoggedUserAccountId) &&
                    currentUser != null &&
                    initialLoggedUserAccountId.equals(currentUser.getAccountId()) &&
                    // in this case we need to close activity and select earlier screen(dashboard/main menu)
                    initialLoggedUserAccountId.equals(getLoggedUserAccountId())) {
                FragmentActivity activity = getActivity();
                if (activity instanceof SingleActivity) {
                    ((SingleActivity) activity).backFromAccountsListOnTop(true);
                }
                return;
            }
            // The resource flag can turn off the PIN prompt even for accounts that require login.
            if (currentUser.isLoginRequired() && !disableRequiresPin) {
                checkPin();
            } else {
                login(false);
            }
        }
    }

    /**
     * Drops every entry with an empty id, meaning the placeholder, and appends the new account.
     * updateAccount then re-adds the placeholder if there is room.
     */
    private void addNewAccountToList(UserAccountObject account) {
        List<UserAccountObject> newAccounts = new ArrayList<>();
        for (UserAccountObject acc : mAccounts) {
            if (!TextUtils.isEmpty(acc.getAccountId())) {
                newAccounts.add(acc);
            }
        }
        newAccounts.add(account);
        updateAccount(newAccounts, false);
    }

    private void hideLoadingFragment() {
        LoadingFragment.hideLoadingFragment(getActivity(), ACCOUNT_LOADING_TAG, false);
    }

    private void showLoadingFragment() {
        LoadingFragment.showLoadingFragment(getActivity(), ACCOUNT_LOADING_TAG, R.id.choose_account_view, false);
    }

    /**
     * Replaces whatever the choose_account_view container holds with the error fragment, using a
     * plain commit.
     */
    private void showError(int error) {
        AddUserErrorFragment errorFragment = AddUserErrorFragment.newInstance(error);
        getActivity().getSupportFragmentManager().beginTransaction().
                replace(R.id.choose_account_view, errorFragment, "AddUserErrorFragment").commit();
    }

    private void editMainAccount() {
        // The main account is edited after a check against its own PIN. The null listener means no
        // onFinish callback for this flow.
        GuidedStepSupportFragment.add(getActivity().getSupportFragmentManager(), LoginCheckMasterPINFragment.newInstance(currentUser.getPIN(),
                currentUser, null, mAccounts, getInitialDefaultUser()));
    }

    private void editSubAccount() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Sub-accounts that need login are edited behind the primary account's PIN. The others
        // open profile settings directly.
        if (currentUser.isLoginRequired()) {
            GuidedStepSupportFragment.add(fragmentManager, LoginCheckMasterPINFragment.newInstance(getPrimaryAccount().getPIN(),
                    currentUser, null, mAccounts, getInitialDefaultUser()));
        } else {
            GuidedStepSupportFragment.add(fragmentManager, ProfileSettingsFragment.newInstance(currentUser,
                    getPrimaryAccount().getPIN(), mAccounts));
        }
    }

    /**
     * Repeats the start-up decision: skipped in overlay mode, otherwise auto-login or a session
     * for the first account.
     */
    public void refresh() {
        autoLogin();
    }

    /**
     * Sends the current mAccounts to the adapter again without rebuilding or re-fetching it.
     */
    public void reloadUserDataOnEdit() {
        mCustomAccountAdapter.replaceAll(mAccounts);
    }

    @Override
    public void onResyncCommandReceived(StbManager.ResyncCommand command) {
        ItvLog.d(TAG, "Resync command received: " + command.toString());
        // GENERAL, DEVICE and ACCOUNT commands are stored and start a delayed forced refresh.
        // Other types are ignored.
        switch (command.getType()) {
            case GENERAL:
            case DEVICE:
            case ACCOUNT:
                mResyncCommand = command;
                if (getView() != null) {
                    // Removing before posting debounces refreshes: several commands within the
                    // resync delay lead to one refresh, timed from the last command.
                    getView().removeCallbacks(mAutoLoginForceRequestAccountsRunnable);
                    getView().postDelayed(mAutoLoginForceRequestAccountsRunnable, ItvSession.getInstance().getResyncDelay());
                }
                break;
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (!isAdded()) {
            return;
        }
        // Acts only while the start-up internet wait is still active.
        if (autoLoginOnInternet && connected) {
            autoLogin();
        }
    }

    /**
     * Returns false outside overlay mode so the caller handles back. In overlay mode back is
     * always consumed. If the session is still the initial user's, or there are no accounts, it
     * returns to the previous screen. Otherwise it logs the initial user in again, and if that
     * user no longer exists nothing happens.
     */
    @Override
    public boolean handleBackKey() {
        if (!TextUtils.isEmpty(initialLoggedUserAccountId)) {

            boolean currentUserChanged = !isSessionWithInitialUser();

            ItvLog.d(TAG, "handleBackKey currentUserChanged=" + currentUserChanged
                    + ", currentUser.getAccountId()=" + getLoggedUserAccountId()
                    + ", initialLoggedUserAccountId=" + initialLoggedUserAccountId);

            if (!currentUserChanged || mAccounts == null || mAccounts.size() <= 0) {
                FragmentActivity activity = getActivity();
                if (activity instanceof SingleActivity) {
                    ((SingleActivity) activity).backFromAccountsListOnTop(false);
                }
                return true;
            }

            // find is 'initialLoggedUserAccountId' in accounts
            UserAccountObject initUser = findUserAccountById(mAccounts, initialLoggedUserAccountId);
            if (initUser != null) {
                currentUser = initUser;
                ItvLog.d(TAG, "handleBackKey login() currentUser=" + currentUser.getAccountId());
                // initUser was found by initialLoggedUserAccountId, so this comparison is true and
                // login is asked to require the PIN.
                login(initialLoggedUserAccountId.equals(currentUser.getAccountId()));
                return true;
            }
            // case: initial user probably deleted, need to disable back
            ItvLog.d(TAG, "handleBackKey, 'initialLoggedUserAccountId' not found (probably deleted), Disable back key");
            return true;
        }
        return false;
    }

    /**
     * Linear search by account id. Returns null for a null or empty list, or when no entry
     * matches.
     */
    private static UserAccountObject findUserAccountById(List<UserAccountObject> accounts, String accountId) {
        if (accounts != null && accounts.size() > 0) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).getAccountId().equals(accountId)) {
                    return accounts.get(i);
                }
            }
        }
        return null;
    }

    /**
     * True only when the top back-stack entry carries this fragment's overlay name. It is false
     * when there is no activity or the stack is empty.
     */
    public boolean isOnTopOfBackstackWhenOpenedForExistingUser() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            if (backStackEntryCount > 0) {
                FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
                return TAG_ON_TOP_BACKSTACK_ENTRY.equals(backStackEntry.getName());
            }
        }
        return false;
    }

    /**
     * @return true if 'initialLoggedUserAccountId' is not null(AccountListFragment displays as overlap), otherwise false
     */
    public boolean isWithInitialLoggedUser() {
        return !TextUtils.isEmpty(initialLoggedUserAccountId);
    }

    /**
     * @return true if session created with selected 'initialLoggedUserAccountId', otherwise false
     */
    public boolean isSessionWithInitialUser() {
        return !TextUtils.isEmpty(initialLoggedUserAccountId)
                && initialLoggedUserAccountId.equals(getLoggedUserAccountId());
    }

    /**
     * When the feature is on, the switch shows the stored "notShowSwitchUserScreenOnResume" value,
     * defaulting to a resource, and writes each change back with apply. Otherwise the switch is
     * hidden.
     */
    private void initShowSwitchUserScreenToggle() {
        if (ItvSession.getInstance().isShowSwitchUsersScreenOnResumeEnabled()) {
            if (getActivity() != null) {
                switchDoNotShowThisScreen.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getBoolean("notShowSwitchUserScreenOnResume", getActivity().getResources().getBoolean(R.bool.not_switch_user_on_resume)));
                switchDoNotShowThisScreen.setOnCheckedChangeListener((buttonView, isChecked) ->
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putBoolean("notShowSwitchUserScreenOnResume", isChecked).apply());
                switchDoNotShowThisScreen.setVisibility(View.VISIBLE);
            }
        } else {
            switchDoNotShowThisScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Applies only when the preference asks to auto-login the last logged account and a different
     * user is current. If the last logged id is not in mAccounts, currentUser is left unchanged.
     */
    private void updateCurrentUserIfNeeded() {
        SharedPreferences preferences = SingleActivity.getLoginPreferences(getActivity());
        String lastLoggedId = LoginUtils.getLastLoggedAccountId(preferences);
        if (LoginUtils.isAutoLoginLastLoggedAccount(preferences)
                && currentUser != null && !currentUser.getAccountId().equals(lastLoggedId)) {
            for (UserAccountObject account : mAccounts) {
                if (account.getAccountId().equals(lastLoggedId)) {
                    currentUser = account;
                    return;
                }
            }
        }
    }

    private void adjustAccountLayout() {
        ItvLog.d(TAG, "adjustAccountLayout");
        // Skipped until setupAccountView has created the presenter and adapter, as when this runs
        // during onCreate.
        if (accountRowPresenter != null && mCustomAccountAdapter != null) {
            accountRowPresenter.adjustGridLayout();
        }
    }
}
