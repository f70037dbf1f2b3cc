package com.vallenex.android.backoffice

import android.content.Context
import androidx.core.util.Pair
import com.vallenex.android.ItvCommonObject
import com.vallenex.android.ItvJSONParser
import com.vallenex.android.ItvList
import com.vallenex.android.ItvParentObject
import com.vallenex.android.ItvRootObject
import com.vallenex.android.ItvSession
import com.vallenex.android.backoffice.configurables.VideoQualityLevel
import com.vallenex.android.backoffice.session.DeviceFollowData
import com.vallenex.android.backoffice.session.SessionDataManager
import com.vallenex.android.backoffice.tv.ItvSmartHighlightData
import com.vallenex.android.backoffice.vod.BingeObject
import com.vallenex.android.backoffice.vod.ItvVodAssetObject
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject
import com.vallenex.android.backoffice.vod.VodFilterResult
import com.vallenex.android.constants.ImageUsage
import com.vallenex.android.constants.ItvObjectType
import com.vallenex.android.interfaces.CommonInfo
import com.vallenex.android.interfaces.Episodic
import com.vallenex.android.interfaces.Playable
import com.vallenex.android.interfaces.PlayableResource
import com.vallenex.android.interfaces.Purchasable
import com.vallenex.android.interfaces.TvAssetUnit
import com.vallenex.android.interfaces.TvChannel
import com.vallenex.android.interfaces.TvProgram
import com.vallenex.android.interfaces.VideoDetails
import com.vallenex.android.models.ThinkStuffSettings
import com.vallenex.android.remotescheduler.ScheduleBrowse
import com.vallenex.android.throwables.EdgeCommError
import com.vallenex.android.throwables.EdgeCommException
import com.vallenex.android.throwables.NeedsPurchaseException
import com.vallenex.android.toM11Object
import com.vallenex.android.utils.async.Promise
import com.vallenex.android.utils.async.SuspendCallable
import com.vallenex.m11.client.sdk.IllegalStateError
import com.vallenex.m11.client.sdk.M11Client
import com.vallenex.m11.client.sdk.ResponseError
import com.vallenex.m11.client.sdk.SDKConfigOptions
import com.vallenex.m11.client.sdk.Serializer
import com.vallenex.m11.client.sdk.models.M11Result
import com.vallenex.m11.client.sdk.storage.PermanentStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The app's side of the m11 SDK: it builds the [M11Client] for the server the user gave, logs in, and turns each
 * request of the app into a request of a collection of the served config (`namespace.name` with its args), or of a
 * `collection://namespace.name?key=value&...` uri that the content objects carry. Answers come back as JSON
 * (JSONObject / JSONArray) or as the model objects built from them; a failed request throws [EdgeCommException]
 * with the HTTP status, or the IOException of an unreachable server.
 */
class ItvEdgeManager(private val session: ItvSession, private val dataManager: SessionDataManager) {
    @Volatile private var client: M11Client? = null
    @Volatile private var mSessionResult: SessionResult? = null
    private var cachedAccounts: JSONArray? = null
    private var forceReloadAccount = false

    /** Set when the app started offline: the client is initialized before its next request. */
    var offlineModeShouldInitializeM11SDK = false

    /** Times (ms) of the last change of the watch list, of a VOD bookmark and of a catch-up bookmark. */
    @Volatile var lastWatchListTime = 0L
    @Volatile var vodBookmarkTime = 0L
    @Volatile var cuTVBookmarkTime = 0L

    /** The search page's stripes, filled by the configuration. */
    val searchList = ItvList<ItvRootObject>()

    val m11Client: M11Client? get() = client

    fun setM11Client(m11Client: M11Client?) {
        client = m11Client
    }

    @get:JvmName("sessionResultProperty")
    val sessionResult: SessionResult? get() = mSessionResult

    fun getSessionResult(): SessionResult? = mSessionResult

    @get:JvmName("busProperty")
    val bus get() = session.bus

    fun getBus() = session.bus

    @get:JvmName("networkProperty")
    val network get() = session.bus.network

    fun getNetwork() = session.bus.network

    fun getDeviceData(): DeviceFollowData = session.deviceData

    fun isPurchaseAllowed(): Boolean = dataManager.hasPurchaseAllowed()

    fun setForceReloadAccount(force: Boolean) {
        forceReloadAccount = force
    }

    // ~~~ login ~~~

    /**
     * Logs in to the login data's server through the SDK's login collection and answers the id of the account the
     * session acts for. The credentials are the ones handed over whole, else the username and password; an account
     * id login (a profile of the customer logged in to that server) logs in again with the customer's credentials for
     * that account. The client of the last login serves a manager that has none; one for another server is replaced
     * by a new one, initialized first.
     */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun login(data: ItvSession.LoginData): String {
        val server = data.serverUrl
        val previous = loginCredentials
        val credentials: MutableMap<String, Any?> = data.loginCredentials?.let { given ->
            HashMap<String, Any?>(given).also { if (data.type == SessionDataManager.UsernameType.ACCOUNT_ID) it["accountId"] = data.username }
        } ?: when {
            data.type == SessionDataManager.UsernameType.ACCOUNT_ID && previous != null && server == loginServer ->
                previous.toMutableMap().also { it["accountId"] = data.username }
            else -> mutableMapOf("username" to data.username, "password" to data.password)
        }
        data.operator?.takeIf { it.isNotEmpty() }?.let { getDeviceData().operator = it }
        val current = client ?: loginClient
        val c = if (current != null && server == loginServer) current else buildClient(server)
        call { c.login(credentials) }
        client = c
        loginClient = c
        loginServer = server
        loginCredentials = credentials
        if (guessApiLevelByUrl(server, null) == 0) learnApiLevel(server, M11_API_LEVEL)
        return suspendRequestM11Object("client", "session", null).optString("accountId")
    }

    /**
     * A code of the server's assisted login (no session needed): the user activates it on the web sign-in of another
     * device, and the answer then logs in as the credentials. The client stays for that login.
     */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun getAssistedCode(server: String): GetCodeResult {
        val c = preLoginClient(server)
        val answer = call { c.request("client", "assistedCode", mapOf("device" to getDeviceData().provisionJSON().toM11Object())).await() }
        return GetCodeResult(json(answer) as JSONObject)
    }

    /** The sign-in providers of the operator on the login data's server (no session needed). */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun getOAuthProviders(data: ItvSession.LoginData): List<OAuthProvider> {
        val c = preLoginClient(data.serverUrl)
        val answer = json(call { c.request("client", "oauthProviders", mapOf("operator" to data.operator)).await() }) as? JSONArray
        return (0 until (answer?.length() ?: 0)).map { answer!!.getJSONObject(it) }.map {
            OAuthProvider(it.optString("providerName"), it.optString("providerType"), it.optString("loginPageUrl"))
        }
    }

    /** The client of the server for the requests before a login; it stays for that login. */
    private suspend fun preLoginClient(server: String): M11Client {
        val current = loginClient
        val c = if (current != null && server == loginServer) current else buildClient(server)
        loginClient = c
        loginServer = server
        return c
    }

    private suspend fun buildClient(server: String): M11Client {
        PermanentStore.initialize(session.context)
        val c = M11Client.Builder()
            .setDevice(getDeviceData().provisionJSON().toM11Object())
            .setConfigOptions(SDKConfigOptions.Builder().setHost(server).setUrl("$server/sdkConfig").build())
            .build()
        call { c.initialize(null) }
        return c
    }

    /** Logs in again with the last credentials (the server refused the session's token), then renews the session. */
    fun doAutoLogin() {
        val c = client ?: loginClient ?: return
        val credentials = loginCredentials ?: return
        network.makePromise(SuspendCallable.create {
            call { c.login(credentials) }
            getSession()
            Promise.VOID
        }).poke()
    }

    /** Drops what this manager keeps of its session (the client stays for the next session's manager). */
    fun cleanup() {
        mSessionResult = null
        cachedAccounts = null
        searchList.clear()
    }

    /** The client logged out has no context left: the next login or pre-login request builds a new one. */
    fun logout() {
        client?.logout()
        if (client === loginClient) loginClient = null
        client = null
        mSessionResult = null
        cachedAccounts = null
    }

    // ~~~ collections ~~~

    private suspend fun readyClient(): M11Client {
        val c = client ?: throw EdgeCommException("No M11 client: not logged in")
        if (offlineModeShouldInitializeM11SDK) {
            offlineModeShouldInitializeM11SDK = false
            call { c.initialize(null) }
        }
        return c
    }

    /** The answer of the collection as the SDK gives it (maps, lists, numbers, strings). */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun suspendRequestCollection(namespace: String, collection: String, args: Map<*, *>? = null): Any? {
        val c = readyClient()
        return call { c.request(namespace, collection, args?.let { stringKeys(it) }).await() }
    }

    @Throws(EdgeCommException::class)
    fun requestCollection(namespace: String, collection: String, args: Map<*, *>?): Any? =
        runBlocking { suspendRequestCollection(namespace, collection, args) }

    /** Sends the request and hands its result to the callback, on the SDK's thread. */
    fun requestCollectionAsync(namespace: String, collection: String, args: Map<*, *>? = null,
                               callback: (M11Result<Any?>) -> Unit) {
        val c = client ?: return callback(M11Result.failure(EdgeCommException("No M11 client: not logged in")))
        c.request(namespace, collection, args?.let { stringKeys(it) }, null, callback)
    }

    @Throws(EdgeCommException::class, IOException::class)
    suspend fun suspendRequestM11Object(namespace: String, collection: String, args: Map<*, *>?): JSONObject =
        json(suspendRequestCollection(namespace, collection, args)) as? JSONObject
            ?: throw EdgeCommException("$namespace.$collection: no object in the answer")

    /** [suspendRequestM11Object] on the calling thread. */
    @Throws(EdgeCommException::class, IOException::class)
    fun requestM11Object(namespace: String, collection: String, args: Map<*, *>?): JSONObject =
        runBlocking { suspendRequestM11Object(namespace, collection, args) }

    /** As [suspendRequestM11Object], with null when the server has no such object (404) or answers nothing. */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun suspendRequestM11ObjectNullable(namespace: String, collection: String, args: Map<*, *>?): JSONObject? =
        try {
            json(suspendRequestCollection(namespace, collection, args)) as? JSONObject
        } catch (e: EdgeCommException) {
            if (e.responseCode == HttpURLConnection.HTTP_NOT_FOUND) null else throw e
        }

    @Throws(EdgeCommException::class, IOException::class)
    suspend fun suspendRequestM11Array(namespace: String, collection: String, args: Map<*, *>?): JSONArray =
        json(suspendRequestCollection(namespace, collection, args)) as? JSONArray
            ?: throw EdgeCommException("$namespace.$collection: no list in the answer")

    /** The answer of a `collection://` uri, with the args added to those of its query (JSONObject or JSONArray). */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun suspendListByUrl(url: String, args: Map<*, *>?): Any {
        val request = CollectionRequest.parse(url) ?: throw EdgeCommException("Not a collection uri: $url")
        return json(suspendRequestCollection(request.namespace, request.name, request.args + stringKeys(args ?: emptyMap<String, Any?>())))
            ?: throw EdgeCommException("$url: empty answer")
    }

    /** The items of a `collection://` uri: the list it answers, or the `items` (or `content`) list of its object. */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun suspendListByUrlContent(url: String, args: Map<*, *>?): JSONArray =
        when (val answer = suspendListByUrl(url, args)) {
            is JSONArray -> answer
            is JSONObject -> answer.optJSONArray("items") ?: answer.optJSONArray("content") ?: JSONArray()
            else -> JSONArray()
        }

    /**
     * The paging args of a list request: page (from 0) and size, whether the parental restriction applies, and the
     * other filters of the list collections, set only when asked for.
     */
    @JvmOverloads
    fun getPagingPostfixWithParams(page: Int, restricted: Boolean, pageSize: Int, showAdultContent: Boolean = false,
                                   rentable: Boolean = false, purchased: Boolean = false, genre: String? = null,
                                   kind: String? = null): MutableMap<String, Any> {
        val params = mutableMapOf<String, Any>("page" to page, "size" to pageSize, "restricted" to restricted)
        if (showAdultContent) params["showAdultContent"] = true
        if (rentable) params["rentable"] = true
        if (purchased) params["purchased"] = true
        genre?.let { params["genre"] = it }
        kind?.let { params["kind"] = it }
        return params
    }

    // ~~~ session, customer, accounts, device ~~~

    @Throws(EdgeCommException::class, IOException::class)
    suspend fun getSession() {
        val answer = suspendRequestM11Object("client", "session", null)
        val result = SessionResult(answer)
        // The device the login registered ($device): its id names this screen to the PRM and the other screens.
        answer.optString("deviceId").takeIf { it.isNotEmpty() }?.let { dataManager.deviceId = it }
        WIDEVINE_BASE_URL = result.getEndPointUrl(EndPoint.Id.widevine)
        mSessionResult = result
    }

    @Throws(EdgeCommException::class, IOException::class)
    suspend fun getCustomerResult(): CustomerResult = CustomerResult(suspendRequestM11Object("client", "customer", null))

    /** The accounts of the customer; kept until forced, or until an update asks for a reload. */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun getAccounts(force: Boolean): JSONArray {
        val cached = cachedAccounts
        if (cached != null && !force && !forceReloadAccount) return cached
        return suspendRequestM11Array("client", "accounts", null).also {
            cachedAccounts = it
            forceReloadAccount = false
        }
    }

    @Throws(EdgeCommException::class, IOException::class)
    fun getAccountInfo(account: UserAccountObject): UserAccountFullInfo = runBlocking {
        UserAccountFullInfo(suspendRequestM11Object("client", "account", mapOf("accountId" to account.accountId)))
    }

    /** Stores the account's fields; the primary account's PIN authorizes the change. */
    @Throws(EdgeCommException::class, IOException::class)
    fun updateAccount(account: UserAccountObject, primaryPin: String?): UserAccountFullInfo = runBlocking {
        UserAccountFullInfo(suspendRequestM11Object("client", "updateAccount", accountArgs(account, primaryPin))).also {
            cachedAccounts = null
        }
    }

    fun addAccountPromise(account: UserAccountObject, primaryPin: String?): Promise<UserAccountFullInfo> =
        network.makePromise(SuspendCallable.create {
            val added = UserAccountFullInfo(suspendRequestM11Object("client", "addAccount", accountArgs(account, primaryPin)))
            cachedAccounts = null
            Promise.forValue(added)
        })

    /** Removes the account; the promise gives its id. */
    fun removeAccountPromise(accountId: String, primaryPin: String?): Promise<String> =
        network.makePromise(SuspendCallable.create {
            val answer = suspendRequestM11Object("client", "removeAccount", mapOf("accountId" to accountId, "primaryPin" to primaryPin))
            cachedAccounts = null
            Promise.forValue(answer.optString("accountId", accountId))
        })

    private fun accountArgs(account: UserAccountObject, primaryPin: String?): Map<String, Any?> =
        account.toJSON().toM11Object() + ("primaryPin" to primaryPin)

    /** Registers this device with the backend; its id goes to the session data, its address to the device data. */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun getDeviceVuId(castDeviceId: String?): String {
        val device = getDeviceData()
        val answer = suspendRequestM11Object("client", "device", mapOf(
            "uuid" to device.uuid, "mac" to device.macAddress, "deviceName" to device.deviceName,
            "deviceType" to device.deviceFollowArgType, "castDeviceId" to castDeviceId))
        dataManager.deviceId = answer.optString("deviceId")
        device.setIpAddress(answer.optString("ipAddress"))
        return answer.optString("vuid")
    }

    // ~~~ configuration ~~~

    @Throws(EdgeCommException::class, IOException::class)
    suspend fun getConfigurablePages(): List<Map<String, Any?>> =
        @Suppress("UNCHECKED_CAST") (suspendRequestCollection("edge-cache", "getConfigurablePages") as List<Map<String, Any?>>)

    @Throws(EdgeCommException::class, IOException::class)
    suspend fun getConfigurableNavigation(): Map<String, Any?> =
        @Suppress("UNCHECKED_CAST") (suspendRequestCollection("edge-cache", "getNavPanel") as Map<String, Any?>)

    @Throws(EdgeCommException::class, IOException::class)
    suspend fun getStripe(id: String): JSONObject = suspendRequestM11Object("edge-cache", "getStripe", mapOf("id" to id))

    @Throws(EdgeCommException::class, IOException::class)
    suspend fun getThinkStuffSettings(): ThinkStuffSettings = ThinkStuffSettings(session.context,
        suspendRequestM11Object("edge-cache", "getThinkStuff", null), dataManager.hasStreamsaverDisable())

    @Throws(EdgeCommException::class, IOException::class)
    suspend fun getVideoQualityLevels(): List<VideoQualityLevel> {
        val levels = suspendRequestM11Array("edge-cache", "getQualityLevels", null)
        return (0 until levels.length()).map { VideoQualityLevel.parseExceptional(levels.getJSONObject(it)) }
    }

    /** The server's root object of the type (LIVE_TV, VOD, RECORDINGS), or null when it has none. */
    @Throws(EdgeCommException::class, IOException::class, InstantiationException::class)
    fun getRoot(type: ItvObjectType): ItvRootObject? {
        val roots = runBlocking { suspendRequestM11Array("content", "root", null) }
        for (i in 0 until roots.length()) {
            val json = roots.getJSONObject(i)
            if (json.optString("type") == type.name) {
                if (!json.has("contentType")) json.put("contentType", type.name)
                return ItvJSONParser.parse(ItvRootObject::class.java, json)
            }
        }
        return null
    }

    // ~~~ content ~~~

    /** The details of the object, from its uri. */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun getDetails(info: CommonInfo): JSONObject = suspendListByUrl(info.uri, null) as? JSONObject
        ?: throw EdgeCommException("${info.uri}: no object in the answer")

    /** The object again, of its own class, from its details. */
    @Throws(EdgeCommException::class, IOException::class, InstantiationException::class)
    suspend fun getInfo(info: CommonInfo): CommonInfo = ItvJSONParser.parse(info.javaClass, getDetails(info))

    @Throws(EdgeCommException::class, IOException::class)
    fun getRecordingAssetsInfo(memorizedId: String): JSONObject =
        runBlocking { suspendRequestM11Object("content", "details", mapOf("id" to memorizedId)) }

    @Throws(EdgeCommException::class, IOException::class)
    fun getTrailer(content: CommonInfo): JSONObject =
        runBlocking { suspendRequestM11Object("vod", "trailer", mapOf("id" to content.contentId)) }

    /**
     * A page of the filtered catalogue (edge.filters, or the parent's own edge.filters uri): limit titles from
     * offset that carry any of the tags (all titles without tags); the filter groups only when asked for.
     */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun suspendGetVodFilterResult(tags: List<String>?, offset: Int, restricted: Boolean, limit: Int,
                                          parent: Cacheable?, withGroups: Boolean): VodFilterResult {
        val filtersUri = "collection://edge.filters"
        val uri = (parent as? ItvParentObject)?.uri?.takeIf { it.startsWith(filtersUri) } ?: filtersUri
        val args = mapOf("tags" to tags.orEmpty().joinToString(","), "offset" to offset, "limit" to limit,
            "restricted" to restricted)
        return VodFilterResult.parse(suspendListByUrl(uri, args) as? JSONObject ?: JSONObject(), tags.orEmpty(), withGroups)
    }

    /** The content that a search hit stands for: fetched by its uri, of the class of its content type. */
    fun promiseResolveSearch(item: CommonInfo): Promise<CommonInfo> = promiseTyped(item)

    /**
     * The object to show on a details page: its details, fetched and of the class of their content type; without
     * an object to look up, the fallback itself.
     */
    @JvmOverloads
    fun createPresentInfoPromise(info: CommonInfo?, fallback: CommonInfo? = null): Promise<CommonInfo> =
        if (info == null) Promise.forValue(fallback) else promiseTyped(info)

    /**
     * The details of the item as the details page shows them. A series, or an episode of one, comes as an episode
     * (the series' suggested one) with its series, which holds its seasons, and its season.
     */
    fun createPresentDetailsPromise(item: CommonInfo): Promise<VideoDetails> = network.makePromise(SuspendCallable.create {
        val details = ItvJSONParser.parse(getDetails(item), false)
        val seriesUri = (details as? ItvVodAssetObject)?.seriesUri.orEmpty()
        val series = details as? ItvVodSeriesObject ?: seriesUri.takeIf { it.isNotEmpty() }?.let { ItvVodSeriesObject(it) }
            ?: return@create Promise.forValue(details as VideoDetails)
        val locked = session.parental?.isLocked == true
        series.replaceAllSeasons(series.getAllSeasons(locked, this).filterIsInstance<ItvVodSeasonObject>())
        var episode = details as? ItvVodAssetObject
        for ((index, season) in series.seasonsList.withIndex()) {
            val episodes = suspendListByUrlContent(season.children, getPagingPostfixWithParams(0, locked, 1000))
            val uris = (0 until episodes.length()).map { episodes.getJSONObject(it).optString("uri") }
            if (episode == null && index == series.suggestedSeasonIdx && uris.isNotEmpty()) {
                val uri = uris[minOf(season.suggestedEpisodeCurrentOffset, uris.size - 1)]
                episode = ItvJSONParser.parse(getDetails(ItvCommonObject().apply { setUri(uri) }), false) as ItvVodAssetObject
            }
            if (episode != null && episode.uri in uris) {
                episode.season = season
                episode.series = series
                break
            }
        }
        Promise.forValue(episode ?: throw EdgeCommException("${series.uri}: no episode"))
    })

    /** The details of the item, fetched by its uri, of the class of their content type. */
    fun getDetailsPromise(info: CommonInfo): Promise<CommonInfo> = promiseTyped(info)

    /** The details of the item at the uri: a collection uri, or a content item's path (an AI answer's play action). */
    fun getDetailsPromiseByUri(uri: String): Promise<CommonInfo> = promiseTyped(ItvCommonObject().apply {
        setUri(if (uri.startsWith(CONTENT_ITEM_PATH)) PROGRAM_INFO_URL + encode(uri.substringAfterLast('/')) else uri)
    })

    /**
     * The item to play, with its playback resources: its details; a channel's are those of the program it airs now
     * (the real program, AndroidTvApp's parental recheck), its own when it airs none.
     */
    fun createPlaybackDetailsPromise(video: CommonInfo): Promise<CommonInfo> = network.makePromise(SuspendCallable.create {
        Promise.forValue((video as? TvChannel)?.let { session.epg?.suspendGetCurrentProgram(it) } ?: typed(video))
    })

    /** A recording schedule is answered as it is: it has no details of its own, it holds its program's. */
    private fun promiseTyped(info: CommonInfo): Promise<CommonInfo> = if (info is ScheduleBrowse) Promise.forValue(info)
        else network.makePromise(SuspendCallable.create {
            Promise.forValue(typed(info))
        })

    private suspend fun typed(info: CommonInfo): CommonInfo {
        val details = ItvJSONParser.parse(getDetails(info), false) as CommonInfo
        // A program's details know its channel as the guide's programs do (EpgDataManager's details).
        if (details is TvProgram) session.epg?.setChannelForProgram(details)
        return details
    }

    /** The build of the config the client runs and of the one the server serves now (descriptions). */
    fun checkM11SdkConfigUpdate(): Promise<Pair<String, String>> = network.makePromise(SuspendCallable.create {
        val info = readyClient().info(true).await().config
        Promise.forValue(Pair(info.build?.description ?: "", info.newVersion?.description ?: ""))
    })

    // ~~~ EPG ~~~

    /** The programs of the channel that overlap [start, end) (ms). */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun suspendGetTimeFrame(start: Long, end: Long, channel: TvChannel): JSONArray =
        suspendRequestM11Array("epg", "schedule", mapOf("channelId" to channel.channelId, "start" to start, "end" to end,
            "showAdultContent" to session.isAdultChannelsAllowed))

    @Throws(EdgeCommException::class, IOException::class)
    fun getTimeFrame(start: Long, end: Long, channel: TvChannel): JSONArray = runBlocking { suspendGetTimeFrame(start, end, channel) }

    @Throws(EdgeCommException::class, IOException::class)
    fun getCurrentEpgSchedule(channel: TvChannel): JSONArray = runBlocking {
        suspendRequestM11Array("epg", "current", mapOf("channelId" to channel.channelId,
            "showAdultContent" to session.isAdultChannelsAllowed))
    }

    /** The programs of the uris in one request (the ids of their queries). */
    @Throws(EdgeCommException::class, IOException::class)
    fun getAsBulk(uris: Array<String>, root: ItvRootObject): JSONArray {
        val ids = uris.map { uri -> CollectionRequest.parse(uri)?.args?.get("id") ?: uri }
        return runBlocking { suspendRequestM11Array("epg", "programs", mapOf("ids" to ids)) }
    }

    @Throws(EdgeCommException::class, IOException::class)
    fun getAllFavoriteLabels(): JSONArray = runBlocking { suspendRequestM11Array("favorites", "labels", null) }

    // ~~~ user data ~~~

    fun promiseAddFavorite(contentId: String): Promise<Boolean> = promiseFavorite("addFavorite", contentId)

    fun promiseRemoveFavorite(contentId: String): Promise<Boolean> = promiseFavorite("removeFavorite", contentId)

    private fun promiseFavorite(collection: String, contentId: String): Promise<Boolean> =
        network.makePromise(SuspendCallable.create {
            val success = suspendRequestM11Object("user", collection, mapOf("id" to contentId)).optBoolean("success")
            lastWatchListTime = System.currentTimeMillis()
            Promise.forValue(success)
        })

    /** Stores the playable's position (s) as its bookmark. */
    @Throws(EdgeCommException::class, IOException::class)
    fun setBookmark(playable: Playable) = storeViewing(playable, "bookmark",
        mapOf("type" to playable.type.name, "id" to playable.contentId, "position" to playable.position))

    /** Marks the playable watched for the duration (s), complete or not. */
    @Throws(EdgeCommException::class, IOException::class)
    fun setWatched(playable: Playable, duration: Int, complete: Boolean) = storeViewing(playable, "watched",
        mapOf("id" to playable.contentId, "duration" to duration, "complete" to complete))

    /** Sends the viewing; the VOD or the catch-up lists built before it are then out of date. */
    private fun storeViewing(playable: Playable, collection: String, args: Map<String, Any?>) {
        runBlocking { suspendRequestCollection("user", collection, args) }
        if (playable.type == ItvObjectType.ASSET) {
            vodBookmarkTime = System.currentTimeMillis()
        } else {
            cuTVBookmarkTime = System.currentTimeMillis()
        }
    }

    /**
     * What plays after the playable: the next episode of its season, else a title like it; an empty binge when
     * there is neither. Restricted content is left out while parental control is locked.
     */
    fun createBingePromise(playable: Playable, parentalLocked: Boolean): Promise<BingeObject> =
        network.makePromise(SuspendCallable.create {
            val episode = (playable as? Episodic)?.episodeNumber ?: 0
            // A VOD episode's season is named by its details (the player's copy has lost the episode list's season).
            val season = (playable as? TvAssetUnit)?.seasonObject?.uri
                ?: (playable as? ItvVodAssetObject)?.takeIf { episode > 0 }?.let { getDetails(it).optString("seasonUri") }
            var next: CommonInfo? = null
            if (!season.isNullOrEmpty() && episode > 0) {
                val episodes = suspendListByUrlContent(season, getPagingPostfixWithParams(0, parentalLocked, 1000))
                next = (0 until episodes.length()).map { ItvJSONParser.parse(episodes.getJSONObject(it), false) as CommonInfo }
                    .filter { it is Episodic && it.episodeNumber > episode }
                    .minByOrNull { (it as Episodic).episodeNumber }
            }
            if (next == null) {
                val similar = suspendRequestM11Array("vod", "similar", mapOf("id" to playable.contentId, "size" to 1, "restricted" to parentalLocked))
                if (similar.length() > 0) next = ItvJSONParser.parse(similar.getJSONObject(0), false) as CommonInfo
            }
            Promise.forValue(BingeObject(next))
        })

    // ~~~ purchases ~~~

    /**
     * The item, bought when it must be (not free, not bought) and buying is allowed here; otherwise a
     * NeedsPurchaseException.
     */
    fun ensurePurchase(video: CommonInfo, canPurchase: Boolean): Promise<CommonInfo> {
        if (video !is Purchasable || video.isPurchased || video.isFree) return Promise.forValue(video)
        if (!canPurchase) return Promise.forError(NeedsPurchaseException("${video.contentId} must be bought first"))
        return getPurchasePromise(video).then { it.first }
    }

    /**
     * Buys (or rents) the item with the PIN of the account (the master PIN when the account has none), which the
     * screens confirmed: the item as bought, and the server's answer.
     */
    fun getPurchasePromise(item: Purchasable): Promise<Pair<CommonInfo, JSONObject>> =
        network.makePromise(SuspendCallable.create {
            val pin = dataManager.currentAccount?.pin?.takeIf { it.isNotEmpty() } ?: dataManager.parentalUnlockString
            val answer = suspendRequestM11Object("vod", "purchase", mapOf("id" to item.contentId, "pin" to pin))
            Promise.forValue(Pair(ItvJSONParser.parse(answer, false) as CommonInfo, answer))
        })

    // ~~~ pay per view ~~~

    /** Buys the event ({contentId, price, channelNum, airDatetime}); the answer holds the purchase. */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun purchaseSinglePpvEvent(event: Map<String, Any>): Any = suspendRequestM11Object("ppv", "purchase", event)

    /** Buys the purchase page's package; the master PIN, confirmed on screen, authorizes it. */
    @Throws(EdgeCommException::class, IOException::class)
    suspend fun sendPurchaseFromPurchasePage(item: CommonInfo): Any =
        suspendRequestM11Object("purchase", "subscribe", mapOf("id" to item.contentId, "pin" to dataManager.parentalUnlockString))

    @Throws(EdgeCommException::class, IOException::class)
    suspend fun cancelSinglePpvEvent(event: Map<String, Any>): Any = suspendRequestM11Object("ppv", "cancel", event)

    // ~~~ smart highlights ~~~

    /** The highlights of a sports program: its recaps and plays so far, and the stream they play from. */
    fun getSmartHighlightData(context: Context, program: CommonInfo): Promise<ItvSmartHighlightData> =
        network.makePromise(SuspendCallable.create {
            Promise.forValue(ItvSmartHighlightData(suspendRequestM11Object("highlights", "get", mapOf("programId" to program.contentId))))
        })

    // ~~~ images ~~~

    /**
     * The image service's url of the image at the size, or the image itself when it is already a url; null without
     * an image. The service keeps one image per id, so usage and tags select nothing there.
     */
    fun makeNewImageResizerUrl(width: Int, height: Int, usage: ImageUsage?, imageId: String?, mandatoryTags: List<String>,
                               optionalTags: List<String>, format: String): String? {
        if (imageId.isNullOrEmpty()) return null
        if (imageId.contains("://")) return imageId
        val base = mSessionResult?.getEndPointUrl(EndPoint.Id.imagesvc) ?: return null
        return "$base/${encode(imageId)}.$format?w=$width&h=$height"
    }

    // ~~~ AI companion: its own server (R.string.ai_server_url), JSON over HTTP ~~~

    @Throws(EdgeCommException::class, IOException::class)
    fun aiChatAuthenticate(url: String, apiKey: String, platform: String, version: String): JSONObject =
        aiRequest("POST", "$url/auth", null, JSONObject().put("apiKey", apiKey).put("platform", platform).put("version", version))

    @Throws(EdgeCommException::class, IOException::class)
    fun aiChatGetSession(url: String, aiToken: String, accountId: String?, deviceId: String?): JSONObject =
        aiRequest("GET", "$url/sessions?accountId=${encode(accountId)}&deviceId=${encode(deviceId)}", aiToken, null)

    @Throws(EdgeCommException::class, IOException::class)
    fun aiChatCreateSession(url: String, aiToken: String, contentId: String?, contentType: String?, accountId: String?,
                            deviceId: String?): JSONObject =
        aiRequest("POST", "$url/sessions", aiToken, JSONObject().put("contentId", contentId).put("contentType", contentType)
            .put("accountId", accountId).put("deviceId", deviceId))

    @Throws(EdgeCommException::class, IOException::class)
    fun aiChangeContent(url: String, aiToken: String, sessionId: String, contentId: String?, contentType: String?): JSONObject =
        aiRequest("POST", "$url/sessions/${encode(sessionId)}/content", aiToken,
            JSONObject().put("contentId", contentId).put("contentType", contentType))

    @Throws(EdgeCommException::class, IOException::class)
    fun aiChatOnboarding(url: String, aiToken: String, sessionId: String, accountName: String?): JSONObject =
        aiRequest("POST", "$url/sessions/${encode(sessionId)}/onboarding", aiToken, JSONObject().put("accountName", accountName))

    @Throws(EdgeCommException::class, IOException::class)
    fun aiChatGetPromptsList(url: String, sportToken: String, contentId: String?, contentType: String?): JSONObject =
        aiRequest("GET", "$url/prompts?contentId=${encode(contentId)}&contentType=${encode(contentType)}", sportToken, null)

    /** An api prompt: its uri is a path of the AI server. */
    @Throws(EdgeCommException::class, IOException::class)
    fun aiChatGetSportPrompt(url: String, promptUri: String): JSONObject =
        aiRequest("GET", url + (if (promptUri.startsWith("/")) "" else "/") + promptUri, null, null)

    @Throws(EdgeCommException::class, IOException::class)
    fun aiChatGetChatPrompt(url: String, aiToken: String, sessionId: String, accountName: String?, promptUri: String): JSONObject =
        aiRequest("POST", "$url/sessions/${encode(sessionId)}/chat", aiToken,
            JSONObject().put("accountName", accountName).put("prompt", promptUri))

    private fun aiRequest(method: String, url: String, token: String?, body: JSONObject?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = AI_TIMEOUT_MS
            connection.readTimeout = AI_TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            if (status !in 200..299) {
                val error = text.takeIf { it.startsWith("{") }?.let { JSONObject(it) }
                throw EdgeCommException(status, error?.let { EdgeCommError(it.optInt("returnCode"), it.optString("message"), null) })
            }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    /** A `collection://namespace.name?key=value&...` uri as a collection request (query values URL-decoded). */
    internal class CollectionRequest(val namespace: String, val name: String, val args: Map<String, Any?>) {
        companion object {
            private const val SCHEME = "collection://"

            fun parse(uri: String?): CollectionRequest? {
                if (uri == null || !uri.startsWith(SCHEME)) return null
                val path = uri.substring(SCHEME.length).substringBefore('?')
                val dot = path.indexOf('.')
                if (dot <= 0 || dot == path.length - 1) return null
                val args = LinkedHashMap<String, Any?>()
                if (uri.contains('?')) {
                    for (pair in uri.substringAfter('?').split('&')) {
                        if (pair.isEmpty()) continue
                        args[URLDecoder.decode(pair.substringBefore('='), "UTF-8")] =
                            if (pair.contains('=')) URLDecoder.decode(pair.substringAfter('='), "UTF-8") else ""
                    }
                }
                return CollectionRequest(path.substring(0, dot), path.substring(dot + 1), args)
            }
        }
    }

    /** The sign-in provider of a server that logs users in on its own web page. */
    class OAuthProvider(val providerName: String, val providerType: String, val loginPageUrl: String)

    /** The server logs users in through one of these providers' web pages, not with a password. */
    class OAuthLoginRequired(val oAuthProviders: List<OAuthProvider>) : Exception("OAuth login required")

    companion object {
        /** The API level of a server reached through the m11 SDK whose own level (its /apiLevel) is not known. */
        const val M11_API_LEVEL = 11
        private const val AI_TIMEOUT_MS = 30_000

        /** The program details uri of an id (the id is appended). */
        @JvmStatic
        val PROGRAM_INFO_URL = "collection://content.details?id="

        /** `/api/content/item/<type>/<id>`: the content an AI answer's play action names. */
        private const val CONTENT_ITEM_PATH = "/api/content/item/"

        /** The DRM license server of the session (its widevine end point), and the CAS server; null without. */
        @JvmField var WIDEVINE_BASE_URL: String? = null
        @JvmField var CAS_SERVER: String? = null

        @Volatile private var apiLevel = 0
        @Volatile private var apiLevelServer: String? = null
        @Volatile private var loginServer: String? = null
        @Volatile private var loginClient: M11Client? = null
        @Volatile private var loginCredentials: Map<String, Any?>? = null

        /** The API level of the server logged in to, 0 while unknown. */
        @JvmStatic
        fun getApiLevel() = apiLevel

        @JvmStatic
        fun isM11() = apiLevel >= M11_API_LEVEL

        /** The protocol of the streams that the backend serves. */
        @JvmStatic
        fun getProtocol() = PlayableResource.Protocol.HLS

        /** The API level known for the address (the one given, else the predefined server), or 0 when unknown. */
        @JvmStatic
        fun guessApiLevelByUrl(server: String?, predefinedServer: String?): Int {
            val address = if (server.isNullOrEmpty()) predefinedServer else server
            return if (!address.isNullOrEmpty() && hostOf(address) == apiLevelServer) apiLevel else 0
        }

        private fun hostOf(server: String) = server.substringAfter("://").trimEnd('/')

        /** The API level that the server answered (its /apiLevel); the login keeps it. */
        @JvmStatic
        fun learnApiLevel(server: String, level: Int) {
            apiLevelServer = hostOf(server)
            apiLevel = level
        }

        /** The server's address: `http(s)://address[:port]` (a port of 0 or less is left out). */
        @JvmStatic
        fun makeAddress(address: String, port: Int, https: Boolean): String {
            val host = hostOf(address)
            return (if (https) "https://" else "http://") + host + (if (port > 0) ":$port" else "")
        }

        private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")

        private fun stringKeys(map: Map<*, *>): Map<String, Any?> =
            map.entries.filter { it.key != null }.associate { it.key.toString() to it.value }

        /** The SDK's answer as org.json (JSONObject, JSONArray or a plain value). */
        private fun json(value: Any?): Any? =
            if (value is Map<*, *> || value is List<*>) JSONTokener(Serializer.serialize(value)).nextValue() else value

        /** Runs an SDK call; its failure becomes an EdgeCommException with the HTTP status, or the IOException under it. */
        private suspend fun <T> call(block: suspend () -> T): T = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseError) {
            throw edgeException(e)
        } catch (e: IllegalStateError) {
            throw EdgeCommException(e.message ?: "M11 client not ready").also { it.initCause(e) }
        }

        private fun edgeException(e: ResponseError): Exception {
            var cause: Throwable? = e.cause
            while (cause != null) {
                if (cause is IOException) return cause
                cause = cause.cause
            }
            val status = (e.data?.get("status") as? Number)?.toInt() ?: return EdgeCommException(e.message ?: "request failed").also { it.initCause(e) }
            val body = e.data?.get("body") as? Map<*, *>
            val error = body?.let { EdgeCommError((it["returnCode"] as? Number)?.toInt() ?: 0, it["message"]?.toString(), it["additionalInfo"]?.toString()) }
            return EdgeCommException(status, error).also { it.initCause(e) }
        }
    }
}
