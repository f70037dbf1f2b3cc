package com.vallenex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.preference.PreferenceManager;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.DataRepository;
import com.vallenex.android.backoffice.GetCodeResult;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ProvisionCredentialsResult;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UserPreferences;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.ai.AiOnboardingManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.constants.ResyncSessionParameter;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.offline.DownloadManager;
import com.vallenex.android.ppv.PpvData;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.CryptoUtils;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * The user's session with the operator backend. It asks its credentials provider (the main activity) for the
 * login data, logs in through the session data manager's edge manager, builds the data managers and hands them
 * out as one {@link ManagerHolder} (home()); it keeps the login data and the last typed credentials, resyncs
 * the managers, and logs out.
 */
public class ItvSession {
    private static final String TAG = "ItvSession";

    private static final String PREFS = "itv_session";
    private static final String KEY_LOGIN_DATA = "login_data";
    private static final String KEY_LAST_USERNAME = "last_username";
    private static final String KEY_LAST_PASSWORD = "last_password";

    public static ItvSession instance;

    public static ItvSession getInstance() {
        return instance;
    }

    /** Where the session gets its login data and the account to use from: the screens that ask the user. */
    public interface CredentialsProvider {
        Promise<LoginData> promiseLoginData(ItvSession session);

        Promise<UserAccountObject> promiseSelectAccount(LoginData loginData, List<? extends UserAccountObject> probableAccounts);
    }

    /**
     * The session's worker pipelines. Network tasks may block on another promise (SyncAdapter.valueForPromise),
     * so the network pipeline has several threads; the serial one runs one task at a time.
     */
    public static final class Bus {
        public final Pipeline network = new Pipeline("network", 8);
        public final Pipeline cpu = new Pipeline("cpu", 2);
        public final Pipeline serial = new Pipeline("serial", 1);
    }

    /** What a login needs: the server the user gave, the credentials and how the username is meant. */
    public static class LoginData {
        public final String address;
        public final int port;
        public final boolean https;
        public final String username;
        public final String password;
        public final String device;
        public final SessionDataManager.UsernameType type;
        public final boolean subAccountsEnabled;
        public final String fullServerUrl;
        public final UserMigrationType migrationType;
        public final boolean isLoginWithMacForOtt;
        /** Credentials handed over whole (an assisted-login answer), logged in with instead of the password. */
        public Map<String, Object> loginCredentials;
        private String operator;

        /** server: "host", "host:port" or "http(s)://host[:port]"; without a scheme it is https. */
        public LoginData(String server, String username, String password, String device,
                         SessionDataManager.UsernameType type, boolean subAccountsEnabled, String fullServerUrl,
                         UserMigrationType migrationType, boolean isLoginWithMacForOtt) {
            String value = server == null ? "" : server.trim();
            URI uri = URI.create(value.contains("://") ? value : "https://" + value);
            this.https = !"http".equalsIgnoreCase(uri.getScheme());
            this.address = uri.getHost() == null ? "" : uri.getHost();
            this.port = uri.getPort();
            this.username = username;
            this.password = password;
            this.device = device;
            this.type = type;
            this.subAccountsEnabled = subAccountsEnabled;
            this.fullServerUrl = fullServerUrl;
            this.migrationType = migrationType;
            this.isLoginWithMacForOtt = isLoginWithMacForOtt;
        }

        /** The server's base address, as the user gave it. */
        public String getServerUrl() {
            if (!TextUtils.isEmpty(fullServerUrl)) {
                return fullServerUrl;
            }
            return (https ? "https://" : "http://") + address + (port > 0 ? ":" + port : "");
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        /** Takes over what is set apart from the constructor's values: the operator and handed-over credentials. */
        public LoginData setVars(LoginData other) {
            if (other != null) {
                operator = other.operator;
                loginCredentials = other.loginCredentials;
            }
            return this;
        }

        /** The same data on the default port of its scheme when the address gave no port (older servers). */
        public LoginData dataWithLegacyDefaultUrlPort() {
            if (port > 0) {
                return this;
            }
            String server = (https ? "https://" : "http://") + address + ":" + (https ? 443 : 80);
            return new LoginData(server, username, password, device, type, subAccountsEnabled, fullServerUrl,
                    migrationType, isLoginWithMacForOtt).setVars(this);
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("server", getServerUrl()).put("username", username).put("password", password)
                    .put("device", device).put("type", type.getValue()).put("subAccounts", subAccountsEnabled)
                    .put("mac", isLoginWithMacForOtt).put("operator", operator);
        }

        static LoginData fromJson(JSONObject json) {
            LoginData data = new LoginData(json.optString("server"), json.optString("username"),
                    json.optString("password"), json.optString("device"),
                    SessionDataManager.UsernameType.getByValue(json.optString("type", "undefined")),
                    json.optBoolean("subAccounts"), null, UserMigrationType.NONE, json.optBoolean("mac"));
            data.operator = json.isNull("operator") ? null : json.optString("operator");
            return data;
        }
    }

    private final Context context;
    private final Bus bus = new Bus();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final DeviceFollowData.DeviceType deviceType;
    private final ServicePackage.Feature[] features;
    private final boolean mobileDevice;
    private final CasIdProvider casIdProvider;
    private final String anonymousToken;
    private final SharedPreferences preferences;
    private final SharedPreferences sessionPrefs;
    private final UsersDataManager users;
    private final DataRepository dataRepository = new DataRepository(this);
    private final ImageCacher imageManager = new ImageCacher();
    private final EasController easController = new EasController();

    private CredentialsProvider credentialsProvider;
    private Promise<ManagerHolder> homePromise;
    private Promise<Void> loadMacPromise;
    private DeviceFollowData deviceData;
    private ProvisionCredentialsResult provisionCredentials;
    private boolean loginWithMacForOttFailed;
    private boolean enableConfigCollection = true;
    private Promise.Callback<? super ManagerHolder> resyncCallback;

    private volatile LoginData loginData;
    private volatile SessionDataManager sessionData;
    private volatile ParentalControlManager parental;
    private volatile EpgDataManager epg;
    private PlayerAnalyticsSettingsStore playerAnalyticsSettings;
    private volatile ConfigurationManager configurationsManager;
    private volatile RecordingsDataManager_v3 recordings_v3;
    private volatile PpvData ppvController;
    private volatile VodStorefrontManager vodStorefrontManager;
    private volatile DownloadManager downloadManager;
    private volatile UserPreferences userPreferences;
    private volatile PRMManager prm;
    private volatile AiOnboardingManager aiOnboardingManager;
    /** The analytics hub: the edge analytics session now, the Firebase one when the app adds it. */
    private final AnalyticsDataManager analytics;
    private volatile ManagerHolder managers;

    /** Shown as an empty stripe when the watch list has nothing in it; hidden otherwise. */
    public final boolean showEmptyWatchListStripe = false;

    public ItvSession(Context context, DeviceFollowData.DeviceType deviceType, Collection<ServicePackage.Feature> features,
                      boolean mobileDevice, CasIdProvider casIdProvider, String anonymousToken) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.deviceType = deviceType;
        this.features = features.toArray(new ServicePackage.Feature[0]);
        this.mobileDevice = mobileDevice;
        this.casIdProvider = casIdProvider;
        this.anonymousToken = anonymousToken;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.sessionPrefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.users = new UsersDataManager(this.context);
        this.analytics = new AnalyticsDataManager(this.context, R.raw.edgekeystore);
        new AnalyticsManager(analytics, deviceType.getAnalyticsSubsystemType());
        users.initStoredAccounts();
        instance = this;
    }

    // ---------------------------------------------------------------- what the session holds

    public Context getContext() {
        return context;
    }

    public Bus getBus() {
        return bus;
    }

    public Pipeline getNetwork() {
        return bus.network;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /** The emergency alert state, which decides the guide's lineup while an alert is active. */
    public EasController getEasController() {
        return easController;
    }

    public UsersDataManager getUsers() {
        return users;
    }

    /** The images of the session's content, fetched and kept. */
    public ImageCacher getImageManager() {
        return imageManager;
    }

    public DataRepository getDataRepository() {
        return dataRepository;
    }

    public SessionDataManager getSessionData() {
        return sessionData;
    }

    public ItvEdgeManager getEdgeManager() {
        SessionDataManager data = sessionData;
        return data != null ? data.getEdgeManager() : null;
    }

    public ParentalControlManager getParental() {
        return parental;
    }

    public EpgDataManager getEpg() {
        return epg;
    }

    public ConfigurationManager getConfigurationsManager() {
        return configurationsManager;
    }

    public RecordingsDataManager_v3 getRecordings_v3() {
        return recordings_v3;
    }

    public PpvData getPpvController() {
        return ppvController;
    }

    /** The downloads of the session, null while downloads are off. */
    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /** The logged-in customer's own settings on this device. */
    public UserPreferences getUserPreferences() {
        return userPreferences;
    }

    /** The playback rights manager of the session, null before login. */
    public PRMManager getPRM() {
        return prm;
    }

    public AnalyticsDataManager getAnalytics() {
        return analytics;
    }

    /** Whether the AI companion's onboarding was shown to the account; null without the AI companion. */
    public AiOnboardingManager getAiOnboardingManager() {
        return aiOnboardingManager;
    }

    public VodStorefrontManager getVodStorefrontManager() {
        return vodStorefrontManager;
    }

    /** The device as the backend sees it; made once, after the vendor's MAC address lookup. */
    public synchronized DeviceFollowData getDeviceData() {
        if (deviceData == null) {
            deviceData = new DeviceFollowData(context, deviceType);
            deviceData.setCasId(casIdProvider != null ? casIdProvider.getCasId(deviceData) : deviceData.getDefaultClientCasId());
        }
        return deviceData;
    }

    public String getServiceDeviceType() {
        return deviceType.name();
    }

    public boolean isMangedDevice() {
        return deviceType.isManaged();
    }

    public boolean isMobileDevice() {
        return mobileDevice;
    }

    public String getAnonymousToken() {
        return anonymousToken;
    }

    public boolean isAdultChannelsAllowed() {
        ParentalControlManager manager = parental;
        return manager == null || manager.isAdultChannelsAllowed();
    }

    public boolean isWatchListEnabled() {
        return true;
    }

    public boolean isDisableCancelPurchase() {
        return false;
    }

    public boolean isDownloadsEnabled() {
        return false;
    }

    public boolean isHeroStripeSupported() {
        return true;
    }

    /** A PIN changed on one account is copied to the others: off, each account keeps its own. */
    public boolean syncAccountsPin() {
        return false;
    }

    public boolean isSmartHighlightEnabled() {
        return context.getResources().getBoolean(R.bool.enable_smart_highlights_feature);
    }

    public boolean isSmartHighlightPromptShowed() {
        return preferences.getBoolean("pref_smart_highlight_prompt_showed", false);
    }

    /** When the smart highlights feature was first seen on for this device, or -1. */
    public long getSmartHighlightEnabledTimestamp() {
        return preferences.getLong("smart_highlight_enabled_timestamp", -1);
    }

    public void setSmartHighlightEnabledTimestamp(long timestamp) {
        preferences.edit().putLong("smart_highlight_enabled_timestamp", timestamp).apply();
    }

    public boolean isShowSwitchUsersScreenOnResumeEnabled() {
        return !context.getResources().getBoolean(R.bool.not_switch_user_on_resume);
    }

    /** Minutes between resyncs (the setting), in milliseconds. */
    public long getResyncDelay() {
        return TimeUnit.MINUTES.toMillis(PreferenceSetting.RESYNC_INTERVAL.getValueAsInt(context));
    }

    // ---------------------------------------------------------------- promises and threads

    public <T> Promise<T> makePromise(String tag, Callable<? extends Promise<T>> work) {
        Promise<T> promise = bus.network.makePromise(work);
        promise.setTag(tag);
        return promise;
    }

    /** The player analytics overlay's settings: one store, so the screens that show and switch it hear each other. */
    public synchronized PlayerAnalyticsSettingsStore getPlayerAnalyticsSettings() {
        if (playerAnalyticsSettings == null) {
            playerAnalyticsSettings = new PlayerAnalyticsSettingsStore(context);
        }
        return playerAnalyticsSettings;
    }

    /** Runs the work on the session's serial thread, after the work posted there before. */
    public void postOnBackgroundThread(Runnable work) {
        bus.serial.submit(new Pipeline.Task<>(Executors.callable(work), Pipeline.Priority.MEDIUM));
    }

    /** A page factory whose pages come from fetch(index of the page's first item, page size). */
    @SuppressWarnings("unchecked")
    public <T, P> PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory(Function2<Integer, Integer, Promise<List<T>>> fetch) {
        return new PagerPromise.PageFactory<List<CommonInfo>>() {
            @Override
            public Promise<List<CommonInfo>> getNextPagePromise(PagerPromise<List<CommonInfo>> pager, int page, int pageSize,
                                                                List<CommonInfo> currentContent, AtomicInteger skippedItemsCount) {
                return (Promise<List<CommonInfo>>) (Promise<?>) fetch.invoke(page * pageSize, pageSize);
            }

            @Override
            public List<CommonInfo> accumulate(List<CommonInfo> pageData, List<CommonInfo> collected) {
                List<CommonInfo> all = new ArrayList<>(collected);
                all.addAll(pageData);
                return all;
            }

            @Override
            public int size(List<CommonInfo> data) {
                return data.size();
            }

            @Override
            public Object getState(long lastRequestedTime) {
                return null;
            }
        };
    }

    public void postOnUIThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    /** Runs on the UI thread after delayMs. */
    public void postOnUIThread(Runnable runnable, long delayMs) {
        uiHandler.postDelayed(runnable, delayMs);
    }

    // ---------------------------------------------------------------- login data and credentials

    public void setCredentialsProvider(CredentialsProvider provider) {
        this.credentialsProvider = provider;
    }

    public void setProvisionCredentials(ProvisionCredentialsResult credentials) {
        this.provisionCredentials = credentials;
    }

    public SessionDataManager.UsernameType getLoginType() {
        LoginData saved = getSavedLoginData();
        return saved != null ? saved.type
                : SessionDataManager.UsernameType.getByValue(context.getString(R.string.default_username_type));
    }

    private String secret() {
        return UsersDataManager.Companion.getSecret(context);
    }

    public void saveLoginData(LoginData data) {
        try {
            SharedPreferences.Editor editor = sessionPrefs.edit();
            CryptoUtils.putString(secret(), editor, KEY_LOGIN_DATA, data.toJson().toString());
            editor.apply();
        } catch (JSONException e) {
            ItvLog.e(TAG, "Can't save the login data", e);
        }
    }

    /** The login data saved last, or null. */
    public LoginData getSavedLoginData() {
        String json = CryptoUtils.getString(secret(), sessionPrefs, KEY_LOGIN_DATA, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return LoginData.fromJson(new JSONObject(json));
        } catch (JSONException | IllegalArgumentException e) {
            ItvLog.w(TAG, "Stored login data unreadable: " + e);
            return null;
        }
    }

    public void removeLoginData() {
        sessionPrefs.edit().remove(KEY_LOGIN_DATA).apply();
    }

    public void saveLastLoggedCredentials(String username, String password) {
        SharedPreferences.Editor editor = sessionPrefs.edit();
        CryptoUtils.putString(secret(), editor, KEY_LAST_USERNAME, username);
        CryptoUtils.putString(secret(), editor, KEY_LAST_PASSWORD, password);
        editor.apply();
    }

    public String getLastLoggedUsername() {
        return CryptoUtils.getString(secret(), sessionPrefs, KEY_LAST_USERNAME, "");
    }

    public String getLastLoggedPassword() {
        return CryptoUtils.getString(secret(), sessionPrefs, KEY_LAST_PASSWORD, "");
    }

    public void clearLastLoggedCredentials() {
        sessionPrefs.edit().remove(KEY_LAST_USERNAME).remove(KEY_LAST_PASSWORD).apply();
    }

    // ---------------------------------------------------------------- device and MAC-for-OTT login

    /** Looks the device (and its vendor MAC address) up once, on the network pipeline. */
    public synchronized Promise<Void> finishLoadVendorMacPromise() {
        if (loadMacPromise == null) {
            loadMacPromise = makePromise("loadVendorMac", () -> {
                getDeviceData();
                return Promise.forValue(null);
            });
        }
        return loadMacPromise;
    }

    public synchronized boolean isLoadMacPromiseCalled() {
        return loadMacPromise != null && loadMacPromise.isFinished();
    }

    /** The build logs in with the device's MAC address instead of typed credentials, until that was refused. */
    public boolean isTryLoginWithMacForOtt() {
        return context.getResources().getBoolean(R.bool.login_with_mac_for_ott) && !loginWithMacForOttFailed;
    }

    public boolean isLoginWithMacForOttFailed() {
        return loginWithMacForOttFailed;
    }

    /** A login with the MAC address that the backend refused: the next ones ask the user. */
    public boolean checkAndSetLoginWithMacForOttFailed(Exception error) {
        LoginData data = loginData;
        if (data != null && data.isLoginWithMacForOtt && error instanceof EdgeCommException) {
            loginWithMacForOttFailed = true;
            return true;
        }
        return false;
    }

    /** The API level the server at this address answers (its /apiLevel), on the network pipeline; the edge learns it. */
    public Promise<Integer> promiseGuessApiLevel(String server) {
        return makePromise("guessApiLevel", () -> {
            String base = new LoginData(server, "", "", "", SessionDataManager.UsernameType.UNDEFINED, false, null,
                    UserMigrationType.NONE, false).getServerUrl();
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/apiLevel").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                int apiLevel = new JSONObject(out.toString("UTF-8")).getInt("apiLevel");
                ItvEdgeManager.learnApiLevel(base, apiLevel);
                return Promise.forValue(apiLevel);
            } finally {
                connection.disconnect();
            }
        });
    }

    // ---------------------------------------------------------------- login and the managers

    /** The managers of the logged-in session: logs in on the first subscription, with the provider's data. */
    public synchronized Promise<ManagerHolder> home() {
        if (homePromise == null) {
            homePromise = makePromise("home", () -> {
                LoginData data = SyncAdapter.valueForPromise(credentialsProvider.promiseLoginData(this));
                return Promise.forValue(login(data, null));
            });
        }
        return homePromise;
    }

    public synchronized void forgetHome(Promise.Amnesia mode) {
        if (homePromise != null) {
            homePromise.forgetResult(mode);
        }
    }

    public synchronized void cancelHome() {
        if (homePromise != null) {
            homePromise.cancel();
            homePromise = null;
        }
    }

    /**
     * Logs in with this data and answers the accounts of its customer (the account list's refresh); its session
     * becomes the session's data (the temporary session of the account list's add and edit), the session's
     * managers stay as they are.
     */
    public Promise<Pair<LoginData, List<UserAccountObject>>> requestAccounts(LoginData data, boolean force) {
        return makePromise("requestAccounts", () -> {
            SessionDataManager probe = new SessionDataManager(context, this);
            probe.setFeatures(features);
            String accountId = blocking((scope, cont) -> probe.getEdgeManager().login(data, cont));
            blocking((scope, cont) -> probe.getSession(accountId, true, cont));
            blocking((scope, cont) -> probe.getCustomer(true, cont));
            sessionData = probe;
            blocking((scope, cont) -> users.retrieveAndStoreAccounts(probe, force, false, cont));
            List<UserAccountObject> accounts = users.getAccounts();
            return Promise.forValue(new Pair<>(data, accounts != null ? accounts : Collections.emptyList()));
        });
    }

    /** The sign-in providers of the login data's operator, on its server. */
    public Promise<List<ItvEdgeManager.OAuthProvider>> promiseOAuthProvidersM11(LoginData data) {
        return makePromise("oAuthProviders", () -> {
            SessionDataManager probe = new SessionDataManager(context, this);
            return Promise.forValue(blocking((scope, cont) -> probe.getEdgeManager().getOAuthProviders(data, cont)));
        });
    }

    /** A code of the server's assisted login, for the user to activate on another device. */
    public Promise<GetCodeResult> provisionAssistedGetCode(String server) {
        return makePromise("assistedGetCode", () -> {
            SessionDataManager probe = new SessionDataManager(context, this);
            return Promise.forValue(blocking((scope, cont) -> probe.getEdgeManager().getAssistedCode(server, cont)));
        });
    }

    public boolean areAccountsAvailable() {
        return users.areAccountsAvailable();
    }

    public List<UserAccountObject> getAccounts() {
        List<UserAccountObject> accounts = users.getAccounts();
        return accounts != null ? accounts : new ArrayList<>();
    }

    /**
     * Logs in and builds the managers: session and customer, the accounts (a pick among several when the
     * customer logged in), parental control, then the guide, navigation, recordings and PPV that the
     * customer's services include. With previous managers given, they take over the new state (a resync).
     */
    private ManagerHolder login(LoginData data, ManagerHolder previous) throws Exception {
        ItvLog.d(TAG, "login to " + data.getServerUrl());
        if (provisionCredentials != null && data.loginCredentials == null) {
            data.loginCredentials = new HashMap<>(provisionCredentials.getCredentials());
        }
        loginData = data;
        SessionDataManager newSessionData = new SessionDataManager(context, this);
        newSessionData.setFeatures(features);
        ItvEdgeManager edge = newSessionData.getEdgeManager();
        String accountId = blocking((scope, cont) -> edge.login(data, cont));
        blocking((scope, cont) -> newSessionData.getSession(accountId, true, cont));
        blocking((scope, cont) -> newSessionData.getCustomer(true, cont));
        boolean anonymous = TextUtils.isEmpty(data.username) && data.loginCredentials == null;
        blocking((scope, cont) -> users.retrieveAndStoreAccounts(newSessionData, true, anonymous, cont));

        List<UserAccountObject> accounts = users.getAccounts();
        if (data.type != SessionDataManager.UsernameType.ACCOUNT_ID && data.subAccountsEnabled
                && accounts != null && accounts.size() > 1 && credentialsProvider != null) {
            // The provider shows its account chooser: it is asked on the UI thread.
            FutureTask<Promise<UserAccountObject>> ask = new FutureTask<>(() -> credentialsProvider.promiseSelectAccount(data, accounts));
            uiHandler.post(ask);
            UserAccountObject picked = SyncAdapter.valueForPromise(ask.get());
            newSessionData.setCurrentAccount(picked);
            // The pick gave the provider the login of the picked account: the session goes on as that login.
            loginData = SyncAdapter.valueForPromise(credentialsProvider.promiseLoginData(this));
        }

        if (previous != null) {
            previous.sessionData.resync(newSessionData);
            newSessionData.cleanup();
            return previous;
        }
        sessionData = newSessionData;
        parental = new ParentalControlManager(context, newSessionData);
        vodStorefrontManager = newSessionData.hasVod() ? new VodStorefrontManager() : null;
        downloadManager = isDownloadsEnabled() ? new DownloadManager(newSessionData) : null;
        userPreferences = new UserPreferences(context, newSessionData.getCustomerId());
        prm = new PRMManager(this, edge);
        aiOnboardingManager = newSessionData.hasAiCompanion() ? new AiOnboardingManager(context, newSessionData) : null;
        epg = newSessionData.hasLiveTv() ? blocking((scope, cont) -> EpgDataManager.Companion.create(this, cont)) : null;
        // The recordings come before the navigation, whose recordings page is built from their categories.
        recordings_v3 = newSessionData.hasRS() ? new RecordingsDataManager_v3(this, newSessionData, edge, epg) : null;
        configurationsManager = new ConfigurationManager(this, Promise.forValue(null));
        blocking((scope, cont) -> configurationsManager.initNavigation(cont));
        if (newSessionData.isPpvEnabled()) {
            ppvController = new PpvData();
            ppvController.initializePpvData();
        }
        managers = new ManagerHolder(this, loginData);
        if (newSessionData.hasAnalytics()) {
            analytics.startSession(newSessionData);
        }
        return managers;
    }

    /** A suspending call made from Java; it throws what the suspend function throws. */
    private interface SuspendCall<T> {
        Object invoke(CoroutineScope scope, Continuation<? super T> cont) throws Exception;
    }

    /** Runs a suspending call to its end on this thread (a network task). */
    private static <T> T blocking(SuspendCall<T> call) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> {
            try {
                return call.invoke(scope, cont);
            } catch (Exception e) {
                throw ItvSession.<RuntimeException>rethrow(e);
            }
        });
    }

    /** Throws the exception as it is (checked or not); the suspend function's caller gets it. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> E rethrow(Exception e) throws E {
        throw (E) e;
    }

    // ---------------------------------------------------------------- resync

    public void setResyncCallback(Promise.Callback<? super ManagerHolder> callback) {
        this.resyncCallback = callback;
    }

    /** Off, a resync keeps the navigation it has; the next resync fetches it again. */
    public void setEnableConfigCollection(boolean enable) {
        this.enableConfigCollection = enable;
    }

    public void resyncImmediate() {
        resyncSession(ResyncSessionParameter.Immediate.INSTANCE);
    }

    /**
     * Logs in again with the same data and brings the managers up to date: session, customer and accounts,
     * the channel lineup, and the navigation while config collection is on. A customer moved elsewhere ends
     * the session for its holders.
     */
    public void resyncSession(ResyncSessionParameter parameter) {
        if (parameter instanceof ResyncSessionParameter.CustomerMigrated) {
            ItvFusionApp.getInstance().onSessionExpired(true);
            return;
        }
        ManagerHolder current = managers;
        LoginData data = loginData;
        if (current == null || data == null) {
            return;
        }
        Promise<ManagerHolder> resync = makePromise("resync", () -> {
            login(data, current);
            if (epg != null) {
                blocking((scope, cont) -> epg.suspendReloadChannelLineup(cont));
            }
            if (enableConfigCollection) {
                blocking((scope, cont) -> configurationsManager.initNavigation(cont));
            }
            enableConfigCollection = true;
            return Promise.forValue(current);
        });
        Runnable start = () -> resync.subscribe(new Promise.Callback<ManagerHolder>() {
            @Override
            protected void onArrival(ManagerHolder holder) {
                Promise.Callback<? super ManagerHolder> callback = resyncCallback;
                if (callback != null) {
                    Promise.forValue(holder).subscribe(callback);
                }
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.e(TAG, "resync failed", error);
                Promise.Callback<? super ManagerHolder> callback = resyncCallback;
                if (callback != null) {
                    Promise.<ManagerHolder>forError(error).subscribe(callback);
                }
            }
        });
        if (parameter instanceof ResyncSessionParameter.Delayed) {
            uiHandler.postDelayed(() -> {
                if (managers == current) {
                    start.run();
                }
            }, getResyncDelay());
        } else {
            start.run();
        }
    }

    /** Loads the channel lineup again. */
    public Promise<Void> reloadChannelLineup() {
        return makePromise("reloadChannelLineup", () -> {
            if (epg != null) {
                blocking((scope, cont) -> epg.suspendReloadChannelLineup(cont));
            }
            return Promise.forValue(null);
        });
    }

    /** Drops the answers the managers keep, so that what is asked next comes from the backend again. */
    public void purgeCachedResponses() {
        if (epg != null) {
            epg.invalidateCache();
        }
        if (configurationsManager != null) {
            configurationsManager.invalidateCache();
        }
        if (recordings_v3 != null) {
            recordings_v3.invalidateCache();
        }
    }

    /** The account's parental settings changed: parental control and the channel lineup follow them. */
    public void onParentalControlOnChanged() {
        if (parental != null) {
            parental.syncRating();
        }
        if (epg != null) {
            epg.invalidateCache(true);
        }
    }

    // ---------------------------------------------------------------- logout

    /** Logs the session out at the backend and drops its managers. */
    public void logout() {
        ItvEdgeManager edge = getEdgeManager();
        if (edge != null) {
            bus.network.makePromise(() -> {
                edge.logout();
                return Promise.forValue(null);
            }).poke();
        }
        shutdown();
    }

    /** Drops the managers and the home promise; the next home() logs in again. */
    public void shutdown() {
        cancelHome();
        managers = null;
        loginData = null;
        if (recordings_v3 != null) {
            recordings_v3.cleanup();
        }
        if (configurationsManager != null) {
            configurationsManager.cleanup();
        }
        if (epg != null) {
            epg.cleanup();
        }
        if (sessionData != null) {
            sessionData.cleanup();
        }
        recordings_v3 = null;
        configurationsManager = null;
        epg = null;
        ppvController = null;
        vodStorefrontManager = null;
        downloadManager = null;
        userPreferences = null;
        prm = null;
        aiOnboardingManager = null;
        parental = null;
        sessionData = null;
    }
}
