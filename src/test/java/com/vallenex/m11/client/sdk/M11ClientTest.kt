package com.vallenex.m11.client.sdk

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.vallenex.m11.client.sdk.storage.PermanentStore
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Drives an M11Client through its public calls against a small HTTP server on 127.0.0.1 that
 * serves the SDK config and the operations it names.
 */
@RunWith(RobolectricTestRunner::class)
class M11ClientTest {
    private lateinit var server: HttpServer
    /**
     * Appended on server handler threads, so it is guarded by synchronized(calls); tests read it
     * only after run has returned.
     */
    private val calls = mutableListOf<String>()
    /**
     * The only bearer token the server accepts; a successful refresh changes it to t2, which one
     * test asserts.
     */
    private var token = "t1"
    /**
     * A one-shot flag: the next authorized data request gets a 401 with the right token, and the
     * flag is cleared.
     */
    private var expireNext = false

    /**
     * "${'$'}" puts a literal dollar sign into the raw string, so keys such as $baseUrl, $session
     * and $gte reach the SDK. $AUTH is instead filled in from the companion constant.
     */
    private val config = """
        {"build": {"timestamp": 1},
         "api": {"login": "client.login"},
         "session": {"init": ["client.profile"]},
         "services": [{"name": "api", "connector": "rest", "baseUrl": {"${'$'}baseUrl": []},
           "responses": {"401": {"session": ["client.refresh"]}},
           "operations": {
             "login": {"method": "post", "path": "/auth/login", "response": {"path": ["body"]},
               "parameters": [{"name": "username", "in": "body"}, {"name": "password", "in": "body"}]},
             "refresh": {"method": "post", "path": "/auth/refresh", "response": {"path": ["body"]},
               "parameters": [{"name": "refreshToken", "in": "body", "${'$'}session": ["client.login", "refreshToken"]}]},
             "profile": {"path": "/profile", "response": {"path": ["body"]}, "parameters": [$AUTH]},
             "items": {"path": "/items", "response": {"path": ["body"]},
               "parameters": [$AUTH, {"name": "genre", "in": "query"}]},
             "broken": {"path": "/broken", "parameters": [$AUTH]}}}],
         "collections": [
           {"namespace": "client", "name": "login", "system": true, "source": "api.login"},
           {"namespace": "client", "name": "refresh", "system": true, "source": "api.refresh",
            "actions_after": [{"name": "sessionset", "collection": "client.login", "path": ["authorization"], "data": {"path": ["authorization"]}}]},
           {"namespace": "client", "name": "profile", "system": true, "exposed": true, "source": "api.profile"},
           {"namespace": "vod", "name": "items", "source": "api.items",
            "response": {"type": "array", "filter": {"year": {"${'$'}gte": 2000}},
              "items": {"type": "object", "properties": {"id": {"path": "id"},
                "title": {"path": "name", "transform": ["toUpperCase", {"name": "replace", "pattern": " +", "replacement": "-"}]}}}}},
           {"namespace": "vod", "name": "broken", "source": "api.broken"}]}
    """

    @Before
    fun setUp() {
        PermanentStore.initialize(RuntimeEnvironment.getApplication())
        // Port 0 makes the OS pick a free port, which client() reads back from server.address. A
        // backlog of 0 means the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The path is recorded before the reply is chosen, so 401 and 500 answers appear in calls
        // too.
        server.createContext("/") { ex -> synchronized(calls) { calls.add(ex.requestURI.path) }; handle(ex) }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString()
        val authorized = ex.requestHeaders.getFirst("Authorization") == "Bearer $token"
        // Each path maps to a status and a JSON body. For example, a login body containing
        // "password":"secret" gets 200 with Bearer t1 and refresh token r1, and any other login
        // body gets 401.
        val (status, reply) = when (ex.requestURI.path) {
            "/sdkConfig" -> if (ex.requestURI.query.contains("deviceType=stationary")) 200 to config else 400 to "{}"
            "/auth/login" -> if (body.contains("\"password\":\"secret\"")) 200 to """{"authorization": "Bearer t1", "refreshToken": "r1"}""" else 401 to "{}"
            "/auth/refresh" -> if (body.contains("r1")) { token = "t2"; 200 to """{"authorization": "Bearer t2"}""" } else 401 to "{}"
            else -> when {
                // Checked before the data paths, so a missing or stale token, or a set expireNext,
                // gives 401 on any of them. Clearing the flag makes only one request fail.
                !authorized || expireNext -> { expireNext = false; 401 to """{"error": "expired"}""" }
                ex.requestURI.path == "/profile" -> 200 to """{"name": "Ann"}"""
                // "big  fish" has two spaces, which the replace of " +" folds into one dash. Year
                // 1999 fails the $gte 2000 filter, which together give ITEMS.
                ex.requestURI.path == "/items" -> 200 to """[{"id": 1, "name": "big  fish", "year": 2003},
                    {"id": 2, "name": "old one", "year": 1999}, {"id": 3, "name": "new", "year": 2020}]"""
                else -> 500 to """{"error": "boom"}"""
            }
        }
        val bytes = reply.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        // The length comes from the encoded bytes, not the string, so it matches what is written.
        ex.sendResponseHeaders(status, bytes.size.toLong())
        // Closing the response body through use completes the exchange.
        ex.responseBody.use { it.write(bytes) }
    }

    /**
     * The host carries the port, and deviceType "stationary" is what the /sdkConfig handler needs
     * to answer 200 rather than 400.
     */
    private fun client() = M11Client.Builder()
        .setDevice(mapOf("deviceType" to "stationary", "appVersion" to "3.4.4-19072_x", "operator" to "op", "deviceOs" to "AndroidTV"))
        .setConfigOptions(SDKConfigOptions.Builder().setHost("http://127.0.0.1:${server.address.port}").build())
        .build()

    /** Runs [block] off the main thread while the main looper serves the SDK's Main dispatcher. */
    private fun <T> run(block: suspend CoroutineScope.() -> T): T {
        // The block runs on the IO dispatcher while this thread pumps the paused main looper,
        // which serves the SDK's Main dispatcher. Blocking this thread on the block would leave
        // that looper unserved.
        val job = CoroutineScope(Dispatchers.IO).async(block = block)
        // A 20-second deadline; fail throws, so a hung request ends the test instead of looping
        // forever.
        val end = System.currentTimeMillis() + 20_000
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep keeps the loop from spinning flat out between looper passes.
            Thread.sleep(2)
            if (System.currentTimeMillis() > end) fail("timed out")
        }
        // The job is already complete here, so runBlocking returns at once, or rethrows what the
        // block threw.
        return runBlocking { job.await() }
    }

    /**
     * After this helper, calls holds exactly the three login-time paths: the config, the login and
     * the session-init profile.
     */
    private fun loggedIn(): M11Client = client().also { c ->
        assertEquals(AuthState.LOGIN, run { c.initialize(null) })
        run { c.login(mapOf("username" to "ann", "password" to "secret")) }
    }

    @Test
    fun initializeLoadsConfigFromHostWithPortAndLoginRunsSessionInit() {
        val c = loggedIn()
        assertTrue(c.isAuthorized)
        assertEquals(listOf("/sdkConfig", "/auth/login", "/profile"), calls)
        assertEquals(mapOf("client.profile" to mapOf("name" to "Ann")), c.getState())
    }

    @Test
    fun collectionIsShapedByProjectionAndTransformations() {
        val c = loggedIn()
        assertEquals(ITEMS, run { c.request("vod", "items").await() })
    }

    @Test
    fun unauthorizedRestoresSessionAndRetriesOnce() {
        val c = loggedIn()
        expireNext = true
        assertEquals(ITEMS, run { c.request("vod", "items").await() })
        // drop(3) skips the login-time calls. What follows shows one 401, one refresh and a single
        // retry of /items.
        assertEquals(listOf("/items", "/auth/refresh", "/items"), calls.drop(3))
        assertEquals("t2", token)
    }

    @Test
    fun failingRequestReachesCallerAsResponseError() {
        val c = loggedIn()
        // runCatching inside the block catches what await throws, so the error comes back as a
        // value rather than failing run.
        val error = run { runCatching { c.request("vod", "broken").await() }.exceptionOrNull() }
        assertTrue("$error", error is ResponseError)
        // The 500 comes from the server's fallback branch, and the body map is its parsed JSON
        // reply.
        assertEquals(500, (error as ResponseError).data?.get("status"))
        assertEquals(mapOf("error" to "boom"), error.data?.get("body"))
    }

    companion object {
        /**
         * Item 2 is missing because its year is 1999. The titles are upper-cased, with runs of
         * spaces turned into one dash.
         */
        val ITEMS = listOf(mapOf("id" to 1, "title" to "BIG-FISH"), mapOf("id" to 3, "title" to "NEW"))
        /**
         * Sends an Authorization header whose value is taken from the client.login session entry.
         * The refresh collection's sessionset action overwrites that entry with the new
         * authorization.
         */
        const val AUTH = """{"name": "Authorization", "in": "headers", "${'$'}session": ["client.login", "authorization"]}"""
    }
}
