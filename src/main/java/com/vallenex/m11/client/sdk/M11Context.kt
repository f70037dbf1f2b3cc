/*
 * M11Context is the runtime hub of the SDK: it holds the parsed config, session, projector,
 * subscriptions and services, and it emits events on its own emitter. Collection calls go from
 * request/suspendRequest through a start event, session binding checks, "actions_before", the
 * collection itself, "actions_after" and an end event. Service operations go through
 * invokeOperation, which waits on the session lock and retries once after a session refresh. A
 * shared status flow moves from INITIAL through SESSION_INIT to READY or SESSION_FAILED and gates
 * authenticated work. initContext must run before anything looks up services, and destroy cancels
 * every coroutine started through this context.
 */
package com.vallenex.m11.client.sdk

import android.util.Log
import com.vallenex.m11.client.sdk.models.Config
import com.vallenex.m11.client.sdk.models.ConfigHelper
import com.vallenex.m11.client.sdk.models.EventCollectionEnd
import com.vallenex.m11.client.sdk.models.EventCollectionStart
import com.vallenex.m11.client.sdk.models.EventType
import com.vallenex.m11.client.sdk.models.M11Result
import com.vallenex.m11.client.sdk.storage.SDKStorage
import com.vallenex.m11.client.sdk.validate.DefinitionError
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.util.date.getTimeMillis
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

private const val LOCAL_DEBUG = true

/**
 * Takes a lambda so the message string is only built when LOCAL_DEBUG is set.
 */
private fun debug(message: () -> String) {
    if (LOCAL_DEBUG) {
        Logger.d(message)
    }
}

/**
 * The SupervisorJob is a child of the parent scope's Job, so a failing child coroutine does not
 * cancel its siblings. Cancelling it in destroy stops all work launched here while the parent
 * scope lives on.
 */
@Suppress("EnumEntryName", "FunctionName")
class M11Context internal constructor(
	private val parentScope: CoroutineScope,
	internal val config: Config,
	private val device: Map<String, Any?>,
	internal val events: EventEmitter,
	private val options: Map<String, Any?>,
	internal val sdkOptions: SDKOptions,
	private val supervisorJob: CompletableJob = SupervisorJob(parentScope.coroutineContext[Job]),
	private val coroutineContext: CoroutineContext = parentScope.coroutineContext + supervisorJob,
) : EventEmitter(CoroutineScope(coroutineContext)) {
	internal var engineFactory: HttpClientEngineFactory<*>? = null
	internal val configHelper: ConfigHelper = ConfigHelper(this, config)
	/**
	 * The default handler returns the context's own requestOptions, or a fresh RequestOptions when
	 * that is null.
	 */
	internal val requestOptionsHandler: (RequestContext) -> RequestOptions =
		sdkOptions.requestOptionsHandler ?: defaultOptionsHandler
	/**
	 * Set to SESSION_INIT, READY or SESSION_FAILED by initSession, to INITIAL on a session error
	 * in suspendRequest, and to DESTROYED by destroy; isAuthenticated is true only in READY.
	 */
	private val status: MutableStateFlow<Status> = MutableStateFlow(Status.INITIAL)

	companion object {
		val knownServiceEvents = listOf(
			"service_request",
			"service_request_end",
			"changes",
			"message",
			"connect",
			"disconnect",
			"reconnect_attempt",
			"reconnect_failure",
		)

		internal val defaultOptionsHandler: (RequestContext) -> RequestOptions = { context ->
			context.requestOptions ?: RequestOptions()
		}

		enum class Status {
			INITIAL, SESSION_INIT, SESSION_FAILED, READY, DESTROYED,
		}

		// Registers one listener per known event name and re-emits only the options argument on
		// the context's emitter, dropping the other listener arguments.
		private fun emitServiceEvents(events: EventEmitter, svc: M11Service) {
			knownServiceEvents.forEach { event ->
				svc.on(event) { _, opts, _ -> events.emit(event, opts) }
			}
		}

		// Does nothing when callback is null; a non-null error wins over data, and null data
		// becomes Unit so a success result never carries null.
		suspend fun invokeCallback(
			callback: (((M11Result<Any?>) -> Unit))? = null,
			error: Throwable?,
			data: Any?,
		) {
			callback?.let {
				val resultPayload: M11Result<Any?> =
					if (error != null) {
						// result payload is error if provided
						M11Result(M11Result.createFailure2(error))
					} else {
						// otherwise provide result data
						M11Result(data ?: Unit)
					}
				// Adding Main to the current context keeps the caller's Job, so cancelling the
				// caller also cancels the pending callback dispatch.
				withContext(currentCoroutineContext() + Dispatchers.Main) {
					it(resultPayload)
				}
			}
		}
	}

	val contextConfig: Map<String, Any?> = mapOf(
		"session" to config.session,
		"api" to config.api,
		"subscriptions" to config.subscriptions,
	)
	internal val session: Session = Session(this)
	/**
	 * Each "$"-prefixed key maps to a resolver taking (any, path, options), which the projector
	 * uses to resolve references during projection.
	 */
	internal val projector: Projector = Projector(
		mapOf(
			"resolvers" to mapOf(
				"\$session" to ::getSessionState,
				"\$device" to ::getDeviceEntry,
				"\$transform" to ::getTransformEntry,
				"\$changes" to ::getChanges,
				"\$config" to ::getConfigBuildInfo,
				"\$baseUrl" to ::getBaseUrl,
			),
		),
	)
	internal val subscriptions: Subscriptions = Subscriptions(this, config.subscriptions, events)
	private val _changes = DataChanges()
	/**
	 * Every payload is recorded in _changes; only payloads with a string "entity" also expire the
	 * session scopes indexed for that entity.
	 */
	internal suspend fun onChanges(eventName: String, data: Any?, options: Any?) {
		_changes.add(data)
		val entity = Utils.getByKey(data, "entity") as? String
		if (entity != null) {
			resetSessionStateOnDataChange(entity)
		}
	}

	/**
	 * initHelper runs before the service lookups; a service name for which getService returns null
	 * gets no listeners and is skipped without error.
	 */
	internal suspend fun initContext() {
		// init configHelper
		configHelper.initHelper()
		config.services.forEach {
			val service = configHelper.getService(it)
			service?.addListener("changes",
				SuspendEE(false,
					scope,
					::onChanges))
			service?.let { it1 -> emitServiceEvents(this, it1) }
		}
	}

	// resolvables
	fun getApiCollection(method: String): Any? {
		// Walks contextConfig key by key, e.g. method "users" reads contextConfig["api"]["users"];
		// a missing step makes every later step null.
		val apiPath = listOf("api", method)
		return Utils.asArray(apiPath).fold<Any, Any?>(this.contextConfig) { acc, next ->
			if (acc != null) {
				Utils.getByKey(acc, next)
			} else {
				null
			}
		}
	}

	// backgroundSerialScope: runs work one at a time
	internal val backgroundSerialScope: CoroutineScope by lazy {
		// limitedParallelism(1) lets at most one task run at a time on Default; the scope shares
		// supervisorJob, so destroy cancels it too.
		CoroutineScope(supervisorJob + Dispatchers.Default.limitedParallelism(1))
	}

	fun request(
		name: String,
		args: Map<String, Any?>? = null,
		options: Map<String, Any?>? = null,
		callback: ((M11Result<Any?>) -> Unit)? = null,
		isClientCall: Boolean = false,
		context: CoroutineContext = coroutineContext,
	): Deferred<Any?> {
		// Checked before the coroutine is created, so an unknown name throws at the call site
		// instead of through the Deferred.
		getCollection(name)
			?: throw IllegalArgumentError("$name is not a registered collection")

		// Without a callback the work is LAZY and starts only when awaited or started; with a
		// callback it starts at once so the callback fires even if nobody awaits.
		val start = if (callback == null) CoroutineStart.LAZY else CoroutineStart.DEFAULT

		return scope.async(context = context, start = start) {
			try {
				suspendRequest(name, args, options, isClientCall).also {
					invokeCallback(callback,
						null,
						it)
				}
			} catch (e: Throwable) {
				// cancellation is rethrown without reporting
				if (!Errors.isCancel(e)) {
					// handle errors for callback with error payload
					val errorMessage =
						"M11Context.request ERROR $name: ${e.message}. (args: $args)"
					// Non-cancellation failures are logged and sent to the callback, and are still
					// rethrown below so an awaiting caller sees them.
					Log.e("M11_SDK", errorMessage, e)
					if (Const.LOG_ALL_TO_FILE) {
						Logger.logToFile { "$errorMessage\n${e.stackTraceToString()}" }
					}
					invokeCallback(callback, e, null)
				}
				throw e
			}
		}
	}

	/**
	 * Runs one collection call and returns the "data" of its response; failures other than
	 * cancellation emit a failed end event and are rethrown wrapped by ResponseError.wrap.
	 */
	suspend fun suspendRequest(
		name: String,
		args: Map<String, Any?>? = null,
		options: Map<String, Any?>? = null,
		isClientCall: Boolean = false,
	): Any? {
		val collection = getCollection(name)
			?: throw IllegalArgumentError("$name is not a registered collection")

		val start = DateUtils.getNowMillis()
		val requestOptions = options?.get("requestOptions") as? RequestOptions
		// A caller-supplied cache map is passed on as is; otherwise a new empty map is used.
		val cache = options?.get("cache") as? MutableMap<String, Any?> ?: mutableMapOf()
		val requestId = requestOptions?.requestId ?: Utils.getUuid()
		// An incoming trace gets a new short id appended, e.g. [a] becomes [a, x]; without one the
		// trace starts as [requestId].
		val trace =
			((options?.get("trace") as? List<*>)?.let { it + Utils.getUuid(4) } ?: listOf(requestId))
		val eventOptions = requestOptions?.toEventOptionsMap()

		try {
			val startEventData = EventCollectionStart(
				key = name,
				type = EventType.COLLECTION,
				requestId = requestId,
				timestamp = start,
				trace = trace,
				options = eventOptions,
				args = args,
			)
			emit("collection_request", startEventData.toMap())

			val noAuth = collection.isSystem
			// System collections run without auth and are refused when the call comes from the
			// client.
			if (noAuth && isClientCall) {
				DefinitionError.throwDefinition("Cannot execute system collections", "collection")
			}
			// Caller options are copied first, so the fixed keys put afterwards override caller
			// entries of the same name.
			val collectionOptions: MutableMap<String, Any?> =
				mutableMapOf<String, Any?>().apply {
					if (options != null) putAll(options)
					put("requestId", requestId)
					put("trace", trace)
					put("args", args)
					put("system", noAuth)
					put("cache", cache)
					if (requestOptions != null) put("noCache", requestOptions.noCache)
					// The caller's debug map is merged, then timestamp and collection overwrite
					// any entries of the same name.
					put(
						"debug",
						mutableMapOf<String, Any?>().apply {
							(options?.get("debug") as? Map<*, *>?)?.let { m -> putAll(m as Map<String, Any?>) }
							put("timestamp", start)
							put("collection", name)
						},
					)
				}

			if (collection.bindings.isNotEmpty()) {
				sessionAssert(collection.bindings, collectionOptions)
			}

			collection.definition["actions_before"]?.let { h ->
				handleActions(
					h as? List<Action>,
					args,
					collectionOptions,
					isAfter = false)
			}

			// Bindings are checked again after the before-actions have run, not only before them.
			if (collection.bindings.isNotEmpty()) {
				sessionAssert(collection.bindings, collectionOptions)
			}

			val response = collection.request(args, collectionOptions) as Map<String, Any?>
			val payload = response["data"]
			// A system collection's payload is stored in the session under the collection name,
			// with "exp" as its expiry when that is a Long.
			if (noAuth) {
				val exp = response["exp"] as? Long
				session.set(name, payload, expire = exp)
			}

			// Exposes the response to the after-actions through the same options map.
			collectionOptions["data"] = payload

			collection.definition["actions_after"]?.let { h ->
				handleActions(
					h as? List<Action>,
					args,
					collectionOptions,
					isAfter = true)
			}

			val now = DateUtils.getNowMillis()
			val duration = now - start
			val endEventData = EventCollectionEnd(
				key = name,
				type = EventType.COLLECTION,
				requestId = requestId,
				timestamp = now,
				duration = duration,
				trace = trace,
				options = eventOptions,
				data = payload,
				success = true,
			)
			emit("collection_request_end", endEventData.toMap())

			return payload
		} catch (e: Throwable) {
			// cancellation is rethrown as is
			if (Errors.isCancel(e)) {
				throw e
			}
			val now = DateUtils.getNowMillis()
			val duration = now - start
			val endEventData = EventCollectionEnd(
				key = name,
				type = EventType.COLLECTION,
				requestId = requestId,
				timestamp = now,
				duration = duration,
				trace = trace,
				options = eventOptions,
				data = null, // report null for error
				success = false,
			)
			emit("collection_request_end", endEventData.toMap())

			// A session error drops status back to INITIAL, so isAuthenticated turns false until
			// initSession succeeds again.
			if (Errors.isSession(e)) {
				// reset status locally
				status.value = Status.INITIAL
				// notify the rest
				emit("unauthorized", e)
			}
			throw ResponseError.wrap(e)
		}
	}

	internal fun project(
		input: Any?,
		definition: Map<String, Any?>?,
		options: Map<String, Any?>? = null,
		pathProjection: List<Any?> = emptyList(),
		nested: MutableList<Any?>? = null,
	): Any? = this.projector.project(input, definition, options, pathProjection, nested)

	internal fun getCollection(qualifiedName: String): M11Collection? =
		this.configHelper.getCollection(qualifiedName)

	internal fun getService(name: String): M11Service? = this.configHelper.getService(name)
	internal fun getService(serviceDefinition: Map<String, Any?>): M11Service? =
		this.configHelper.getService(serviceDefinition)

	// resolvers
	val exposedState: Map<String, Any?>
		get() = this.session.getExposedState()

	val isAuthenticated: Boolean
		get() = status.value == Status.READY

	/**
	 * Reads the session state on the Main dispatcher and suspends until that read is done.
	 */
	suspend fun hasState(): Boolean =
		// read session state on the main dispatcher
		withContext(Dispatchers.Main) {
			this@M11Context.session.state.isNotEmpty()
		}

	fun getSessionState(_any: Any? = null, path: Any, _options: Map<String, Any>? = null): Any? =
		this.session.get(path)

	/**
	 * Folds the path over the device map, e.g. ["os", "version"] reads device["os"]["version"],
	 * and yields null once any step is missing.
	 */
	fun getDeviceEntry(_any: Any? = null, path: Any, _options: Map<String, Any>? = null): Any? =
		Utils.asArray(path).fold<Any, Any?>(this.device) { acc, next ->
			if (acc != null) {
				Utils.getByKey(acc, next)
			} else {
				null
			}
		}

	fun getTransformEntry(_any: Any? = null, path: Any, _options: Map<String, Any>? = null): Any? =
		Utils.asArray(path).fold<Any, Any?>(this.config.transformations) { acc, next ->
			if (acc != null) {
				Utils.getByKey(acc, next)
			} else {
				null
			}
		}

	fun getChanges(_any: Any? = null, path: Any, _options: Map<String, Any>? = null): Any? =
		Utils.asArray(path).fold<Any, Any?>(this._changes.state) { acc, next ->
			if (acc != null) {
				Utils.getByKey(acc, next)
			} else {
				null
			}
		}

	fun applyChanges(entity: Any?, target: Any?, options: Any?): Any? {
		return this._changes.apply(entity, target, options)
	}

	fun getConfigBuildInfo(_any: Any? = null, path: Any, _options: Map<String, Any>? = null): Any? =
		Utils.asArray(path).fold<Any?, Any?>(this.config.build) { acc, next ->
			if (acc != null) {
				Utils.getByKey(acc, next)
			} else {
				null
			}
		}

	/**
	 * Ignores the path and returns the "baseUrl" entry of the constructor options.
	 */
	internal fun getBaseUrl(
		_any: Any? = null,
		@Suppress("UNUSED_PARAMETER") path: Any?,
		_options: Map<String, Any>? = null,
	): Any? =
		this.options["baseUrl"]

	private suspend fun sessionAssert(keys: List<String>, options: Map<String, Any?>) {
		val isSystem = options["system"] == true
		// Passes when READY, during SESSION_INIT so that session-init steps are not rejected, or
		// for system calls; otherwise it throws SessionError.
		if (!this.isAuthenticated && status.value != Status.SESSION_INIT && !isSystem) {
			throw SessionError("Authentication required")
		}
		this.session.assert_(keys, options)
	}

	private suspend fun resetSessionStateOnDataChange(entity: String) {
		// changesIndex maps an entity name to the session scopes that depend on it; an entity that
		// is not listed expires nothing.
		val scopes = this.configHelper.changesIndex[entity] as List<String>? ?: emptyList()
		if (scopes.isNotEmpty()) {
			this.session.expire(scopes)
		}
	}

	/**
	 * Runs sessionInit and sessionPostInit when present, then initializes every configured
	 * service; a missing service fails the !! and leaves status SESSION_FAILED. "authorized" is
	 * emitted only on success.
	 */
	suspend fun initSession(options: Map<String, Any?>) {
		val optionalInit = listOfNotNull(
			this.configHelper.sessionInit,
			this.configHelper.sessionPostInit,
		)

		status.value = Status.SESSION_INIT
		try {
			this.session.run(optionalInit, options = options)

			this.configHelper.config.services.forEach {
				val service = this.getService(it)!!
				service.initialize(options)
			}
			status.value = Status.READY
		} catch (e: Throwable) {
			// mark the session as failed
			status.value = Status.SESSION_FAILED
			throw e
		}

		this.emit("authorized")
	}

	// supervised launchers
	internal suspend fun suspendSupervisedContext(): CoroutineContext =
		currentCoroutineContext() + SupervisorJob(this.scope.coroutineContext[Job])

	fun launchWith(
		context: CoroutineContext? = null,
		start: CoroutineStart = CoroutineStart.DEFAULT,
		block: suspend CoroutineScope.() -> Unit,
	) {
		this.scope.launch(context = context ?: coroutineContext, start = start, block = block)
	}

	internal suspend fun saveSession(expireDuration: Duration) {
		// early return when not in authenticated state
		if (!this.isAuthenticated) {
			return
		}

		// The expiry is absolute milliseconds, e.g. 30 minutes gives now + 1,800,000.
		val expiresOn = getTimeMillis() + expireDuration.toLong(DurationUnit.MILLISECONDS)
		val success = this.session.saveSession(expiresOn)
		// The config is stored under the same expiry only when saving the session succeeded.
		if (success) {
			// save sdk config
			SDKStorage.sessionFileStore.set("__hibernate_m11_sdk_config__",
				Config.asMap(this.config),
				expiresOn)
		}
	}

	internal suspend fun destroy(clearStorage: Boolean = false) {
		// Status changes first so isAuthenticated is false before teardown; subscriptions, session
		// and services are shut down, then after a one-second delay the supervisor job is
		// cancelled.
		status.value = Status.DESTROYED
		this.subscriptions.stopAll()
		this.session.clearAll(clearStorage)
		this.config.services.forEach {
			this.getService(it)?.close()
		}
		delay(1.toDuration(DurationUnit.SECONDS))
		if (clearStorage) {
			SDKStorage.privateHttpCacheStorage.storage.clear()
			SDKStorage.publicHttpCacheStorage.storage.clear()
			this.supervisorJob.cancel("Clearing session persistent state")
		} else {
			this.supervisorJob.cancel()
		}
	}

	internal suspend fun invokeOperation(operation: M11OperationCall): Any? {
		val serviceName = operation.service
		val operationName = operation.operation
		val isSystem = operation.options["system"] as? Boolean ?: false
		val isRetry = operation.isRetry

		val svc = this.getService(serviceName)
			?: DefinitionError.throwDefinition(
				"Service \"${serviceName}\" not found",
				"service"
			)
		val currOperation = svc.getOperation(operationName)
			?: DefinitionError.throwDefinition(
				"Unknown operation: '${operationName}' in service '${svc.name}'",
				"service"
			)

		// Non-system operations wait for any pending session lock before running.
		if (!isSystem) {
			this.session.lock?.await()
		}
		if (currOperation.bindings.isNotEmpty()) {
			this.sessionAssert(currOperation.bindings, operation.options)
		}
		try {
			return svc.invokeOperation(this, operation)
		} catch (e: Throwable) {
			// cancellation is rethrown as is
			if (Errors.isCancel(e)) {
				throw e
			}
			// On a first session error the call waits on the error's session lock. A
			// non-SessionError, a missing lock or a null lock result rethrows the original error;
			// otherwise the call retries once with isRetry set, so a second failure is thrown.
			if (!isRetry && Errors.isSession(e)) {
				val sessionLock = (e as? SessionError)?.sessionLock ?: throw e
				sessionLock.await() ?: throw e
				// retry when session refresh succeeded
				return this.invokeOperation(
					M11OperationCall(
						serviceName,
						operationName,
						operation.args,
						operation.bindings,
						operation.options,
						true,
					),
				)
			} else {
				throw e
			}
		}
	}
}
