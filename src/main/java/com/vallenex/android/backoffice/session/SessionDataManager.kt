/*
 * Holds one session's customer, account and subscription state, and answers the app's feature
 * checks from it. getSession and getCustomer fetch through the ItvEdgeManager built in init.
 * getCustomer fills customerResult and builds mServices from the subscribed services. Most has*
 * checks then combine mServices, endpoints in the edge manager's session result, and local flags
 * such as isAnonymousLogin and hasGooglePlayServices. Several network values are cached as lazily
 * created promises whose failed results are cleared on each request. resync takes all of this
 * state over from another instance.
 */
package com.vallenex.android.backoffice.session

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.vallenex.android.AppLibraryItem
import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvRootObject
import com.vallenex.android.ItvSession
import com.vallenex.android.PagerPromise
import com.vallenex.android.R
import com.vallenex.android.backoffice.CustomerResult
import com.vallenex.android.backoffice.EndPoint
import com.vallenex.android.backoffice.ItvEdgeManager
import com.vallenex.android.backoffice.UserAccountObject
import com.vallenex.android.backoffice.UserAddress
import com.vallenex.android.backoffice.configurables.VideoQualityLevel
import com.vallenex.android.constants.ItvObjectType
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.Singleton
import com.vallenex.android.models.CustomerTokens
import com.vallenex.android.models.ThinkStuffSettings
import com.vallenex.android.throwables.EdgeCommException
import com.vallenex.android.utils.DetailedInfoProvider
import com.vallenex.android.utils.Functions
import com.vallenex.android.utils.ItvLog
import com.vallenex.android.utils.async.Promise
import com.vallenex.android.utils.async.SuspendCallable
import com.vallenex.android.utils.async.SyncAdapter

import java.io.IOException
import java.text.DecimalFormat
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.json.JSONException
import org.json.JSONObject

class SessionDataManager(private val context: Context, private val session: ItvSession) : Singleton {
    /**
     * Roots registered through onDataManagerInstantiated, with no duplicates. getRootObject scans
     * it, and resync replaces its contents.
     */
    private val rootList = ArrayList<ItvRootObject>()
    private val appSharedPrefs: SharedPreferences
    private val mDeviceManager: ItvEdgeManager
    /**
     * The three app library roots are built on first request, each with its own pair of flags.
     * resync invalidates them and swaps in another instance's roots.
     */
    private var mAppVodRoot: ItvParentObject? = null
    private var mAppStripeRoot: ItvParentObject? = null
    private var mAppRoot: ItvParentObject? = null
    /**
     * Built once by getApplicationLibraryItems and shared by every later caller until resync
     * replaces it.
     */
    private var appLibraryItemsPromise: Promise<List<CommonInfo>>? = null

    var accountId: String? = null
        private set
    /**
     * Created once by getVuid. It keeps the cast device id passed on that first call.
     */
    private var mVuidPromise: Promise<String>? = null
    private var thinkStuffPromise: Promise<ThinkStuffSettings>? = null
    private var videoQualityLevelsPromise: Promise<List<VideoQualityLevel>>? = null
    /**
     * -1 means no override. onAccountCompleted copies only values of zero or more into the session
     * result.
     */
    internal var reverseEpgDays = -1
    /**
     * Set by setFeatures and copied by resync.
     */
    private var hardcodedFeatures: Array<out ServicePackage.Feature>? = null
    /**
     * The default locale last seen by ensureLocale. It starts null, so the first getInfoProvider
     * call records the locale.
     */
    private var currentLocale: Locale? = null
    /**
     * Starts true until setHasGooglePlayServices says otherwise. It gates the cast checks and the
     * cast-related part of hasMultiScreen.
     */
    private var hasGooglePlayServices = true
    /**
     * When true, multi-screen, playback, fullscreen launch, cast and cast-with-MSE are all
     * reported off. hasOneSignalService instead requires it to be true.
     */
    var isAnonymousLogin = false

    var customerResult: CustomerResult? = null
        private set

    /**
     * Null until getCustomer succeeds. While it is null, the service-based checks return false,
     * except hasRS, which then relies on the endpoint alone.
     */
    private var mServices: ServicePackage? = null
    /**
     * A null value means the fingerprint must be rebuilt. getCustomer clears it whenever mServices
     * is replaced.
     */
    private var mServicesFingerprint: String? = null
    var currentAccount: UserAccountObject? = null
        private set
    var parentalUnlockString: String? = null
    internal var currentProvisionCredentialsResult: Map<String, Any>? = null
    var deviceId: String? = null
    private var mInfoProvider: DetailedInfoProvider? = null
    var mscsData: JSONObject? = null

    /**
     * Always the single edge manager created in init.
     */
    val edgeManager: ItvEdgeManager
        get() {
            return mDeviceManager
        }


    /**
     * Null while no service package is loaded.
     */
    val subscribedSurvices: String?
        get() {
            return mServices?.getSubscribedServicesIdList()
        }

    /**
     * Copies the M11 client and the offline-init flag from the global session's edge manager. If
     * there is no global edge manager, the client is null and the flag is false.
     */
    init {
        this.appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        this.mDeviceManager = ItvEdgeManager(session, this)

        mDeviceManager.setM11Client(ItvSession.getInstance().getEdgeManager()?.m11Client)
        mDeviceManager.offlineModeShouldInitializeM11SDK =
            (ItvSession.getInstance().getEdgeManager()?.offlineModeShouldInitializeM11SDK == true)
    }

    override fun hashClass(): Class<out Singleton> {
        return javaClass
    }

    /**
     * The !! means a session result must already exist whenever an override of zero or more days
     * was set.
     */
    fun onAccountCompleted() {
        if (reverseEpgDays >= 0) {
            val sessionResult = mDeviceManager.getSessionResult()
            sessionResult!!.reverseEpg = reverseEpgDays
        }
    }

    fun onDataManagerInstantiated(root: ItvRootObject) {
        if (!rootList.contains(root)) {
            rootList.add(root)
        }
    }

    /**
     * A linear scan that returns the first registered root of the given type, or null if none
     * matches.
     */
    fun getRootObject(type: ItvObjectType): ItvRootObject? {
        for (`object` in rootList) {
            if (`object`.getType() == type) {
                return `object`
            }
        }
        return null
    }

    /**
     * The VOD root uses the flags (false, true), the stripe root (true, false) and the full apps
     * root (false, false). Each is created once per instance.
     */
    fun getAppsVodRoot(): ItvParentObject {
        if (mAppVodRoot == null) {
            mAppVodRoot = AppLibraryItem.AppLibraryRoot(context, false, true)
        }
        return mAppVodRoot!!
    }

    fun getAppsStripeRoot(): ItvParentObject {
        if (mAppStripeRoot == null) {
            mAppStripeRoot = AppLibraryItem.AppLibraryRoot(context, true, false)
        }
        return mAppStripeRoot!!
    }

    /**
     * Only the full apps root tags its paging promise, and only once, at creation.
     */
    fun getAppsRoot(): ItvParentObject {
        if (mAppRoot == null) {
            mAppRoot = AppLibraryItem.AppLibraryRoot(context, false, false)
            (mAppRoot!!.pagingPromise as Promise<*>).tag = "appsRoot"
        }
        return mAppRoot!!
    }

    /**
     * Clears only a failed result, so a successful app list stays cached while a failure is
     * dropped before the promise is handed out.
     */
    fun getAppListPromise(): PagerPromise<List<CommonInfo>> {
        val promise = getAppsRoot().getPagingPromise() as Promise<*>
        promise.forgetResult(Promise.Amnesia.FAILURES_ONLY)
        return getAppsRoot().getPagingPromise()
    }

    /**
     * Suspends until the apps root's paging promise yields its list, then searches it by id. The
     * list must be non-null, and an unknown id gives null.
     */
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    suspend fun getAppById(appId: String): AppLibraryItem? {
        return getAppById(SyncAdapter.suspendValueForPromise(
            getAppsRoot().getPagingPromise() as Promise<List<AppLibraryItem>>
        )!!, appId)
    }

    /**
     * The search runs on the edge manager's cpu executor. An unknown id fails the returned promise
     * with a JSONException that names the id, rather than yielding null.
     */
    fun promiseAppById(appId: String): Promise<AppLibraryItem> {
        return (getAppsRoot().getPagingPromise() as Promise<List<AppLibraryItem>>)
            .then(
                edgeManager.bus.cpu,
                Functions.F1<AppLibraryItem, List<AppLibraryItem>> { list ->
                        getAppById(list!!, appId) ?: throw JSONException("App not found - " + appId);
                    }
            )
    }

    /**
     * The rs endpoint is always required. Once services are loaded, the remote scheduler service
     * is required too. For example, an endpoint with no services loaded gives true, while an
     * endpoint plus services lacking the scheduler gives false.
     */
    fun hasRS(): Boolean {
        val sessionResult = mDeviceManager.getSessionResult()
        val hasRemScheduler = sessionResult?.getEndPoint(EndPoint.Id.rs) != null
        if (mServices != null) {
            return mServices!!.hasRemoteScheduler() && hasRemScheduler
        }
        return hasRemScheduler
    }

    fun hasAnalytics(): Boolean {
        val sessionResult = mDeviceManager.getSessionResult()
        return sessionResult?.getEndPoint(EndPoint.Id.analytics) != null
    }

    /**
     * In M11 mode this is true even without an mscs endpoint.
     */
    fun hasResync(): Boolean {
        return ItvEdgeManager.isM11() || mDeviceManager.getSessionResult()?.getEndPoint(EndPoint.Id.mscs) != null
    }

    /**
     * Multi-screen is offered only when cast is not in use. For example, MSE and CAST together,
     * with play services and the castEnabled preference at its default of true, give false here
     * and true in hasCastIntegration. Switching the preference off flips both.
     */
    fun hasMultiScreen(): Boolean {
        if (!hasResync()) {
            return false
        }
        if (this.isAnonymousLogin) {
            return false
        }

        if (mServices != null) {
            return mServices!!.has(ServicePackage.Feature.MSE) &&
                    (!mServices!!.has(ServicePackage.Feature.CAST)
                            || !hasGooglePlayServices
                            || !this.isCastEnabled)
        }

        return false
    }

    /**
     * Besides the feature, both the AI server url and the API key string resources must be
     * non-empty.
     */
    fun hasAiCompanion(): Boolean {
        if (mServices != null) {
            return mServices!!.has(ServicePackage.Feature.AI_COMPANION)
                    && session.context.getString(R.string.ai_server_url).isNotEmpty()
                    && session.context.getString(R.string.ai_api_key).isNotEmpty()
        }
        return false
    }

    /**
     * Later calls return the first promise whatever castDeviceId they pass, because the id is
     * captured when the promise is first built. A failed result is cleared on every call.
     */
    fun getVuid(castDeviceId: String?): Promise<String> {
        if (mVuidPromise == null) {
            mVuidPromise = session.bus.network.makePromise(SuspendCallable.create {
                Promise.forValue(
                    mDeviceManager.getDeviceVuId(castDeviceId))
            })
        }
        mVuidPromise!!.forgetResult(Promise.Amnesia.FAILURES_ONLY)
        return mVuidPromise!!
    }

    fun getPreferredAudio(): Array<String>? {
        return currentAccount?.preferredAudio
    }

    fun getPreferredSubtitles(): Array<String>? {
        return currentAccount?.preferredSubtitles
    }

    /**
     * True only when the service asks for old stream management and the session result has neither
     * a prm nor a prmv4 endpoint. Without a session result it is false.
     */
    fun hasOldStreamManagement(): Boolean {
        if (mServices != null && mServices!!.hasOldStreamManagement()) {
            if (mDeviceManager.getSessionResult() != null) {
                return (mDeviceManager.getSessionResult()!!.getEndPoint(EndPoint.Id.prm) == null
                        && mDeviceManager.getSessionResult()!!.getEndPoint(EndPoint.Id.prmv4) == null)
            }
        }
        return false
    }

    fun hasStreamsaverDisable(): Boolean {
        return mServices != null && mServices!!.hasStreamsaverDisable()
    }

    fun hasPurchaseAllowed(): Boolean {
        return mServices != null && mServices!!.hasPurchaseAllowed()
    }

    fun hasTop10(): Boolean {
        return mServices != null && mServices!!.hasTop10()
    }


    /**
     * Anonymous logins never launch fullscreen, even with the service present.
     */
    fun hasLaunchFullscreen(): Boolean {
        return mServices != null && mServices!!.hasLaunchFullscreen() && !this.isAnonymousLogin
    }

    fun hasBackExitsApp(): Boolean {
        return mServices != null && mServices!!.hasBackExitsApp()
    }

    /**
     * Unlike the other anonymous checks, this one requires isAnonymousLogin to be true.
     */
    fun hasOneSignalService(): Boolean {
        return mServices != null && mServices!!.hasOneSignalService() && this.isAnonymousLogin
    }


    /**
     * 0 when no session result has been fetched yet.
     */
    val quotaWarningPercent: Int
        get() {
            val sessionResult = mDeviceManager.getSessionResult()
            return sessionResult?.quotaWarningThreshold ?: 0
        }

    fun hasRecommendations(): Boolean {
        if (mServices != null) {
            if (mServices!!.hasRecommendations()) {
                return true
            }
        }
        return false
    }

    fun hasLiveTv(): Boolean {
        return mServices != null && mServices!!.hasEPG()
    }

    // True when the VOD catalog service exists and the customer has VOD enabled
    fun hasVod(): Boolean {
        if (mServices != null) {
            if (mServices!!.hasVODCatalog()) {
                return customerResult != null && customerResult!!.isEnableVOD
            }
        }
        return false
    }

    // Default parental control state of the customer
    val isDefaultParentalControl: Boolean
        get() = customerResult!!.parentalControlOn

    /**
     * hasPlaybackService reports the service alone. This check also turns playback off for
     * anonymous logins.
     */
    fun hasPlayback(): Boolean {
        return hasPlaybackService() && !this.isAnonymousLogin
    }

    fun hasPlaybackService(): Boolean {
        return mServices != null && mServices!!.hasPlayback()
    }

    /**
     * Each feature counts only when both its service check passes and the matching session manager
     * exists.
     */
    fun hasAnyFeature(): Boolean {
        return (hasVod() && session.vodStorefrontManager != null)
                || (hasLiveTv() && session.epg != null)
                || (hasRS() && session.recordings_v3 != null)
    }

    //check if remote error logging is enabled
    fun hasRemoteErrorLogging(): Boolean {
        return mServices != null && mServices!!.hasRemoteErrorLogging()
    }

    fun hasAnyService(): Boolean {
        return hasVod() || hasLiveTv() || hasRS()
    }

    /**
     * Both address getters require the edge manager's device data to be present, because of the
     * !!.
     */
    val ipAddress: String
        get() = mDeviceManager.getDeviceData()!!.getIpAddress()

    val macAddress: String
        get() = mDeviceManager.getDeviceData()!!.macAddress

    /**
     * Both limits must differ from 0. BINGE_NO_LIMIT (-1) therefore counts as enabled. For
     * example, a count of 3 with a time of 0 gives false. With no session result both default to
     * 0, so binge is off.
     */
    val isBingeEnabled: Boolean
        get() = bingeAutoplayEpisodesCount != BINGE_DISABLED
                && bingeAutoplayTimeLimitSeconds != BINGE_DISABLED.toLong()

    val bingeAutoplayEpisodesCount: Int
        get() {
            val sessionResult = mDeviceManager.getSessionResult()
            return sessionResult?.limitAutoPlayEpisodesCount ?: BINGE_DISABLED
        }

    val bingeAutoplayTimeLimitSeconds: Long
        get() {
            val sessionResult = mDeviceManager.getSessionResult()
            return sessionResult?.limitAutoPlayTime ?: BINGE_DISABLED.toLong()
        }

    /**
     * Needs a positive day count. When the service has reverse EPG, the session result must exist
     * because of the !!.
     */
    fun hasReverseEpg(): Boolean {
        if (mServices != null) {
            if (mServices!!.hasReverseEPG()) {
                return mDeviceManager.getSessionResult()!!.getReverseEpg() > 0
            }
        }
        return false
    }

    fun hasGoogleAnalyticFeature(): Boolean {
        if (mServices != null) {
            if (mServices!!.hasGoogleAnalytic()) {
                return true
            }
        }
        return false
    }

    fun hasRestartTv(): Boolean {
        if (mServices != null) {
            if (mServices!!.hasRestartTV()) {
                return true
            }
        }
        return false
    }

    fun hasCatchupTV(): Boolean {
        if (mServices != null) {
            if (mServices!!.hasCatchUp()) {
                return true
            }
        }
        return false
    }


    fun hasSmartHighlights(): Boolean {
        if (mServices != null) {
            if (mServices!!.hasSmartHighlights()) {
                return true
            }
        }
        return false
    }

    fun hasSmartHighlightsService(): Boolean {
        if (mServices != null) {
            if (mServices!!.hasSmartHighlightsService()) {
                return true
            }
        }
        return false
    }

    fun hasNetworkPauseLTV(): Boolean {
        if (mServices != null) {
            if (mServices!!.hasNPLT()) {
                return true
            }
        }
        return false
    }

    /**
     * All four conditions must hold: services loaded, play services present, both CAST and MSE,
     * and a non-anonymous login. The castEnabled preference is not consulted here.
     */
    fun hasBothCastAndMse(): Boolean {
        return mServices != null && hasGooglePlayServices && mServices!!.has(ServicePackage.Feature.CAST) && mServices!!.has(
            ServicePackage.Feature.MSE
        ) && !this.isAnonymousLogin
    }

    /**
     * With CAST alone, the preference is ignored. When MSE is also present, cast integration
     * depends on the castEnabled preference, the inverse of hasMultiScreen's cast clause.
     */
    fun hasCastIntegration(): Boolean {
        return mServices != null && hasGooglePlayServices && mServices!!.has(ServicePackage.Feature.CAST) && !this.isAnonymousLogin && (!mServices!!.has(
            ServicePackage.Feature.MSE
        ) || this.isCastEnabled)
    }

    fun setHasGooglePlayServices(hasGooglePlayServices: Boolean) {
        this.hasGooglePlayServices = hasGooglePlayServices
    }

    /**
     * Defaults to true when the preference was never written.
     */
    private val isCastEnabled: Boolean
        get() = appSharedPrefs.getBoolean(CAST_ENABLED, true)

    /**
     * Returns what the service package reports for the removal. Once CAST is gone, hasMultiScreen
     * no longer needs the cast clause and can turn true.
     */
    fun removeCastFeature(): Boolean {
        if (mServices != null) {
            if (mServices!!.remove(ServicePackage.Feature.CAST)) {
                return true
            }
        }
        return false
    }

    /**
     * For example, 7 reverse EPG days give 604,800,000 ms. No reverse EPG gives 0.
     */
    val reverseEpgMillis: Long
        get() = TimeUnit.DAYS.toMillis(getReverseEpgDays().toLong())

    /**
     * 0 unless hasReverseEpg holds and a session result exists.
     */
    fun getReverseEpgDays(): Int {
        return (if (hasReverseEpg() && mDeviceManager.getSessionResult() != null) {
            mDeviceManager.getSessionResult()!!.getReverseEpg()
        } else {
            0
        })
    }

    /**
     * 0 when no session result has been fetched.
     */
    val forwardEpgDays: Int
        get() {
            val sessionResult = mDeviceManager.getSessionResult()
            return sessionResult?.getFutureEpg() ?: 0
        }

    val currency: String?
        get() = customerResult?.currencySymbol

    val customerId: String?
        get() = customerResult?.customerId

    val userAddress: UserAddress?
        get() = customerResult?.userAddress

    // PPV can be disabled entirely via the enable_ppv resource flag
    val isPpvEnabled: Boolean get() {
        // PPV needs all four: the enable_ppv resource, a session result, the system PPV flag and
        // the customer's PPV flag.
        return (session.context.resources.getBoolean(R.bool.enable_ppv) && mDeviceManager.getSessionResult() != null && customerResult != null
                && mDeviceManager.getSessionResult()?.systemEnabledPPV == true
                && customerResult != null && customerResult!!.isEnablePPV)
    }

    /**
     * Keeps accountId in step with the account, and a null account clears both. getSession
     * compares against this accountId to decide whether to skip.
     */
    fun setCurrentAccount(account: UserAccountObject?) {
        ItvLog.d(TAG, "setCurrentAccount() called with: (account: $account)")
        this.currentAccount = account
        this.accountId = currentAccount?.accountId
    }

    val regionId: String?
        get() = if (customerResult != null) customerResult!!.localizationId else null

    val regionName: String?
        get() = if (customerResult != null) customerResult!!.localizationName else null

    /**
     * Requires a current account; the !! throws otherwise.
     */
    fun getParentalData(): JSONObject {
        return currentAccount!!.parentalData
    }

    val serverVersion: String?
        get() {
            val sessionResult = mDeviceManager.getSessionResult()
            return sessionResult?.serverVersion
        }

    /**
     * The stored values are lowercase strings. getByValue matches them ignoring case, so "CVA"
     * gives CVA, and it throws IllegalArgumentException for any unknown value. getByValues keeps
     * the input order and fails on the first invalid entry.
     */
    enum class UsernameType(val value: String) {
        ACCOUNT_ID("accountid"),
        CUSTOMER_ID("customerid"),
        CVA("cva"),
        RS_ID("rsid"),
        UNDEFINED("undefined"),
        ETI_TVID("etitvid"),
        SSO("sso"),
        COGNITO("cognito");

        companion object {
            @JvmStatic
            fun getByValue(value: String): UsernameType {
                for (type in UsernameType.values()) {
                    if (type.value.equals(value, ignoreCase = true)) {
                        return type
                    }
                }

                throw IllegalArgumentException("$value is not a valid login type")
            }

            fun getByValues(vararg values: String): Array<UsernameType> {
                return Array(values.size, init = { i -> getByValue(values[i]) })
            }
        }
    }

    /**
     * False without an account; otherwise the account decides.
     */
    val isPinRequired: Boolean
        get() = if (currentAccount == null) {
            false
        } else currentAccount!!.requiresPin()

    //analytics feature data
    fun getAnalyticsData(): JSONObject? {
        // Returns the analytics endpoint's parameters object. It returns null when there is no
        // session result or no analytics endpoint.
        val sessionResult = mDeviceManager.getSessionResult()
        if (sessionResult != null) {
            val endPoint = sessionResult.getEndPoint(EndPoint.Id.analytics)
            if (endPoint != null) {
                return endPoint.parameters
            }
        }
        return null
    }

    fun getCurrencyFormatter(): DecimalFormat? {
        return customerResult?.currencyFormatter
    }

    val isCurrencyPrefixed: Boolean
        get() = customerResult != null && customerResult!!.isCurrencyPrefixed

    // VOD purchases are shared unless the account records are private
    fun isVodPurchaseShared(): Boolean {
        return currentAccount != null && !currentAccount!!.isRecordPrivate()
    }

    fun hasWatchWithMe(): Boolean {
        return mServices?.hasWatchWitMe() ?: false
    }

    fun hasSoftRemote(): Boolean {
        if (mServices != null) {
            if (mServices!!.has(ServicePackage.Feature.SOFT_REMOTE)) {
                return true
            }
        }
        return false
    }

    fun hasSkip12Hr(): Boolean {
        return mServices?.hasSKIP_12HR_IN_EPG() ?: false
    }

    /**
     * Adds the feature when value is true and removes it otherwise, returning the package's
     * answer. This is false when no services are loaded. The change lives only in the current
     * package, which getCustomer replaces on reload.
     */
    fun requestFeature(feature: ServicePackage.Feature, value: Boolean): Boolean {
        if (mServices != null) {
            return if (value) {
                mServices!!.add(feature)
            } else {
                mServices!!.remove(feature)
            }
        }
        return false
    }

    fun setFeatures(vararg features: ServicePackage.Feature) {
        this.hardcodedFeatures = features
    }

    fun setReverseEpgDays(days: Int) {
        this.reverseEpgDays = days
    }

    /**
     * Delegates only to the edge manager. Cached promises, roots and customer data are left as
     * they are.
     */
    override fun cleanup() {
        mDeviceManager.cleanup()
    }

    /**
     * The provider is rebuilt after the default locale changes. For example, a switch from English
     * to French makes ensureLocale drop the old provider, and a new one is created here.
     */
    fun getInfoProvider(): DetailedInfoProvider {
        ensureLocale()
        if (mInfoProvider == null) mInfoProvider = DetailedInfoProvider(context, this)
        return mInfoProvider!!
    }

    private fun ensureLocale() {
        if (currentLocale != Locale.getDefault()) {
            currentLocale = Locale.getDefault()
            mInfoProvider = null
        }
    }

    /**
     * Skips the fetch only when the account id matches, a session result exists and nothing forces
     * it. accountId is assigned only after the fetch returns, so a thrown exception keeps the
     * previous id and the next call fetches again.
     */
    @Throws(JSONException::class, EdgeCommException::class, IOException::class)
    suspend fun getSession(accountId: String, forceRequestSession: Boolean) {
        if (this.accountId == accountId && mDeviceManager.getSessionResult() != null && !forceRequestSession) {
            ItvLog.d(TAG, "Skip getSession() for same account ID: $accountId")
            return
        }

        mDeviceManager.getSession()
        this.accountId = accountId
    }

    /**
     * A reload replaces customerResult and rebuilds mServices from the new subscribed services. It
     * also clears the fingerprint so the next getServicesFingerprint call recomputes it. An
     * exception from the fetch leaves all three unchanged.
     */
    @Throws(JSONException::class, EdgeCommException::class, IOException::class)
    suspend fun getCustomer(forceReload: Boolean) {
        if (customerResult != null && !forceReload) {
            ItvLog.d(TAG, "Skip getCustomer() already have: $customerResult")
            return
        }

        val result = mDeviceManager.getCustomerResult()
        this.customerResult = result
        mServices = ServicePackage(result.getSubscribedServices())
        mServicesFingerprint = null
    }

    /**
     * Make sure get tokens if missing or expired
     *
     * @return get customer tokens if exist or null
     */
    @Throws(JSONException::class, EdgeCommException::class, IOException::class)
    suspend fun getCustomerTokens(): CustomerTokens? {
        if (customerResult == null) {
            ItvLog.d(TAG, "Skip getCustomerTokens() because customerResult object is null")
            return null
        }

        if (checkTokensValidity()) {
            ItvLog.d(
                TAG,
                "Skip getCustomerTokens() because current tokens are still valid"
            )
            return customerResult!!.tokens
        }

        // Fetches the full customer result but copies only the tokens and refreshAfter. Services
        // and other customer fields stay as they were.
        val result = mDeviceManager.getCustomerResult()

        //update only tokens
        customerResult!!.tokens = result.getTokens()
        customerResult!!.refreshAfter = result.getRefreshAfter()

        return customerResult!!.tokens
    }

    fun checkTokensValidity(): Boolean {
        return customerResult != null && customerResult!!.checkTokensValidity()
    }

    /**
     * Reset customer stored tokens
     */
    fun resetCustomerTokens() {
        if (customerResult != null) {
            customerResult!!.resetCustomerTokens()
        }
    }

    /**
     * ignoreServerConfig matters only for the call that first creates the promise. If it was true,
     * the promise fails with a RuntimeException. Later calls get the same promise with its failure
     * cleared, whatever flag they pass.
     */
    fun getThinkStuffSettingsPromise(ignoreServerConfig: Boolean): Promise<ThinkStuffSettings> {
        if (thinkStuffPromise == null) {
            thinkStuffPromise = session.bus.network.makePromise(SuspendCallable.create<ThinkStuffSettings> {
                if (ignoreServerConfig) Promise.forError(
                    RuntimeException("Think stuff server config ignored!!!")
                ) else Promise.forValue(edgeManager.getThinkStuffSettings())
            })
        }
        thinkStuffPromise!!.forgetResult(Promise.Amnesia.FAILURES_ONLY)
        return thinkStuffPromise as Promise<ThinkStuffSettings>
    }

    /**
     * Same caching pattern as getVuid: one promise built on the network bus, with only failed
     * results cleared on each call.
     */
    fun getVideoQualityLevelsPromise(): Promise<List<VideoQualityLevel>>? {
        if (videoQualityLevelsPromise == null) {
            videoQualityLevelsPromise = session.bus.network.makePromise(SuspendCallable.create {
                Promise.forValue(edgeManager.getVideoQualityLevels())
            })
        }
        videoQualityLevelsPromise!!.forgetResult(Promise.Amnesia.FAILURES_ONLY)
        return videoQualityLevelsPromise
    }

    /**
     * Copies the other instance's state and runs setCurrentAccount so accountId follows the
     * account. The fingerprint is read through the getter, which builds it from the other
     * instance's customerResult when that instance has none cached.
     */
    fun resync(sessionData: SessionDataManager) {
        rootList.clear()
        rootList.addAll(sessionData.rootList)
        hardcodedFeatures = sessionData.hardcodedFeatures
        reverseEpgDays = sessionData.reverseEpgDays
        mVuidPromise = sessionData.mVuidPromise
        thinkStuffPromise = sessionData.thinkStuffPromise
        videoQualityLevelsPromise = sessionData.videoQualityLevelsPromise
        currentLocale = sessionData.currentLocale
        customerResult = sessionData.customerResult
        mServices = sessionData.mServices
        mServicesFingerprint = sessionData.getServicesFingerprint()
        this.setCurrentAccount(sessionData.currentAccount)
        parentalUnlockString = sessionData.parentalUnlockString
        deviceId = sessionData.deviceId
        mscsData = sessionData.mscsData

        // Invalidates this instance's roots and fully forgets its library promise before the
        // references are replaced. Anyone still holding the old objects then sees them cleared
        // instead of stale.
        mAppRoot?.invalidateChildren()
        mAppStripeRoot?.invalidateChildren()
        mAppVodRoot?.invalidateChildren()
        appLibraryItemsPromise?.forgetResult(Promise.Amnesia.FULL)

        mAppRoot = sessionData.mAppRoot
        mAppStripeRoot = sessionData.mAppStripeRoot
        mAppVodRoot = sessionData.mAppVodRoot
        appLibraryItemsPromise = sessionData.appLibraryItemsPromise
    }

    /**
     * The callable first makes sure customer data is loaded, which does nothing if it already is,
     * then fetches the library through the edge manager. Unlike the other cached promises, this
     * method does not clear failed results.
     */
    fun getApplicationLibraryItems(): Promise<List<CommonInfo>> {
        if (appLibraryItemsPromise == null) {
            ItvLog.d(TAG, "getApplicationLibraryItems promise create.")
            appLibraryItemsPromise = ItvSession.getInstance().makePromise(
                "getApplicationLibraryItems",
                SuspendCallable.create {
                    getCustomer(false)
                    Promise.forValue(
                        AppLibraryItem.getApplicationLibrary(edgeManager))
                })
        }
        return appLibraryItemsPromise as Promise<List<CommonInfo>>
    }

    /**
     * Fills params with the subscribed services and the subscribed service, channel and SVOD package ids.
     */
    fun getSubscribedPackagesParams(params: MutableMap<String, Any>) {
        // Requires customerResult to be non-null, since three of the helpers dereference it with
        // !!. A key is written only when its list is non-empty.
        getSubscribedServiceIdListParams(params)
        getSubscribedServicePackagesListParams(params)
        getSubscribedChannelPackagesListParams(params)
        getSubscribedSVODPackagesListParams(params)
    }

    /**
     * @return the subscribed package params as "key:value" pairs sorted by key and joined with ";"
     */
    fun getServicesFingerprint(): String? {
        // Keys are sorted, so the result does not depend on insertion order. For example, services
        // "a,b" and channel packages 5 and 7 give
        // "subscribedChannelPackages:5,7;subscribedServices:a,b". With no params the result is "".
        // It stays cached until getCustomer clears it.
        if (mServicesFingerprint == null) {
            val params: MutableMap<String, Any> = LinkedHashMap<String, Any>()
            getSubscribedPackagesParams(params)
            val keys: List<String> = ArrayList<String>(params.keys).sorted()

            val sb = StringBuilder()
            for (key in keys) {
                sb.append(key).append(":").append(params[key]).append(";")
            }

            if (sb.isNotEmpty()) {
                // Drops the trailing ";" left by the last pair.
                sb.setLength(sb.length - 1)
            }

            mServicesFingerprint = sb.toString()
        }

        return mServicesFingerprint
    }

    /**
     * Leaves the key out when the id list is null or empty.
     */
    private fun getSubscribedServiceIdListParams(params: MutableMap<String, Any>) {
        val subscribedServices = this.subscribedSurvices
        if (!subscribedServices.isNullOrEmpty()) {
            params["subscribedServices"] = subscribedServices
        }
    }

    private fun getSubscribedServicePackagesListParams(params: MutableMap<String, Any>) {
        val sb = StringBuilder()
        // Joins the ids with commas in list order. For example, ids 3 then 9 give "3,9".
        for (item in customerResult!!.subscribedServicePackages) {
            if (sb.isNotEmpty()) {
                sb.append(",")
            }
            sb.append(item.id)
        }
        if (sb.isNotEmpty()) {
            params["subscribedServicePackages"] = sb.toString()
        }
    }

    private fun getSubscribedChannelPackagesListParams(params: MutableMap<String, Any>) {
        val sb = StringBuilder()
        // Same joining as the service packages, over the customer's channel package list.
        for (item in customerResult!!.getChannelPackageList()) {
            if (sb.isNotEmpty()) {
                sb.append(",")
            }
            sb.append(item.id)
        }
        if (sb.isNotEmpty()) {
            params["subscribedChannelPackages"] = sb.toString()
        }
    }

    fun getSubscribedSVODPackagesListParams(params: MutableMap<String, Any>) {
        val sb = StringBuilder()
        // Same joining again, over the SVOD package list. Unlike the other two helpers, this one
        // is public.
        for (item in customerResult!!.svodPackageList) {
            if (sb.isNotEmpty()) {
                sb.append(",")
            }
            sb.append(item.id)
        }
        if (sb.isNotEmpty()) {
            params["subscribedSVODPackages"] = sb.toString()
        }
    }

    companion object {
        private const val TAG = "SessionDataManager"
        /**
         * -1 marks no binge limit. isBingeEnabled treats it as enabled, because only
         * BINGE_DISABLED (0) turns binge off.
         */
        const val BINGE_NO_LIMIT: Int = -1

        private const val BINGE_DISABLED: Int = 0
        /**
         * The shared-preference key read by isCastEnabled.
         */
        const val CAST_ENABLED: String = "castEnabled"

        /**
         * Returns the first app whose id equals appId, or null. It is static, so it works on any
         * list and not just the cached one.
         */
        @JvmStatic
        fun getAppById(apps: List<AppLibraryItem>, appId: String): AppLibraryItem? {
            for (app in apps) {
                if (appId == app.id) {
                    return app
                }
            }
            return null
        }
    }
}
