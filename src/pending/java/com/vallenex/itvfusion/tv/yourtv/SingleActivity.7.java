package com.vallenex.itvfusion.tv.yourtv;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeButton;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.models.ThinkStuffSettings;
import com.vallenex.android.multiscreen.ItvAndroidStationaryDevice;
import com.vallenex.android.multiscreen.ItvAndroidStbDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.pushnotifications.PushNotificationsCache;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.aicompanion.onboarding.AiOnboardingHelper;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.login.NoInternetErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.login.UsernameFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.NotificationConfig;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgView;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import java.util.ArrayList;
import java.util.List;

public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider,
        Promise.Hopeful, ActionListener, SessionExpireListener, PlaybackHandler.ParentalChecker,
        PlaybackFragment.PlaybackDelegate, KeypadChannelSwitchView.Callbacks,
        TrackingDataManager.StreamStatusListener, ConnectionListener,
        OnResyncCommandReceivedListener, SearchFragment.Callbacks,
        EpgView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {

    private final static boolean APPLICATION_STRIPE_SHOW_ALL_OPENS_APPS = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.applications_stripe_show_all_opens_device_apps);

    /**
     * Static, so both promises outlive any single activity instance and a recreated activity keeps
     * the same pending login and account selection.
     */
    private static Promise<ItvSession.LoginData> mLoginPromise;
    private static Promise<UserAccountObject> mSelectAccountPromise;

    private boolean mManagedDevices;
    private ManagerHolder managers;
    private ItvSession session;
    private boolean mAccountSelected;
    private RecentlyWatchedChannelsFragment recentlyWatchedFragment;

    private Promise<PushNotificationPayload> mLatestNotificationPromise;

    private List<UserAccountObject> users = null;
    private boolean isAnonymousLogin = false;
    private boolean skipAnonymousLogin = false;
    private boolean enableAssistedLogin = false;
    private String anonymousToken;
    private boolean saveEachPassword;
    private boolean isLoginWithMacForOtt;

    private PlaybackFragment playbackFragment;

    private Promise<ThinkStuffSettings> thinkStuffConfigurationPromise;

    private Promise.Holder hopes = null;

    /** Update link received with the session error */
    private String loginRestrictedUpdateUrl;

    /**
     * Created lazily and only once, until some other code clears the field. ItvSession asks for
     * login data through promiseLoginData and waits on this same promise.
     */
    private Promise<ItvSession.LoginData> getLoginPromise() {
        if (mLoginPromise == null) {
            mLoginPromise = Promise.forLater();
            mLoginPromise.setTag("SingleActivity.mLoginPromise");
        }
        return mLoginPromise;
    }

    @Override
    public Promise<ItvSession.LoginData> promiseLoginData(ItvSession session) {
        return getLoginPromise();
    }

    @Override
    public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData loginData, List<? extends UserAccountObject> probableAccounts) {
        // Only a non-empty list of probable accounts resets the login result and brings up the
        // account chooser. A null or empty list just returns the pending selection.
        if (probableAccounts != null && probableAccounts.size() > 0) {
            // Forgets the login result, so the next time login data is requested it waits for
            // fresh input.
            getLoginPromise().forgetResult(Promise.Amnesia.FULL);
            // Skips the chooser when an account is already chosen, so the screen is not replaced
            // under the user.
            if (!mAccountSelected) {
                popAnonymousFragments();
                selectLoginFragment(0, null, true, false);
            }
        }
        return getSelectAccountPromise();
    }

    public Promise<UserAccountObject> getSelectAccountPromise() {
        if (mSelectAccountPromise == null) {
            mSelectAccountPromise = Promise.forLater();
            mSelectAccountPromise.setTag("SingleActivity.mSelectAccountPromise");
        }
        return mSelectAccountPromise;
    }

    public void finishGuidedStepFragments() {
        GuidedStepSupportFragment guidedStepSupportFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
        if (guidedStepSupportFragment != null) {
            guidedStepSupportFragment.finishGuidedStepSupportFragments();
        }
    }

    public void selectLoginFragment(int messageId, String serialNumber) {
        selectLoginFragment(messageId, serialNumber, false, isShowSwitchUsersScreenOnResumeEnabled());
    }

    /**
     * toSwitchProfile and canUseAccountsData are only forwarded to showChooserAuthFragment. The
     * other branches ignore them.
     */
    private void selectLoginFragment(int messageId, String serialNumber, boolean toSwitchProfile, boolean canUseAccountsData) {
        boolean isNeedToShowError = false;
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main);
        ItvLog.d("SingleActivity", "selectLoginFragment() mainFragment is: " + mainFragment);
        List<UserAccountObject> accounts = session.getUsers().getAccounts();
        boolean isHavingAccountList = accounts != null && accounts.size() > 0;
        // A login form already on screen is left alone, even when there is an error message to
        // show. An account list is only refreshed if accounts exist. With no accounts it falls
        // through and the screen is rebuilt.
        if (mainFragment instanceof UsernameFragment) {
            ItvLog.d("SingleActivity", "selectLoginFragment()UsernameFragment already shown");
            return;
        } else if (mainFragment instanceof AccountListFragment) {
            ItvLog.d("SingleActivity", "selectLoginFragment() AccountListFragment already shown");
            if (isHavingAccountList) {
                ((AccountListFragment) mainFragment).refresh();
                return;
            }
        } else if (getHomeFragment() != null) {
            restartActivity(messageId);
            return;
        }

        if (playbackFragment != null) {
            playbackFragment.stopPlayback();
        }
        ItvLog.d("SingleActivity", "selectLoginFragment, isLoginWithMacForOtt=" + isLoginWithMacForOtt);
        // A messageId of 0 means there is no error, so it selects the normal login flow. Any other
        // value is a string resource to show.
        if (messageId != 0) {
            isNeedToShowError = true;
        }

        SessionDataManager.UsernameType loginType = ItvSession.getInstance().getLoginType();

        //if user canceled selecting account, clean it
        getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);

        final ItvSession.LoginData loginData = session.getSavedLoginData();
        final SessionDataManager sessionDataManager = session.getSessionData();

        // The account chooser needs both a cached account list and saved login data with a
        // non-empty address. An anonymous session skips the chooser and logs in the first account.
        if (isHavingAccountList && loginData != null && !TextUtils.isEmpty(loginData.address)) {
            if (sessionDataManager != null && sessionDataManager.isAnonymousLogin()) {
                logAnonymousAccount(accounts.get(0));
            } else {
                showChooserAuthFragment(toSwitchProfile, canUseAccountsData);
                if (isNeedToShowError) {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (!SharedUtils.isConnectedToInternet(this)) {
                showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.PROFILE_SELECTION, loginType.getValue());
            } else {
                if (isNeedToShowError) {
                    // The error is shown on the login form only for an unmanaged device that is
                    // not using MAC login for OTT (or whose MAC login failed), and only when the
                    // login type is not Cognito and assisted login is off. Every other case gets
                    // the plain error page.
                    if (!mManagedDevices && (!isLoginWithMacForOtt || session.isLoginWithMacForOttFailed()) && loginType != SessionDataManager.UsernameType.COGNITO && !enableAssistedLogin) {
                        ItvLog.d("SingleActivity", "selectLoginFragment() showLoginFragment(error)");
                        showLoginFragment(messageId, serialNumber, false, false);
                    } else {
                        ItvLog.d("SingleActivity", "selectLoginFragment() showErrorFragment()");
                        showErrorFragment(messageId, serialNumber, loginType); // show error page
                    }
                } else {
                    if (!mManagedDevices && (!isLoginWithMacForOtt || session.isLoginWithMacForOttFailed())) {
                        // Order of precedence: anonymous token, then registration URL, then
                        // assisted login, then Cognito, then the username form. An anonymous token
                        // runs anonymous login once. After a failure skipAnonymousLogin is set,
                        // and from then on only the anonymous login screen is offered.
                        if (!TextUtils.isEmpty(anonymousToken)) {
                            if (skipAnonymousLogin) {
                                showAnonymousLoginFragment(R.id.main);
                            } else {
                                anonymousLogin(); // run anonymous logic
                            }
                        } else if (!TextUtils.isEmpty(getString(R.string.register_url))) {
                            showAnonymousLoginFragment(R.id.main);
                        } else if (enableAssistedLogin){
                            showAssistedLoginLaunchFragment(serialNumber,R.id.main);
                        } else if (loginType == SessionDataManager.UsernameType.COGNITO) {
                            showCognitoFragment(getString(R.string.login_cognito_url));
                        } else {
                            ItvLog.d("SingleActivity", "selectLoginFragment() showLoginFragment()");
                            showLoginFragment(messageId, serialNumber, false, false); // show login page
                        }
                    } else {
                        ItvLog.d("SingleActivity", "selectLoginFragment() managedLogin()");
                        managedLogin(); // run managed logic
                    }
                }
            }
        }
    }

    /**
     * Re-arms the wait for the home data after a login attempt.
     */
    private void waitHome() {
        //if user canceled selecting account, clean it
        getLoginPromise().forgetResult(Promise.Amnesia.FULL);

        // Unsubscribes first so the callback is not attached twice when this runs again.
        session.home().unsubscribe(loginCallback);
        // The recently watched overlay is removed only while home is not yet shown.
        if (getHomeFragment() == null && recentlyWatchedFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(recentlyWatchedFragment)
                    .commit();
            recentlyWatchedFragment = null;
        }
        // Drops only a failed home result so it is requested again. A home that already loaded
        // stays cached.
        session.forgetHome(Promise.Amnesia.FAILURES_ONLY);
        hope(session.home()).subscribe(loginCallback);
    }

    public boolean isForceAppUpdateError(int backOfficeErrorId) {
        return EdgeCommError.isUpdateRequiredError(backOfficeErrorId);
    }

    public void showUpdateScreen(Exception e) {
        loginRestrictedUpdateUrl = EdgeCommError.getAdditionalInfo(e);
        ItvLog.i("SingleActivity", "showUpdateScreen(), cause=" + e + ", loginRestrictedUpdateUrl=" + loginRestrictedUpdateUrl);

        // On Fire TV with no update link from the server, a generic store message is shown instead
        // of a link.
        if ((isFireTV()) && TextUtils.isEmpty(loginRestrictedUpdateUrl)) {
            showUpdateFragment(getString(R.string.update_needed), getString(
                    R.string.update_application_visit_store_msg), null);
        } else {
            showUpdateFragment(loginRestrictedUpdateUrl);
        }
    }

    /**
     * Removes the update fragment and selects the login screen again.
     */
    public void closeUpdateScreen() {
        removeFragmentByTag("UpdateFragment");
        // Passes canUseAccountsData as true, so cached account data may be reused after the update
        // screen closes.
        selectLoginFragment(0, null, false, true);
    }

    private void removeFragmentByTag(String fragmentTag) {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment f = fm.findFragmentByTag(fragmentTag);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }
    }

    /**
     * Removes previously presented loading fragment.
     */
    private void hideLoadingFragment() {
        removeFragmentByTag("LoadingFragment");
    }

    private boolean isFireTV() {
        return ItvLog.IS_FIRE_TV;
    }

    /**
     * Unsubscribes the callback from the previous ThinkStuff configuration promise.
     */
    private void unsubscribeOldThinkStuffConfigurationPromise() {
        if (thinkStuffConfigurationPromise != null) {
            thinkStuffConfigurationPromise.unsubscribe(thinkStuffConfigurationPromiseCallback);
        }
    }

    /**
     * Each guard returns quietly, and the notification is simply not shown this time: push not
     * initialized, home not on screen, notification already treated as shown, a load already
     * running, or no managers yet.
     */
    public void showPushNotificationIfNeeded() {
        if (!PushNotifications.isInitialized()) {
            return;
        }

        if (getHomeFragment() == null) {
            return; // Notifications can be shown only over home page
        }

        if (AndroidTvApp.getInstance().isPushNotificationActivityConsideredAsShown()) {
            return;
        }

        // A non-null mLatestNotificationPromise marks a load in progress. Both callbacks clear it,
        // so a later call can try again.
        if (mLatestNotificationPromise != null) {
            return; // Already trying to show notification
        }

        if (managers == null) {
            return;
        }

        mLatestNotificationPromise = managers.itvSession.makePromise("loadLatestNotification", () -> {
            PushNotificationPayload payload = PushNotificationsCache.getInstance().loadLatestNotification();
            return Promise.forValue(payload);
        });

        mLatestNotificationPromise
                .subscribe(new Promise.UICallback<PushNotificationPayload>(this) {
                    @Override
                    protected void onArrival(PushNotificationPayload value) {
                        mLatestNotificationPromise = null; // To allow new requests know that last one was finished
                        // A null payload means nothing is cached, and nothing is shown.
                        if (value != null) {
                            NotificationConfig.showNotification(SingleActivity.this, value);
                        }
                    }

                    @Override
                    protected void onError(Exception cause) {
                        mLatestNotificationPromise = null; // To allow to request again
                        ItvLog.w("SingleActivity", "Failed to laod latest push notification", cause);
                    }
                });
    }

    protected void saveLogin(UserAccountObject userAccount, ItvSession.LoginData loginData) {
        UsersDataManager session = this.session.getUsers();
        LoginUtils.updateLastLoggedUser(
                getLoginPreferences(),
                session,
                userAccount,
                loginData,
                saveEachPassword);
        // When accounts are not available, users keeps its previous value rather than being
        // cleared.
        if (session.areAccountsAvailable()) {
            users = new ArrayList<>(session.getAccounts());
        }
    }

    protected void clearCredentials(boolean clearLoginFragments) {
        users = null;
        LoginUtils.clearLogin(this.session, clearLoginFragments, getLoginPreferences());
    }

    protected SharedPreferences getLoginPreferences() {
        return getLoginPreferences(this);
    }

    public static SharedPreferences getLoginPreferences(Context context) {
        // The preferences file is named after this class. That lets the static isLoggedIn read the
        // same login state without an activity instance.
        return context.getSharedPreferences(SingleActivity.class.getName(), Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        return LoginUtils.getLoggedIn(getLoginPreferences(context));
    }

    public void setAccountSelected(boolean accountSelected) {
        mAccountSelected = accountSelected;
    }

    private ItvScreenDevice screenDevice;

    /**
     * Created on first use and then fixed. Later changes to mManagedDevices do not change the
     * device type.
     */
    private ItvScreenDevice getCurrentScreenDevice() {
        if (screenDevice != null) {
            return screenDevice;
        }
        screenDevice = mManagedDevices ? new ItvAndroidStbDevice() : new ItvAndroidStationaryDevice();
        return screenDevice;
    }

    @Override
    public <T, P extends Promise<T>> P hope(P pendingPromise) {
        return hopes.hold(pendingPromise);
    }

    public void showError(int error, String serialNumber) {
        // The migration error is shown to the user as the user-load error message.
        if (error == R.string.migrating_error_message) {
            error = R.string.profiles_msg_er_user_load;
        }
        // Credentials are cleared for errors that require it. Login fragments are kept only when
        // email login is required.
        if (EdgeCommError.isErrorRequiringClearCredentials(error)) {
            // Delete local storage, force the user to re-authenticate
            clearCredentials(error != R.string.email_login_required);
        }

        String text = null;
        if (serialNumber != null) {
            text = LoginUtils.getFormattedDeviceId(this, serialNumber);
        }
        setAccountSelected(false);
        // The anonymous error screen is used at most once per anonymous attempt. Afterwards
        // skipAnonymousLogin routes later errors to the regular login selection.
        if (isAnonymousLogin && !skipAnonymousLogin) {
            isAnonymousLogin = false;
            showAnonymousErrorFragment(text);
        } else {
            skipAnonymousLogin = true;
            selectLoginFragment(error, text, false, true);
        }
    }

    @Override
    public void presentDetails(CommonInfo info, View sharedView) {
        presentDetails(this, info, -1, false);
    }

    @Override
    public void presentDetails(Stripe stripe, View sharedView, String navigationId) {
        seeAllClickProcess(stripe, navigationId);
    }

    public void seeAllClickProcess(final Stripe stripe, final String navigationId) {
        ItvLog.d("SingleActivity", "seeAllClickProcess() stripe=" + stripe + ", stripe.category=" + stripe.category + ", target=" + stripe.button.targetType + ", stripe.button.targetObjectId=" + stripe.button.targetObjectId);
        // Button target types: -1 is ignored, 3 resolves a page target, 5 opens the guide, and 6
        // opens an app by id. Anything else opens the full stripe view.
        switch (stripe.button.targetType) {
            case -1:
                break;
            case 3:
                // Loads the page first, then deduces the actual target. Only the deduced target
                // reaches onArrival.
                managers.configManager.promisePage(stripe.button.targetObjectId)
                        .alsoPromise(StripeButton.deduceTargetObject(stripe))
                        .subscribe(new Promise.UICallback<StripeButton.DeducedTarget>(this) {
                            @Override
                            protected void onArrival(StripeButton.DeducedTarget targetResolved) {
                                int targetType = targetResolved.targetType;
                                Object targetObject = targetResolved.targetObject;
                                ItvLog.d("SingleActivity", "seeAllClickProcess() onArrival deduced targetType=" + targetType + ", targetObject=" + targetObject);

                                switch (targetType) {
                                    // Types 1 and 7 resolve to another stripe. It is handled
                                    // recursively with an empty navigation id.
                                    case 1:
                                    case 7:
                                        seeAllClickProcess((Stripe) targetObject, "");
                                        break;
                                    case 3:
                                        if (!isMainViewToFront())
                                            closeSecondaryViewsAndShowMain();
                                        // Selects the header using the original stripe, not the
                                        // deduced target object.
                                        getHomeFragment().selectHeaderByPageId(stripe, "");
                                        break;

                                    case 5:
                                        getHomeFragment().selectEPG();
                                        break;

                                    case 6:
                                        openApp(SingleActivity.this, (AppLibraryItem) targetObject);
                                        break;

                                    case 8:
                                    case 9:
                                        ItvLog.d("SingleActivity", "%s pair: %s", targetType, targetResolved);
                                        ((Stripe) targetObject)
                                                .getPagingPromise()
                                                .then(lst -> lst.get(0))
                                                .subscribe(new Promise.UICallback<CommonInfo>(SingleActivity.this) {
                                                    @Override
                                                    protected void onArrival(CommonInfo info) {
                                                        // App items always open the app. Otherwise type 8
                                                        // opens details and type 9 plays the content.
                                                        if (info instanceof AppLibraryItem) {
                                                            openApp(SingleActivity.this, (AppLibraryItem) info);
                                                        } else if (targetType == 8) {
                                                            SingleActivity.this.presentDetails(info, null);
                                                        } else {
                                                            if (info instanceof TvProgram) {
                                                                // Sets the channel list stripe before starting
                                                                // playback, so live playback uses this stripe as its
                                                                // channel list. Playback starts from position 0.
                                                                setChannelListStripe(stripe);
                                                                startPlayback(SingleActivity.this, info, 0, PlayMode.LIVE);
                                                            } else {
                                                                TvUtils.playContent(SingleActivity.this, info);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    protected void onError(Exception cause) {
                                                        ItvLog.w("SingleActivity", "NAVIGATE_CONTENT failed", cause);
                                                    }
                                                });
                                        break;

                                    default:
                                        ItvLog.w("SingleActivity", "Ignore click on 'See All' for stripe: " + stripe.getTitle());
                                        break;
                                }
                            }

                            @Override
                            protected void onError(Exception cause) {
                                ItvLog.w("SingleActivity", "Failed click on 'See All' for stripe: " + stripe.getTitle(), cause);
                            }
                        });
                break;
            case 5:
                if (!isMainViewToFront())
                    closeSecondaryViewsAndShowMain();
                getHomeFragment().selectEPG();
                break;
            case 6:
                openApp(stripe.button.targetObjectId);
                break;
            default:
                // Application stripes open the system apps menu only when the resource flag is
                // set. Otherwise they get the normal stripe view like any other content.
                if (APPLICATION_STRIPE_SHOW_ALL_OPENS_APPS && stripe.contentType == Stripe.ContentType.APPLICATION) {
                    TvUtils.openAppsMenu(this);
                } else {
                    presentGOPFragment(stripe, getDetailsType(stripe.category, false), navigationId);
                }
                break;
        }
    }

    /**
     * Pops all fragments above {@link HomeFragment}.
     */
    private void closeSecondaryViewsAndShowMain() {
        FragmentManager fm = getSupportFragmentManager();
        // pop until nothing is left in the secondary container
        while (fm.findFragmentById(R.id.secondary) != null) {
            fm.popBackStackImmediate();
        }
        showNavigation();
    }

    public static void openApp(Context context, AppLibraryItem launchItem) {
        TvUtils.startApplication(context, AppLibraryItem.constructLinkWithParams(
                launchItem,
                AppLibraryItem.findEventByAppItem(AppLibraryItem.AppEvents.Source.AppStripe, launchItem)));
    }

    private void openApp(String appId) {
        managers.sessionData.getAppListPromise().subscribe(new Promise.UICallback<List<CommonInfo>>(this) {
            @Override
            protected void onArrival(List<CommonInfo> value) {
                // Opens the first app whose id matches. If none matches, nothing happens.
                for (AppLibraryItem item : (List<AppLibraryItem>) (List) value)
                    if (item.getId().equals(appId)) {
                        openApp(SingleActivity.this, item);
                        break;
                    }
            }

            @Override
            protected void onError(Exception cause) {
                // Failures to load the app list are only logged. Nothing is shown to the user.
                ItvLog.e("SingleActivity", "Can't open app '" + appId + "'", cause);
            }
        });
    }

    private AiOnboardingHelper aiOnboardingHelper;

    public boolean isShowingAiOnboarding() {
        return aiOnboardingHelper.isShowingAiOnboarding();
    }
}
