/*
 * Connects to a service over one WebSocket and carries requests, responses and server events over
 * it. Requests get a random id and a pending deferred; "response" frames are matched back to that
 * deferred by id, and a timer fails it if no answer arrives in time. "event" frames are projected
 * through config.messages.<name> and can run actions. When the socket closes, the close code
 * decides whether to switch host, fail initialization, or emit disconnect and schedule a backoff
 * reconnect. initialize() shares one deferred through _deferInit: handleOnOpen completes it and
 * the close paths fail it, while the pending-request and timer maps are changed only on
 * Dispatchers.Main.
 */
package com.vallenex.m11.client.sdk.providers

import com.vallenex.m11.client.sdk.Backoff
import com.vallenex.m11.client.sdk.DateUtils
import com.vallenex.m11.client.sdk.ErrorCode
import com.vallenex.m11.client.sdk.Errors
import com.vallenex.m11.client.sdk.IllegalStateError
import com.vallenex.m11.client.sdk.Logger
import com.vallenex.m11.client.sdk.M11Operation
import com.vallenex.m11.client.sdk.M11OperationCall
import com.vallenex.m11.client.sdk.M11Service
import com.vallenex.m11.client.sdk.ResponseError
import com.vallenex.m11.client.sdk.TimeoutError
import com.vallenex.m11.client.sdk.Serializer
import com.vallenex.m11.client.sdk.Utils
import com.vallenex.m11.client.sdk.getCorrelationId
import com.vallenex.m11.client.sdk.handleActions
import com.vallenex.m11.client.sdk.connector.ktor.KtorRestConnector
import com.vallenex.m11.client.sdk.connector.ktor.ottPlatformUtils
import com.vallenex.m11.client.sdk.models.EventServiceEnd
import com.vallenex.m11.client.sdk.models.EventServiceStart
import com.vallenex.m11.client.sdk.models.EventType
import com.vallenex.m11.client.sdk.validate.DefinitionError
import com.vallenex.m11.client.sdk.validate.RequestValidationError
import com.vallenex.m11.client.sdk.validate.ValidationError

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.fullPath
import io.ktor.http.protocolWithAuthority
import io.ktor.http.takeFrom
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.send

import java.util.concurrent.CancellationException

import kotlin.NotImplementedError
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one socket session at a time in ws, plus the ready state that execute and send check
 * before writing.
 */
class SocketProvider(
    service: M11Service,
    config: Map<String, Any?>,
) : BaseProvider(service, config) {

    companion object {
        private const val LOCAL_DEBUG = true

        private const val TAG = "SocketProvider"

        /**
         * Indexed by the READY_STATE_* values, so COMMAND_STATUS maps a state of 1 to "connected".
         */
        val READY_STATES = listOf(
            "connecting",
            "connected",
            "closing",
            "closed"
        )

        const val READY_STATE_CONNECTING = 0
        const val READY_STATE_CONNECTED = 1
        const val READY_STATE_CLOSING = 2
        const val READY_STATE_CLOSED = 3

        /**
         * Names accepted by callInternal; any other name raises a DefinitionError.
         */
        const val COMMAND_INIT = "#initialize"

        const val COMMAND_STATUS = "#service"

        const val COMMAND_CONNECT = "#connect"

        const val COMMAND_DISCONNECT = "#disconnect"

        /**
         * Server close codes read in handleOnClose: 4307 carries the next URL in the close reason,
         * 4401 and 4405 end without reconnecting, and 4400 is logged and then reconnects like any
         * unlisted code.
         */
        const val CODE_SWITCH_HOST: Short = 4307

        const val CODE_NOT_INITIALIZED: Short = 4400

        const val CODE_SESSION_EXPIRED: Short = 4401

        const val CODE_NO_COLLOCATION: Short = 4405


        @OptIn(ExperimentalUnsignedTypes::class)
        fun ByteArray.toHexString(): String {
            // Each byte is read unsigned and padded to two hex digits, so bytes -1 and 10 give
            // "ff0a".
            return asUByteArray().joinToString("") { it.toString(16).padStart(2, '0') }
        }

        @Suppress("unused")
        private fun debug(lazyMsg: () -> String) {
            // The message lambda runs only when LOCAL_DEBUG is set, so no string is built
            // otherwise.
            if (LOCAL_DEBUG) {
                Logger.d(TAG, lazyMsg)
            }
        }
    }

    override val supportCallInternal: Boolean = true

    /** Requests waiting for their response message, by id. Changed on Main only. */
    private val deferred = mutableMapOf<String?, DeferredTask<*>>()

    /** Pending timers by name ("reconnect"). Changed on Main only. */
    private val timers = mutableMapOf<String, Any>()

    /** Fails every request that waits for a response, as the socket that would answer it is gone. */
    private fun cancelPendingRequestsAction() {
        deferred.values.forEach {
            // Stops the timeout coroutine so it does not stay suspended until its delay ends.
            it.timeoutJob.cancel()
            it.completeExceptionally(IllegalStateError("socket closed"))
        }
        // Cleared only after the loop, because removing entries during forEach would modify the
        // map while it is being iterated.
        deferred.clear()
    }

    private fun clearTimersAction() {
        // Only Job values are cancelled; any other value is just dropped by clear().
        timers.values.forEach { (it as? Job)?.cancel() }
        timers.clear()
    }

    private fun createDeferredRegister(id: String, task: DeferredTask<*>) {
        deferred[id] = task
    }

    /** Fails [task] with a TimeoutError after [timeout] ms unless it is settled first. */
    private suspend fun createDeferredTimeout(timeout: Long, task: DeferredTask<*>, id: String?) {
        // Stores this coroutine's Job so a response or a socket close can cancel the timer early.
        task.timeoutJob = currentCoroutineContext()[Job]!!
        delay(timeout)
        // Removes the entry only if it still maps to this task, so a newer task under the same id
        // stays. A null id (the init deferred) never has an entry, so nothing is removed.
        withContext(Dispatchers.Main) { if (deferred[id] === task) deferred.remove(id) }
        // If a response already settled the task, completeExceptionally has no effect.
        task.completeExceptionally(TimeoutError("Socket request timeout", mapOf("request_timeout" to timeout)))
    }

    /**
     * Runs inside the async job stored as timers["reconnect"], so cancelReconnect can stop it
     * during the delay.
     */
    private suspend fun scheduleReconnectAction(duration: Long, provider: SocketProvider) {
        delay(duration)
        provider.connect(true)
    }

    /**
     * Each setting falls back to its default (20 ms, 60000 ms, factor 2, jitter 0.5) when the key
     * is missing or not a Number.
     */
    private val backoff = Backoff(
        min = (options.backoff["min"] as? Number)?.toLong() ?: 20L,
        max = (options.backoff["max"] as? Number)?.toLong() ?: 60000L,
        factor = (options.backoff["factor"] as? Number)?.toDouble() ?: 2.0,
        jitter = (options.backoff["jitter"] as? Number)?.toDouble() ?: 0.5
    )

    /**
     * Installs the Ktor WebSockets plugin with the same ping interval, in milliseconds, that is
     * passed to the connector.
     */
    private val socketConnector = KtorRestConnector(
        m11Context.engineFactory,
        options.pingInterval.milliseconds,
        false,
        setupHttpClient = {
            install(WebSockets) {
                pingIntervalMillis =
                    options.pingInterval.milliseconds.inWholeMilliseconds
            }
        }
    )

    /**
     * Null when no session is open. The session block in connect compares this value with itself
     * to tell whether it is still the current session.
     */
    private val ws: MutableStateFlow<DefaultClientWebSocketSession?> = MutableStateFlow(null)

    /**
     * Starts at CONNECTING (0), so COMMAND_STATUS reports "connecting" before any connect has run.
     */
    private var _readyState: MutableStateFlow<Int> = MutableStateFlow(READY_STATE_CONNECTING)

    /**
     * Set by connect from resolveHost before the socket opens. handleOnOpen asserts it is
     * non-null, and handleOnClose reports it as "host".
     */
    private var connectUrl: String? = null

    /**
     * Holds the deferred of the initialize call in progress, or null. Later initialize calls await
     * it, and close codes fail it instead of emitting "unauthorized".
     */
    private var _deferInit: MutableStateFlow<CompletableDeferred<Boolean>?> = MutableStateFlow(null)

    private fun getDeferInit(): CompletableDeferred<Boolean>? {
        return _deferInit.value
    }

    private fun handleOnError(err: Throwable) {
        Logger.e { "SocketProvider: Socket error: ${err.message}" to err }
    }

    /**
     * Looks up config.events.<event>. A string there is taken as an operation of this service and
     * invoked. A map must have a string "collection", which is sent through
     * m11Context.suspendRequest. Any other value raises a DefinitionError. For example,
     * events.connect = "onConnect" calls invokeOperation("onConnect", args, options).
     */
    private suspend fun doOnEvent(
        event: String,
        args: Map<String, Any?> = mapOf(),
        options: Map<String, Any?>?
    ) {
        // walk the config along the path events.<event>
        var onEvent: Any? = config
        for (key in Utils.asArray(listOf("events", event))) {
            // Once a key is missing, the rest of the path resolves to null.
            onEvent = if (onEvent != null) Utils.getByKey(onEvent, key) else null
        }
        if (onEvent == null) return
        if (onEvent is String) {
            invokeOperation(onEvent, args, options)
            return
        }

        val collection = Utils.getByKey(onEvent, "collection")
        if (collection !is String) {
            DefinitionError.throwDefinition(
                "Invalid action configured for socket event: $event",
                target = "collection",
            )
        }
        m11Context.suspendRequest(collection as String, args, options)
    }

    override suspend fun callInternal(args: Any?, operation: String, options: Map<String, Any?>?): Any? {
        when (operation) {
            // The init command waits until initialization settles and then falls through to return
            // an empty map.
            COMMAND_INIT -> initialize(options)
            COMMAND_STATUS -> return mapOf("status" to READY_STATES[_readyState.value])
            COMMAND_CONNECT -> {
                // Clears any host override left by a 4307 switch, so resolveHost uses the
                // configured base URL again.
                this.options.host.value = null
                this.options.baseUrl.value = null
                cancelReconnect()
                // When backoff.attempts is above 1, the connect waits for the backoff delay
                // through the reconnect timer instead of running at once.
                if (backoff.attempts > 1) {
                    scheduleReconnect()
                } else {
                    connect(false)
                }
            }

            COMMAND_DISCONNECT -> {
                // Passing false also fails a pending initialize with "closing".
                internalClose(false)
            }

            else -> {
                DefinitionError.throwDefinition("Unknown operation: $operation", target = "operation")
            }
        }
        return mapOf<String, Any?>()
    }

    /**
     * Marks the socket connected, runs the configured "connect" event and emits "connect", then
     * resets the backoff and completes the init deferred with true. If the event action throws,
     * the init deferred is never completed here and fails only through its timeout.
     */
    internal suspend fun handleOnOpen(options: Map<String, Any?>?) {
        Logger.i { "SocketProvider: Socket connected." }
        _readyState.value = READY_STATE_CONNECTED
        // Reported as a count that starts at 1: a backoff with 0 attempts gives "attempts" 1.
        val attempts = backoff.attempts + 1
        val args: Map<String, Any?> = mapOf(
            "attempts" to attempts,
            "url" to connectUrl!!
        )
        try {
            doOnEvent("connect", args, options)
            emit("connect", args)

            withContext(Dispatchers.Main) {
                backoff.reset()
            }
            getDeferInit()?.complete(true)
        } catch (err: Throwable) {
            if (!Errors.isCancel(err)) {
                Logger.e { "SocketProvider: Error in handleOnOpen()" to err }
            }
        }
    }

    private suspend fun invokeOperation(
        operation: String,
        args: Map<String, Any?>,
        options: Map<String, Any?>?
    ) {
        // Copies the caller's options into a new map and overwrites its "debug" entry with a fresh
        // correlation id before invoking the operation.
        service.invokeOperation(
            m11Context, M11OperationCall(
                service = this.service.name,
                operation = operation,
                args = args,
                emptyList(),
                options = (options?.toMutableMap() ?: mutableMapOf()).apply {
                    this["debug"] = mapOf("colReqId" to getCorrelationId("ws"))
                }
            )
        )
    }

    /**
     * Main-thread wrapper, because the deferred map is changed only on Main.
     */
    private suspend fun cancelPendingRequests() = withContext(Dispatchers.Main) {
        cancelPendingRequestsAction()
    }

    private suspend fun clearTimers() = withContext(Dispatchers.Main) {
        clearTimersAction()
    }

    /**
     * The message is logged before the readiness check, so a rejected message still appears in the
     * debug log.
     */
    private suspend fun send(message: Any?) {
        val string = Serializer.serialize(message)
        Logger.d(TAG, "-> $string")
        if (!isReady()) throw IllegalStateError("socket not ready")

        // If no session is set, nothing is sent and no error is raised.
        ws.value?.send(string)
    }

    private fun isReady(): Boolean {
        return _readyState.value == READY_STATE_CONNECTED
    }

    /**
     * Sends one operation as a socket message and suspends until the matching "response" frame,
     * the timeout, or a socket close settles it.
     */
    override suspend fun execute(
        operation: M11Operation,
        args: Map<String, Any?>?,
        options: Map<String, Any?>?
    ): Any? {
        if (!isReady()) throw IllegalStateError("socket not ready")

        val name = operation.name
        // Defaults to "command" when the definition has no type.
        val type = operation.definition["type"] as String? ?: "command"

        val correlationId = socketConnector.randomUUID()

        val message = mutableMapOf<String, Any>().apply {
            // Entries from args.message are copied first, so id, name and type overwrite any keys
            // of the same name; {"id":"x","q":1} is sent with id replaced by the correlation id.
            @Suppress("unchecked_cast") val argsMap = args?.get("message") as Map<String, Any>?
            argsMap?.let { this.putAll(it) }
            this["id"] = correlationId
            this["name"] = name
            this["type"] = type
        }

        val startTime = DateUtils.nowMillis
        // Handle timeouts
        val requestOptions = buildRequestOptions(operation.definition, options)
        val requestTimeout = getTimeout(operation.definition, requestOptions)

        var requestId: Any? = options
        // Reads options.requestId, or null when options or the key is missing; the event then uses
        // an empty string.
        for (key in Utils.asArray(listOf("requestId"))) {
            requestId = if (requestId != null) Utils.getByKey(requestId, key) else null
        }

        // Appends a new Utils.getUuid(4) value to any trace passed in options.
        val trace =
            ((options?.get("trace") as? List<Any>) ?: listOf()) + Utils.getUuid(4)
        val eventServiceStart = EventServiceStart(
            key = "${service.name}.${operation.name}",
            type = EventType.SERVICE_SOCKET,
            requestId = (requestId as String?) ?: "",
            timestamp = startTime,
            trace = trace,
            options = requestOptions?.toEventOptionsMap(),
            request = mapOf("method" to "socket", "body" to message),
            args = args
        )
        emit("service_request", eventServiceStart.toMap())

        // Registered under the correlation id before the message is sent, so even an immediate
        // response finds its deferred.
        val pending = createDeferred(id = correlationId, timeout = requestTimeout, options = mapOf("EventServiceStart" to eventServiceStart))
        send(message)

        // Returns the response map built in handleOnMessage, or throws a ResponseError,
        // TimeoutError or IllegalStateError("socket closed").
        return pending.await()
    }

    /**
     * Wraps a CompletableDeferred in a DeferredTask and starts its timeout. It is registered in
     * the map only when an id is given, because only id-carrying requests can be answered by a
     * response frame.
     */
    private suspend fun createDeferred(
        id: String? = null,
        timeout: Long,
        options: Map<String, Any?>? = null
    ): CompletableDeferred<Any?> {
        val deferred = DeferredTask<Any?>(CompletableDeferred(), options)

        if (id != null) {
            withContext(Dispatchers.Main) {
                createDeferredRegister(id, deferred)
            }
        }

        m11Context.launchWith {
            createDeferredTimeout(timeout, deferred, id)
        }
        return deferred
    }

    /**
     * Runs when a session ends or a connect attempt fails. It marks the socket closed, fails every
     * pending request, and then acts on the close code.
     */
    private suspend fun handleOnClose(
        closeReason: CloseReason?,
        options: Map<String, Any?>?,
        error: Throwable? = null
    ) {
        val attempts = backoff.attempts + 1
        // An empty key when connect never set a URL.
        val key = connectUrl ?: ""
        _readyState.value = READY_STATE_CLOSED
        ws.value = null
        // A missing close reason gives code -1, which goes to the final branch and reconnects.
        val code = closeReason?.code ?: -1
        val reason = closeReason?.message
        val args = mapOf(
            "attempts" to attempts,
            "host" to key,
            "code" to code,
            "reason" to reason
        )
        Logger.d(TAG, "Socket closed", ". code: $code, message: $reason", ". attempts: $attempts")

        cancelPendingRequests()

        if (code == CODE_SWITCH_HOST && reason != null) {
            val currentUrl = Url(key)
            val nextUrl = Url(reason)

            if (currentUrl.protocolWithAuthority != nextUrl.protocolWithAuthority || !currentUrl.fullPath.startsWith(
                    nextUrl.fullPath
                )
            ) {
                // update the ws Url if it does not equal the original Url
                this.options.host.value =
                    URLBuilder(currentUrl).takeFrom(nextUrl.protocolWithAuthority).build()
                        .toString()
                // The close reason becomes the required base URL that resolveHost passes to
                // resolveUrl.
                this.options.baseUrl.value = reason
                // Reconnects at once, without a backoff delay.
                connect(true)
            } else {
                val err = Error("Ooops. Server wants to switch host, but host is the same !!!")
                // Fails the init deferred when one is pending; otherwise listeners get
                // "unauthorized". No reconnect follows in this branch or in the next two.
                if (getDeferInit() != null) {
                    getDeferInit()?.completeExceptionally(err)
                } else {
                    emit("unauthorized", err)
                }
            }

        } else if (code == CODE_SESSION_EXPIRED) {
            Logger.d(TAG, "Session expired")
            if (getDeferInit() != null) {
                getDeferInit()?.completeExceptionally(Error("Unauthorized"))
            } else {
                emit("unauthorized")
            }
        } else if (code == CODE_NO_COLLOCATION) {
            Logger.d(
                TAG,
                "No collocation"
            )
            if (getDeferInit() != null) {
                getDeferInit()?.completeExceptionally(Error("Operator not configured"))
            } else {
                emit("unauthorized")
            }

        } else if (code == CloseReason.Codes.NORMAL.code) {
            Logger.log(
                TAG,
                "Client disconnected ",
                reason ?: "no reason supplied"
            )
        } else {
            if (code == CODE_NOT_INITIALIZED) {
                Logger.log(
                    TAG,
                    "Client not initialized"
                )
            }

            // Drops host overrides so the reconnect resolves the configured base URL.
            this.options.host.value = null
            this.options.baseUrl.value = null
            emit("disconnect", args)
            try {
                // Runs the configured "disconnect" action in the scope's coroutine context. If it
                // fails, the error is logged and the reconnect decision in finally still runs.
                withContext(m11Context.scope.coroutineContext) {
                    doOnEvent("disconnect", args, options)
                }
            } catch (err: Throwable) {
                Logger.e { "Exception executing action on socket 'disconnect'" to err }
            } finally {
                // By Kotlin precedence this reads as (not NotImplementedError and not
                // CancellationException) or isReady(). A connect that found no WebSocket support
                // therefore does not reconnect unless the state reads connected.
                if ((error !is NotImplementedError) && (error !is CancellationException) || isReady()) {
                    scheduleReconnect()
                }
            }
        }
    }

    /**
     * Parses one text frame as a map. Events are projected and acted on; responses settle the
     * pending deferred that has the same id.
     */
    private suspend fun handleOnMessage(frame: Frame) {
        val data = try {
            // A frame that is not a map-shaped serialized message is logged and dropped.
            Serializer.deserialize(frame.data.decodeToString()) as Map<String, Any?>
        } catch (err: Throwable) {
            Logger.e { "SocketProvider: Could not deserialize frame: $frame" to err }
            return
        }

        val id = data["id"] as String?
        val type = data["type"] ?: "event"
        val name = data["name"]
        val payload = data["payload"] ?: mapOf<String, Any>()
        val errorCode = data["errorCode"]
        val errorMessage = data["errorMessage"]

        // "changes" events are emitted even when config.messages has no entry for them.
        if (type == "event") {
            if (name == "changes") {
                emit("changes", payload)
            }
        }

        when (type) {
            "event" -> {
                // walk the config along the path messages.<name>
                var found: Any? = config
                for (key in Utils.asArray(listOf("messages", name))) {
                    found = if (found != null) Utils.getByKey(found, key) else null
                }
                // Names with no config entry stop here, so no "message" event is emitted for them.
                val onEvent = found ?: return
                var projection: Any? = payload

                try {
                    // Projects the payload through the entry's "response" mapping on Main; with no
                    // mapping, an empty map is used.
                    projection = withContext(Dispatchers.Main) {
                        val responseProjection = Utils.getByKey(onEvent, "response") as
                                Map<String, Any?>?
                        m11Context.project(payload, responseProjection ?: mapOf<String, Any?>())
                    }

                    val actions: List<Any?>? = Utils.getByKey(onEvent, "actions") as? List<Any?>
                    actions?.let {
                        val params = mapOf("data" to projection)
                        // Actions receive the projected payload as params.data.
                        m11Context.handleActions(actions as List<Map<String, Any?>>, null, params, true)
                    }

                    // Emitted only after the actions succeed; any failure above skips it and is
                    // logged.
                    emit("message", mapOf("name" to name, "payload" to projection))
                } catch (err: Throwable) {
                    Logger.e { "SocketProvider: Error creating event projection." to err }
                }
            }

            "response" -> {
                // Takes the task out of the map on Main and stops its timer. A response whose id
                // has already timed out or was never sent finds no task and is dropped after the
                // checks below.
                val task =
                    withContext(Dispatchers.Main) {
                        (deferred[id] as? DeferredTask<Any?>)?.also {
                            if (it.timeoutJob.isActive) {
                                it.timeoutJob.cancel()
                            }
                            deferred.remove(id)
                        }
                    }
                // errorCode is read as a Double: 404.0 gives status 404, and no code gives 200.
                val statusCode = (errorCode as Double?)?.toInt() ?: 200
                val statusText = if (errorCode != null) {
                    errorMessage ?: "Error"
                } else {
                    "Success"
                }

                val response = mapOf(
                    "body" to payload,
                    "headers" to mapOf<String, Any?>(),
                    "status" to statusCode,
                    "statusText" to statusText,
                    "redirected" to false,
                    "url" to options.host.value
                )
                if (task != null) {
                    val options: Map<String, Any?>? = task.options
                    val eventServiceStart = options?.get("EventServiceStart") as? EventServiceStart
                    if (eventServiceStart != null) {
                        val endTime: Long = DateUtils.nowMillis

                        val end = EventServiceEnd(
                            key = eventServiceStart.key,
                            type = EventType.SERVICE_SOCKET,
                            requestId = eventServiceStart.requestId,
                            timestamp = endTime,
                            duration = endTime - eventServiceStart.timestamp,
                            trace = eventServiceStart.trace,
                            options = eventServiceStart.options,
                            request = eventServiceStart.request,
                            response = response,
                            success = errorCode == null && errorMessage == null,
                        )
                        emit("service_request_end", end.toMap())
                    }
                    // Either field alone makes the request fail. With errorCode 500.0 and no
                    // message, the error text is "500.0".
                    if (errorCode == null && errorMessage == null) {
                        task.complete(response)
                    } else {
                        val err = ResponseError(
                            "${errorMessage ?: errorCode}",
                            ErrorCode.ERR_BAD_REQUEST,
                            response,
                            null,
                            true,
                        )

                        Logger.e {
                            "SocketProvider.handleOnMessage resolve deferred $id with error: ${err.message}" to err
                        }
                        task.completeExceptionally(
                            err
                        )
                    }
                }
            }

            else -> {
                Logger.log(
                    TAG,
                    "SocketProvider. Receive frame of unknown type. frame: $frame type: $type"
                )
            }
        }
    }

    /**
     * Starts the connection once and suspends until it opens, the init times out, or a close fails
     * it. A missing or empty baseUrl ends it with false and no connect.
     */
    override suspend fun initialize(options: Map<String, Any?>?) {

        getDeferInit()?.let {
            // Concurrent callers wait on the init in progress and rethrow its failure.
            it.await()
            return
        }

        if (isReady()) {
            return
        }

        withContext(Dispatchers.Main) {
            backoff.reset()
        }

        // Clears requests and timers left from a previous session before starting fresh.
        cancelPendingRequests()
        clearTimers()

        // The timeout comes from the call options only, since an empty definition is passed.
        val t = getTimeout(mapOf(), buildRequestOptions(mapOf(), options))

        // No id, so this deferred is not in the request map; only its timeout coroutine can fail
        // it, apart from handleOnOpen and the close paths.
        val deferred = createDeferred(timeout = t) as CompletableDeferred<Boolean>
        _deferInit.value = deferred

        // Launched because the socket session in connect suspends until the socket closes, which
        // would otherwise keep initialize waiting past the open.
        m11Context.launchWith {
            val baseUrl = (config["baseUrl"] as? Definition)?.let {
                m11Context.project(null, it) as? String
            }
            if (baseUrl?.isNotEmpty() == true) {
                connect(false, options = options)
            } else {
                deferred.complete(false)
            }
        }

        // On any outcome (success, failure or timeout), the shared init is cleared and a pending
        // reconnect is cancelled on Main.
        getDeferInit()?.invokeOnCompletion {
            _deferInit.value = null
            m11Context.scope.launch(Dispatchers.Main) { cancelReconnect() }
        }
        deferred.await()
    }

    private fun cancelReconnect() {
        (timers["reconnect"] as? Job)?.let {
            it.cancel()
            timers.remove("reconnect")
        }
    }

    /**
     * Replaces any existing reconnect timer with one that calls connect(true) after the backoff
     * delay, and emits "reconnect_attempt" with the attempts value read after duration() is
     * called.
     */
    private suspend fun scheduleReconnect() = withContext(Dispatchers.Main) {
        cancelReconnect()
        val duration = backoff.duration()
        val attempts = backoff.attempts
        Logger.log(
            TAG,
            "Retrying connect in $duration ms, attempt #$attempts"
        )
        emit("reconnect_attempt", mapOf("attempts" to attempts))
        // Started in m11Context.scope, so the timer outlives the coroutine that scheduled it.
        timers["reconnect"] = m11Context.scope.async {
            scheduleReconnectAction(duration, this@SocketProvider)
        }
    }

    /**
     * Opens a session and suspends in its block until the socket closes. Every failure, including
     * a missing token or a failed handshake, goes to handleOnClose.
     */
    private suspend fun connect(isReconnecting: Boolean = false, options: Map<String, Any?>? = null) {
        try {
            if (!ottPlatformUtils.supportWebSockets) {
                throw NotImplementedError("FIXME: the engine doesn't support WebSocketCapability")
            }
            val key = resolveToken()
            val protocol = this@SocketProvider.options.protocol

            // A null token throws a DefinitionError, which the catch below sends to handleOnClose,
            // where it leads to a reconnect.
            if (key == null) {
                DefinitionError.throwDefinition(
                    "missing or invalid token",
                    target = "collection"
                )
            }
            Logger.log(TAG, "Websocket Connect...")
            connectUrl = resolveHost()
            val host = Url(connectUrl!!)

            // Passes isReconnecting as resolvePending, so a reconnect keeps the pending initialize
            // alive, while a fresh connect fails it with "closing".
            if (ws.value != null) {
                this.internalClose(isReconnecting)
            }

            socketConnector.client.webSocket({
                method = HttpMethod.Get
                url(host)
                // Sends the token and the protocol option as the two offered subprotocols, for
                // example "abc, v1".
                header(HttpHeaders.SecWebSocketProtocol, "$key, $protocol")
                val requestOptions = buildRequestOptions(mapOf(), options)
                requestOptions?.timeout?.let { oneTimeout(it) }
            }) {

                ws.value = this
                var outputJob: Job? = null

                // handleOnOpen and the frame reader start only if the session is not already
                // closed.
                if (closeReason.isActive) {
                    m11Context.launchWith { handleOnOpen(options) }
                    outputJob = launch { this@webSocket.outputMessages() }
                }

                val reason = try {
                    // Suspends for the whole session lifetime. A failure is logged, and the null
                    // reason then leads to the code -1 reconnect path.
                    closeReason.await()
                } catch (error: Throwable) {
                    handleOnError(error)
                    null
                }
                // Stops the frame reader before close handling so no message is processed after
                // the pending requests fail.
                outputJob?.cancelAndJoin()
                // internalClose clears ws before closing, and a newer session replaces it, so
                // handleOnClose runs only for the session that is still current.
                if (ws.value == this) {
                    withContext(m11Context.scope.coroutineContext) {
                        handleOnClose(reason, options)
                    }
                }
            }

        } catch (err: Throwable) {
            handleOnError(err)
            handleOnClose(null, options, err)
        }
    }

    /**
     * Projects the token definition from config with no input data; a null result stops connect.
     */
    private fun resolveToken(): Any? {
        return m11Context.project(
            null, config["token"] as Definition?
        )
    }

    /**
     * Builds the socket URL from the configured base URL, or from a required base URL set by a
     * 4307 switch. A host override replaces the scheme and authority, and validation errors are
     * thrown together.
     */
    private suspend fun resolveHost(): String {
        val host = options.host.value as? String
        val requiredHost = options.baseUrl.value as? String
        val errs = mutableMapOf<String, ValidationError>()
        val baseUrl =
            resolveUrl(config, errs, requiredHost)
        if (errs.isNotEmpty()) {
            throw RequestValidationError.create(
                errors = errs
            )
        }
        var requestUrl = baseUrl
        host?.let {
            requestUrl = URLBuilder(it).takeFrom(Url(requestUrl).fullPath).build().toString()
            Logger.log(TAG, "resolve host: $host => $requestUrl")
        }

        // Maps HTTP schemes to their WebSocket forms, https to wss and http to ws.
        return requestUrl.replace("https://", "wss://").replace("http://", "ws://")
    }

    /**
     * With resolvePending false, a pending initialize fails with "closing". The state becomes
     * CLOSED only when a session exists; otherwise it stays CLOSING.
     */
    private suspend fun internalClose(resolvePending: Boolean = false) {
        if (getDeferInit() != null && !resolvePending) {
            getDeferInit()?.completeExceptionally(Error("closing"))
            _deferInit.value = null
        }
        _readyState.value = READY_STATE_CLOSING
        ws.value?.let {
            val reason = CloseReason(
                CloseReason.Codes.NORMAL, "closed by client"
            )
            it.close(reason)
            // Cleared before the session's own close handling runs, so connect skips handleOnClose
            // and no reconnect follows a client close.
            ws.value = null
            _readyState.value = READY_STATE_CLOSED
            cancelPendingRequests()
        }
    }

    /**
     * Timers are cleared before the socket closes, so a pending reconnect cannot open a new
     * session; the HTTP client is closed after the socket.
     */
    override suspend fun close() {
        cancelPendingRequests()
        clearTimers()
        internalClose(false)
        socketConnector.close()
        super.close()
    }

    /**
     * Reads incoming frames until the channel ends, handling only text frames. An error in one
     * frame is logged and the loop goes on; an error from the channel itself ends the loop.
     */
    internal suspend fun DefaultClientWebSocketSession.outputMessages() {
        try {
            for (frame in incoming) {
                if (frame is Frame.Text) {
                    try {
                        withContext(m11Context.scope.coroutineContext) {
                            handleOnMessage(frame)
                        }
                    } catch (err: Throwable) {
                        handleOnError(err)
                    }
                }
            }
        } catch (err: Throwable) {
            handleOnError(err)
        }
    }
}
