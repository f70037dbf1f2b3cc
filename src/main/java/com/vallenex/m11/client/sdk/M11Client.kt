/*
 * Builds and runs the SDK client: it validates options, picks a config, keeps one M11Context at a
 * time, and routes collection requests, login and event subscriptions through it. Options live in
 * a state flow, and later initialize arguments are merged over them. Context creation is
 * single-flight through a lazily started deferred kept in _m11ContextDeferred, and the finished
 * context is published in _m11Context. initialize, login and request wait on that deferred or on
 * the running initialize job, so callers may issue them before setup ends. 'authorized' and
 * 'unauthorized' events either start subscriptions for registered event names or tear the context
 * down.
 */
package com.vallenex.m11.client.sdk

import android.util.Log

import com.vallenex.m11.client.sdk.connector.ktor.KtorRestConnector
import com.vallenex.m11.client.sdk.models.ClientInfo
import com.vallenex.m11.client.sdk.models.Config
import com.vallenex.m11.client.sdk.models.ConfigBuildInfo
import com.vallenex.m11.client.sdk.models.ConfigCheckResult
import com.vallenex.m11.client.sdk.models.M11Result
import com.vallenex.m11.client.sdk.providers.oneTimeout
import com.vallenex.m11.client.sdk.storage.PermanentStore
import com.vallenex.m11.client.sdk.storage.SDKStorage
import com.vallenex.m11.client.sdk.storage.Storage
import com.vallenex.m11.client.sdk.validate.DefinitionError
import com.vallenex.m11.client.sdk.validate.RequestValidationError
import com.vallenex.m11.client.sdk.validate.ValidationError

import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.hostWithPortIfSpecified
import io.ktor.http.takeFrom

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * M11Client class
 *
 * The main SDK class, manages connection and services.
 *
 * Use the [M11Client.Builder] of this class for instantiation.
 */
class M11Client(
	sdkOptions: SDKOptions
) {

	/**
	 * Built through buildOptions at construction, so a missing configOptions, device,
	 * device.deviceType or device.appVersion throws ValidationError from the constructor.
	 * initialize later replaces the value with a merged copy.
	 */
	private val _options = MutableStateFlow(buildOptions(sdkOptions))
	private val options: SDKOptions get() = _options.value

	/**
	 * A SupervisorJob, so one failed child coroutine (a request, a listener or a context destroy)
	 * does not cancel the client scope or its siblings.
	 */
	private val job: CompletableJob = SupervisorJob()
	/**
	 * Evaluated on each access, but it always combines the same job, so every coroutine of the
	 * client shares one cancellation root.
	 */
	private val coroutineContext get() = job + Dispatchers.Default
	private val scope = CoroutineScope(coroutineContext)
	internal val _events = EventEmitter(scope)
	/**
	 * Set only at the end of createContext and cleared by destroyM11Context; readers treat null as
	 * not initialized.
	 */
	private val _m11Context = MutableStateFlow<M11Context?>(null)
	internal val m11Context: M11Context? get() = _m11Context.value
	/**
	 * Holds the in-flight or finished context creation, so concurrent callers share one
	 * createContext run. It is cleared on destroy or on a failure that is not a cancellation.
	 */
	private val _m11ContextDeferred = MutableStateFlow<Deferred<M11Context>?>(null)
	/**
	 * Non-null only while an initialize call runs. request awaits it, and a second initialize
	 * awaits it instead of starting over.
	 */
	private val _m11InitializeJob = MutableStateFlow<Deferred<AuthState>?>(null)
	/**
	 * Factory function that returns a `HttpClientEngine` for Ktor Client.
	 */
	internal var engineFactory: HttpClientEngineFactory<*>? = null

	/**
	 * Listeners are registered before any context exists, so auth events that a context raises
	 * later reach handleOnAuthorized and handleOnUnauthorized.
	 */
	init {
		// start or drop subscriptions on auth changes
		_events.addListener("authorized", SuspendEE(false, scope) { event, payload, opts ->
			handleOnAuthorized(event, payload, opts)
		})
		_events.addListener("unauthorized", SuspendEE(false, scope) { event, payload, opts ->
			handleOnUnauthorized(event, payload, opts)
		})
	}

	/**
	 * Config used by this client.
	 *
	 * It is not available if not initialized.
	 */
	val config: Config?
		get() = m11Context?.config

	/**
	 * List of the collections from config.
	 *
	 * Shortcut for `config.collections`
	 */
	val collections: List<Map<String, Any?>>?
		get() = config?.collections

	/**
	 * List of the services from config.
	 */
	val services: List<Map<String, Any?>>?
		get() = config?.services

	/**
	 * Build information about current SDK
	 */
	val buildInfo: ClientBuildInfo
		get() = ClientBuildInfo

	/**
	 * Base url of this client, without trailing path parts.
	 */
	val baseUrl: String?
		get() = options.configOptions?.origin

	/**
	 * Send a request to a collection.
	 *
	 * See argument description in [M11Context.request].
	 */
	@Throws(DefinitionError::class, IllegalStateError::class)
	fun request(
		namespace: String,
		collection: String,
		args: Map<String, Any?>? = null,
		requestOptions: RequestOptions? = null,
		callback: ((M11Result<Any?>) -> Unit)? = null
	): Deferred<Any?> {
		// The collection path joins namespace and collection with a dot; for example, 'shop' and
		// 'orders' give 'shop.orders'.
		val collectionPath = "$namespace.$collection"
		val optionsMap = requestOptions?.asOptionsMap()

		// A fresh supervised child of the client scope is made for each call, so one failing
		// request does not cancel other requests.
		val context = supervisedContext(scope)

		val m11Context = m11Context
		if (m11Context != null) {
			// Fast path: when a context is already published, its request deferred is returned as
			// is.
			val deferred = m11Context.request(
				name = collectionPath,
				args = args,
				options = optionsMap,
				callback = callback,
				isClientCall = true,
				context = context
			)
			// A null deferred from the context falls through to the waiting path below instead of
			// failing.
			if (deferred != null) {
				return deferred
			}
		}

		// The scope is built on the main dispatcher and is not a child of the client job.
		return CoroutineScope(Dispatchers.Main).async {
			// init is in progress
			_m11InitializeJob.value?.let { deferred ->
				try {
					// Only the outcome matters here; a successful initialize just lets the code
					// re-read the context below.
					deferred.await()
				} catch (error: Throwable) {
					// An initialize failure is wrapped as ResponseError, passed to the callback
					// and rethrown, so the returned deferred fails with the same error the
					// callback saw.
					val errorObj = ResponseError.wrap(error)

					"M11_SDK".let { logTag ->
						val msg = "Done waiting for initialize which failed. Skip request for collection $collectionPath"
						Log.e(logTag, msg, errorObj)
						if (Const.LOG_ALL_TO_FILE) {
							Logger.logToFile { "$msg: ${errorObj.stackTraceToString()}" }
						}
					}
					M11Context.invokeCallback(callback, errorObj, null)
					throw errorObj
				}
			}

			// Re-read after waiting, since initialize may have published a context meanwhile. With
			// no initialize running and no context, the request fails with IllegalStateError.
			val m11Context = this@M11Client.m11Context
			if (m11Context != null) {
				m11Context.request(
					name = collectionPath,
					args = args,
					options = optionsMap,
					callback = callback,
					isClientCall = true,
					context = context
				).await()
			} else {
				val error = IllegalStateError("SDK is not initialized")
				M11Context.invokeCallback(callback, error, null)
				throw error
			}
		}
	}

	/**
	 * Starts a server subscription for each event name the emitter reports; does nothing when no
	 * context is published.
	 */
	private suspend fun handleOnAuthorized(event: String, payload: Any?, opts: Any?) {
		val context = m11Context ?: return

		for (eventName in _events.eventNames) {
			context.subscriptions.start(eventName)
		}
	}

	/**
	 * Destroys the context and clears storage only when the session holds a value under the key
	 * named by config.api.login; otherwise the context is kept.
	 */
	private suspend fun handleOnUnauthorized(event: String, payload: Any?, opts: Any?) {
		val context = m11Context

		if (context != null && context.session.get(context.config.api.login) != null) {
			destroyM11Context(true)
		}
	}

	/**
	 * Initialize this instance.
	 *
	 * @return the auth state after initialization
	 */
	@Throws(
		DefinitionError::class,
		IllegalArgumentError::class,
		IllegalStateError::class,
		RequestValidationError::class,
		ResponseError::class,
		SessionError::class,
		ValidationError::class,
		CancellationException::class
	)
	/**
	 * Single-flight: the first caller claims _m11InitializeJob with a CompletableDeferred. Later
	 * callers log a warning and await that deferred, so they get the same AuthState or the same
	 * error.
	 */
	suspend fun initialize(sdkOptions: SDKOptions?): AuthState {
		val deferred = CompletableDeferred<AuthState>()

		if (!_m11InitializeJob.compareAndSet(null, deferred)) {
			// another is initializing
			"M11_SDK".let { tag ->
				val msg = "M11Client.initialize is already in progress. Request ignored! "
				Log.w(tag, msg)
				if (Const.LOG_ALL_TO_FILE) {
					Logger.logToFile { msg }
				}
			}
			// If the slot was cleared between the failed compareAndSet and this read, the current
			// authState is returned without waiting.
			return _m11InitializeJob.value?.await() ?: authState
		}

		// Frees the slot on any completion, but only while it still holds this call's deferred.
		deferred.invokeOnCompletion {
			_m11InitializeJob.compareAndSet(deferred, null)
		}

		// New options are merged over the stored ones, with non-null fields winning, and then
		// validated. A validation error fails any waiting callers too before it is thrown.
		val options = if (sdkOptions != null) {
			try {
				buildOptions(sdkOptions, options)
			} catch (e: Throwable) {
				deferred.completeExceptionally(e)
				throw e
			}.also {
				_options.value = it
			}
		} else {
			options
		}

		// Drops any published context so getContextDeferred builds a new one with the new options.
		// When no context is published yet, an in-flight creation deferred is kept and reused.
		destroyM11Context()

		// When options.state is set, it is imported into the new session instead of waking a
		// hibernated one.
		val m11ContextDeferred = getContextDeferred(options.state)
		try {
			val m11Context = m11ContextDeferred.await()
			// Without session state this only emits 'unauthorized'; otherwise the session is
			// initialised with the request options.
			pmSession(m11Context, options.requestOptions)
			deferred.complete(authState)
			return authState
		} catch (e: Throwable) {
			// Session errors are not thrown; the caller gets the resulting authState instead.
			// Every other error fails waiting callers and is rethrown.
			val error = ResponseError.wrap(e)
			deferred.completeExceptionally(error)
			if (Errors.isSession(error)) {
				return authState
			} else {
				throw error
			}
		}
	}

	/**
	 * Current auth state
	 */
	val authState: AuthState
		get() = if (isAuthorized) AuthState.READY else AuthState.LOGIN

	/**
	 * Callback wrapper of [M11Client.initialize]
	 */
	fun initializeAsync(
		sdkOptions: SDKOptions? = null,
		callback: ((M11Result<AuthState>) -> Unit)? = null
	): Deferred<M11Result<AuthState>> {
		// Errors from initialize are captured in the M11Result instead of being thrown from the
		// deferred.
		return launchWithCallback(
			jobName = "initializeAsync",
			block = {
				initialize(sdkOptions)
			},
			callback = callback
		)
	}

	/**
	 * Send a login request and authorize with session.
	 */
	@Throws(
		CancellationException::class,
		DefinitionError::class,
		IllegalArgumentError::class,
		IllegalStateError::class,
		RequestValidationError::class,
		ResponseError::class,
		SessionError::class,
		ValidationError::class
	)
	suspend fun login(
		credentials: Map<String, Any?>,
		requestOptions: RequestOptions? = null
	) {
		// Reuses the current or in-flight context, or creates one with no imported state, before
		// the credentials are sent to the collection named by config.api.login.
		val context = getContextDeferred(null).await()
		val collectionPath = context.config.api.login
		val optionsMap = requestOptions?.asOptionsMap()
		context.suspendRequest(
			name = collectionPath,
			args = credentials,
			options = optionsMap
		)

		// Runs only after the login request succeeds; a failed login request throws before the
		// session is touched.
		pmSession(context, requestOptions)
	}

	/**
	 * Callback wrapper of [M11Client.login].
	 *
	 * @return wrapper for action result
	 */
	fun loginAsync(
		credentials: Map<String, Any?>,
		requestOptions: RequestOptions? = null,
		callback: ((M11Result<Any?>) -> Unit)? = null
	): Deferred<M11Result<Unit>> {
		return launchWithCallback(
			jobName = "loginAsync '${credentials["username"]}'",
			block = {
				login(credentials, requestOptions)
			},
			callback = callback
		)
	}

	/**
	 * Destroys current M11Context, clean storages and dispatch 'unauthorized' event.
	 */
	fun logout() {
		// Clears storage as part of destruction. The event is emitted at once, while
		// context.destroy may still be running in the background.
		destroyM11Context(true)
		emit("unauthorized")
	}

	/**
	 * Return transformed (secure context) current client state
	 */
	fun getState(): Map<String, Any?>? {
		// Null until a context is published.
		return m11Context?.exposedState
	}

	/**
	 * Emits an event on the client's event emitter.
	 *
	 * Behavior is like [EventEmitter.emit].
	 */
	private fun emit(message: String, payload: Any? = null, opts: Any? = null) {
		_events.emit(message, payload, opts)
	}

	/**
	 * See [EventEmitter.suspendEmit]
	 */
	private suspend fun suspendEmit(message: String, payload: Any? = null, opts: Any? = null) {
		_events.suspendEmit(message, payload, opts)
	}

	/**
	 * see [EventEmitter.on]
	 */
	fun on(
		event: String,
		fn: (event: String, payload: Any?, opts: Any?) -> Unit
	): Job {
		// When already authorized, this also starts the server subscription for the event in the
		// client scope. Before authorization, handleOnAuthorized starts it later.
		return _events.on(event, fn).apply {
			if (isAuthorized) {
				scope.launch {
					m11Context?.subscriptions?.start(event)
				}
			}
		}
	}

	/**
	 * See [EventEmitter.once]
	 */
	fun once(
		event: String,
		fn: (event: String, payload: Any?, opts: Any?) -> Unit
	): Job {
		// Starts the same subscription as on, but for a listener that runs once.
		return _events.once(event, fn).apply {
			if (isAuthorized) {
				scope.launch {
					m11Context?.subscriptions?.start(event)
				}
			}
		}
	}

	/**
	 * Removes an event listener/job. If this was the last listener of
	 * an event, the context stops listening to it.
	 */
	fun off(
		event: String,
		listenerJob: Job
	) {
		// The subscription stops only when the last listener is removed and the client is
		// authorized; the stop runs in the context's own scope.
		_events.off(event, listenerJob)
		if (isAuthorized
			&& _events.listenerCount(event) == 0) {
			m11Context?.let { context ->
				context.scope.launch {
					context.subscriptions.stop(event)
				}
			}
		}
	}

	/**
	 * Whether current @M11Session is authorized or not
	 */
	val isAuthorized: Boolean
		get() = m11Context?.isAuthenticated ?: false

	/**
	 * For debugging purposes
	 */
	val debug = Debug()

	/**
	 * Each call reads the current context, so every method returns null while the client is not
	 * initialized.
	 */
	inner class Debug {
		/**
		 * For debugging purposes. See [M11Context.invokeOperation].
		 */
		suspend fun requestOperation(
			serviceName: String,
			operationName: String,
			args: Any? = null,
			operationBindings: List<Any>? = null,
			options: Map<String, Any?>? = null
		): Any? {
			// Missing bindings and options become empty collections before the call is built.
			return m11Context?.invokeOperation(
				M11OperationCall(
					serviceName,
					operationName,
					args,
					operationBindings ?: listOf(),
					options ?: mapOf()
				)
			)
		}

		/**
		 * For debugging purposes. See [M11Context.getService].
		 *
		 * @param serviceDefinition Full service definition name from @client
		 * @return optional M11Service instance
		 */
		fun getService(serviceDefinition: Map<String, Any?>): M11Service? {
			return m11Context?.getService(serviceDefinition)
		}

		/**
		 * For debugging purposes. See [M11Context.getService].
		 *
		 * @param serviceName Service name
		 * @return optional M11Service instance
		 */
		fun getService(serviceName: String): M11Service? {
			return m11Context?.getService(serviceName)
		}

		fun getCollection(qualifiedName: String): M11Collection? {
			return m11Context?.getCollection(qualifiedName)
		}

		/**
		 * See [M11Context.project]
		 *
		 * @param input The input object (to project)
		 * @param definition Mapping definition to apply on input
		 * @param options Options object if needed
		 * @return the projected data
		 */
		fun project(
			input: Any?,
			definition: Map<String, Any?>,
			options: Map<String, Any>? = null
		): Any? {
			return m11Context?.project(input, definition, options)
		}
	}

	/**
	 * Builder of [M11Client] instances.
	 *
	 * Collects the properties of [SDKOptions].
	 */
	class Builder {
		/**
		 * Created on first use by the deprecated host and config setters; it stays null when only
		 * setConfigOptions is used.
		 */
		private var _compatConfigOptionsBuilder: SDKConfigOptions.Builder? = null
		private val compatConfigOptionsBuilder: SDKConfigOptions.Builder get() {
			var builder = _compatConfigOptionsBuilder
			if (builder == null) {
				builder = SDKConfigOptions.Builder()
				_compatConfigOptionsBuilder = builder
			}
			return builder
		}

		/**
		 * Because this is lateinit, calling build() without setDevice throws
		 * UninitializedPropertyAccessException before any option validation.
		 */
		private lateinit var deviceInfo: Map<String, Any?>
		private var _state: Map<String, Any?>? = null
		private var _configOptions: SDKConfigOptions? = null
		private var _extraConfigOptions: SDKConfigOptions? = null
		private var _requestOptions: RequestOptions? = null
		private var _requestOptionsHandler: ((RequestContext) -> RequestOptions)? = null
		private var _emitUnauthorized: Boolean? = null
		private var _storage: Storage? = null

		/**
		 * device property of [SDKOptions]
		 */
		fun setDevice(deviceInfo: Map<String, Any?>) = this.apply {
			this.deviceInfo = deviceInfo
		}

		/**
		 * state property of [SDKOptions]
		 */
		fun setState(state: Map<String, Any?>?) = this.apply {
			this._state = state
		}

		/**
		 * configOptions property of [SDKOptions]
		 */
		fun setConfigOptions(configOptions: SDKConfigOptions) = this.apply {
			this._configOptions = configOptions
		}

		/**
		 * extraConfigOptions property of [SDKOptions]
		 */
		fun setExtraConfigOptions(configOptions: SDKConfigOptions?) = this.apply {
			this._extraConfigOptions = configOptions
		}

		/**
		 * requestOptions property of [SDKOptions]
		 */
		fun setRequestOptions(requestOptions: RequestOptions?) = this.apply {
			this._requestOptions = requestOptions
		}

		/** requestOptionsHandler property of [SDKOptions] */
		fun setRequestOptionsHandler(requestOptionsHandler: (RequestContext) -> RequestOptions) = this.apply {
			this._requestOptionsHandler = requestOptionsHandler
		}

		/**
		 * emitUnauthorized property of [SDKOptions]
		 */
		fun setEmitUnauthorized(emitUnauthorized: Boolean?) = this.apply {
			this._emitUnauthorized = emitUnauthorized
		}

		/** storage property of [SDKOptions] */
		fun setStorage(storage: Storage?) = this.apply {
			this._storage = storage
		}

		fun build(): M11Client {
			// An explicit setConfigOptions wins over anything collected by the deprecated setters.
			// The other fields pass through unchanged and are validated in the M11Client
			// constructor.
			val options = SDKOptions(
				deviceInfo,
				_state,
				_configOptions ?: _compatConfigOptionsBuilder?.build(),
				_extraConfigOptions,
				_requestOptions,
				_requestOptionsHandler,
				_emitUnauthorized,
				_storage
			)

			return M11Client(options)
		}

		@Deprecated(message = "Use setConfigOptions()", replaceWith = ReplaceWith(expression = "setConfigOptions(SDKConfigOptions.Builder.withHost(block).build())", imports = ["com.vallenex.m11.client.sdk"]))
		fun withHost(block: URLBuilder.(protocol: URLBuilder) -> Unit) {
			compatConfigOptionsBuilder.withHost(block)
		}

		@Deprecated(message = "Use setConfigOptions()", replaceWith = ReplaceWith(expression = "setConfigOptions(SDKConfigOptions.Builder.setHost(address).build())", imports = ["com.vallenex.m11.client.sdk"]))
		fun setHost(address: String) = this.apply {
			compatConfigOptionsBuilder.setHost(address)
		}

		@Deprecated(message = "Use setConfigOptions()", replaceWith = ReplaceWith(expression = "setConfigOptions(SDKConfigOptions.Builder.setUrl(address).build())", imports = ["com.vallenex.m11.client.sdk"]))
		fun setUrl(url: String) = this.apply {
			compatConfigOptionsBuilder.setUrl(url)
		}

		@Deprecated(message = "Use setConfigOptions()", replaceWith = ReplaceWith(expression = "setConfigOptions(SDKConfigOptions.Builder.setFallbackConfig(fallbackConfig).build())", imports = ["com.vallenex.m11.client.sdk"]))
		fun setFallbackConfig(fallbackConfig: Config?) = this.apply {
			compatConfigOptionsBuilder.setFallbackConfig(fallbackConfig)
		}

		@Deprecated(message = "Use setConfigOptions()", replaceWith = ReplaceWith(expression = "setConfigOptions(SDKConfigOptions.Builder.setFallbackConfigJson(jsonString).build())", imports = ["com.vallenex.m11.client.sdk"]))
		fun setFallbackConfigJson(jsonString: String) = this.apply {
			compatConfigOptionsBuilder.setFallbackConfigJson(jsonString)
		}

		@Deprecated(message = "Use setConfigOptions()", replaceWith = ReplaceWith(expression = "setConfigOptions(SDKConfigOptions.Builder.setLocalConfig(config).build())", imports = ["com.vallenex.m11.client.sdk"]))
		fun setLocalConfig(config: Config?) = this.apply {
			compatConfigOptionsBuilder.setLocalConfig(config)
		}

		@Deprecated(message = "Use setConfigOptions()", replaceWith = ReplaceWith(expression = "setConfigOptions(SDKConfigOptions.Builder.setLocalConfigJson(jsonString).build())", imports = ["com.vallenex.m11.client.sdk"]))
		fun setLocalConfigJson(jsonString: String) = this.apply {
			compatConfigOptionsBuilder.setLocalConfigJson(jsonString)
		}

	}

	/**
	 * session, api and build come from target only. The services and collections lists are joined
	 * with target's entries first and no de-duplication; subscriptions and transformations are
	 * also combined with +.
	 */
	private fun mergeConfig(target: Config, extra: Config): Config {
		return Config(
			session = target.session,
			api = target.api,
			build = target.build,
			subscriptions = target.subscriptions + extra.subscriptions,
			services = target.services + extra.services,
			collections = target.collections + extra.collections,
			transformations = target.transformations + extra.transformations
		)
	}

	/**
	 * Chooses the config in a fixed order: an explicit config object or JSON string, then a config
	 * saved for hibernate, then the server config weighed against the fallback.
	 */
	private suspend fun getClientConfig(
		deviceInfo: Map<String, Any?>,
		sdkConfigOptions: SDKConfigOptions,
		requestOptions: RequestOptions?
	): Config {
		// A config value of any other type is rejected with ValidationError, not ignored.
		val config: Config? = sdkConfigOptions.config?.let { o ->
			when(o) {
				is Config -> o
				is String -> makeConfig(o)
				else -> throw ValidationError.forType(o, "sdkConfigOptions.config", "string|com.vallenex.m11.client.sdk.models.Config")
			}
		}

		if (config != null) {
			// config was passed, no questions asked
			"M11Client.getClientConfig: using local config build version: ${config.description}".let { msg ->
				Log.i("M11_SDK", msg)
				if (Const.LOG_ALL_TO_FILE) {
					Logger.logToFile { msg }
				}
			}
			return config
		}

		// A saved config is considered only when the session may wake from hibernate. A value that
		// cannot be cast or parsed is logged and treated as absent.
		if (Session.mayAwakeFromHibernate()) {
			val savedConfigSrc = SDKStorage.sessionFileStore.get(STORE_KEY_HIBERNATE_CONFIG)
			val savedConfig = savedConfigSrc?.let { o ->
				try {
					Config.asConfig(savedConfigSrc as Map<String, Any?>)
				} catch (e: Throwable) {
					"M11Client.getClientConfig: can't parse saved SDK config!".let { msg ->
						Log.e("M11_SDK", msg, e)
						if (Const.LOG_ALL_TO_FILE) {
							Logger.logToFile { "$msg: ${e.stackTraceToString()}" }
						}
					}
					null
				}
			}
			if (savedConfig != null) {
				"M11Client.getClientConfig: using config from saveSession build version: ${savedConfig.description}".let { msg ->
					Log.i("M11_SDK", msg)
					if (Const.LOG_ALL_TO_FILE) {
						Logger.logToFile { msg }
					}
				}
				return savedConfig
			}
		}

		// A failed download returns the fallback config, or rethrows the download error when no
		// usable fallback exists.
		val serverConfig: Config = try {
			loadClientConfig(deviceInfo, sdkConfigOptions, requestOptions)
		} catch (e: Throwable) {
			return useBestConfig(sdkConfigOptions, this, null, e)
		}

		// If choosing between the server and fallback configs throws, the fallback-only path is
		// tried with that error.
		return try {
			useBestConfig(sdkConfigOptions, this, serverConfig, null)
		} catch (e: Throwable) {
			useBestConfig(sdkConfigOptions, this, null, e)
		}
	}

	/**
	 * With only one of server and fallback present, that one is used; with neither, throwable is
	 * thrown; with both, their build timestamps decide.
	 */
	private fun useBestConfig(sdkConfigOptions: SDKConfigOptions, client: M11Client, serverConfig: Config?, throwable: Throwable?): Config {
		// A fallback of any type other than Config or String counts as absent. A String is parsed
		// as JSON and may throw.
		val fallbackConfig: Config? = sdkConfigOptions.fallbackConfig?.let { fallbackVal ->
			when (fallbackVal) {
				is Config -> fallbackVal
				is String -> client.makeConfig(fallbackVal)
				else -> null
			}
		}
		val config: Config
		if(serverConfig == null) {
			if(fallbackConfig == null) throw throwable!!
			else {
				config = fallbackConfig
				"M11Client.getClientConfig: using fallback config ${fallbackConfig.description} because of server config load error: $throwable".let { msg ->
					Log.w("M11_SDK", msg)
					if (Const.LOG_ALL_TO_FILE) {
						Logger.logToFile { msg }
					}
				}
			}
		} else {
			if (fallbackConfig == null) {
				config = serverConfig
				"M11Client.getClientConfig: using server config ${config.description}".let { msg ->
					Log.i("M11_SDK", msg)
					if (Const.LOG_ALL_TO_FILE) {
						Logger.logToFile { msg }
					}
				}
			} else {
				val fallbackConfigBuildInfo = ConfigBuildInfo(fallbackConfig.build)
				val serverConfigBuildInfo = ConfigBuildInfo(serverConfig.build)
				// The server config wins only when strictly newer. For example, server timestamp
				// 200 against fallback 150 picks the server, while equal timestamps pick the
				// fallback.
				if (serverConfigBuildInfo.timestamp > fallbackConfigBuildInfo.timestamp) {
					config = serverConfig
					"M11Client.getClientConfig: using server config ${serverConfigBuildInfo.description} because fallback config is older: ${fallbackConfigBuildInfo.description}".let { msg ->
						Log.i("M11_SDK", msg)
						if (Const.LOG_ALL_TO_FILE) {
							Logger.logToFile { msg }
						}
					}
				} else {
					config = fallbackConfig
					"M11Client.getClientConfig: using fallback config ${fallbackConfigBuildInfo.description} because server config is older: ${serverConfigBuildInfo.description}".let { msg ->
						Log.i("M11_SDK", msg)
						if (Const.LOG_ALL_TO_FILE) {
							Logger.logToFile { msg }
						}
					}
				}
			}
		}
		return config
	}

	private suspend fun loadClientConfig(
		deviceInfo: Map<String, Any?>,
		sdkConfigOptions: SDKConfigOptions,
		requestOptions: RequestOptions?
	): Config {
		// Defaults to 60000 when the options give no timeout. The value is also passed to
		// ResponseError.wrap on failure.
		val timeout = sdkConfigOptions.timeout ?: 60000
		val configType = sdkConfigOptions.configType
		val minVersion = sdkConfigOptions.minVersion.value
		val maxVersion = sdkConfigOptions.maxVersion.value

		// Sends a GET to the config url resolved by buildSdkConfigOptions from url or host; the !!
		// below throws when neither was given.
		val builder = HttpRequestBuilder().also {
			it.method = HttpMethod.Get
		}.apply {
			url {
				takeFrom(sdkConfigOptions.url!!)
			}

			// Missing device fields are sent as empty strings, and os falls back to deviceOs.
			// appVersion keeps only the text before the first '-' and then before the first '_',
			// so '4.0_12-rc' becomes '4.0'.
			url.parameters.apply {
				set("deviceType", deviceInfo["deviceType"] as? String? ?: "")
				set("appVersion", (deviceInfo["appVersion"] as? String?)?.split("-")?.get(0)?.split("_")?.get(0) ?: "")
				set("operator", deviceInfo["operator"] as? String? ?: "")
				set("os", (deviceInfo["os"] ?: deviceInfo["deviceOs"]) as? String? ?: "")
				set("sdkApiLevel", SDK_API_LEVEL)
			}
			// The version range is sent both as separate bounds and joined; for example, bounds 3
			// and 5 give version '3-5'.
			url.parameters.apply {
				set("type", configType)
				set("minSdkVer", minVersion)
				set("maxSdkVer", maxVersion)
				set("version", "$minVersion-$maxVersion")
			}
			sdkConfigOptions.configCacheBustParam?.let { configCacheBustParam ->
				url.parameters.set("configCacheBustParam", configCacheBustParam)
			}
			oneTimeout(timeout)
		}

		return try {
			val connector = KtorRestConnector(
				engineFactory = engineFactory,
				expectSuccess = true
			)
			val method = builder.method
			if (method == HttpMethod.Delete || method == HttpMethod.Post || method == HttpMethod.Put) {
				builder.header("Accept", "application/json; charset=UTF-8")
			}
			// The body is read as text and parsed by makeConfig. Any failure, including a parse
			// error, is rethrown as ResponseError carrying the request url and timeout.
			val response = HttpStatement(builder, connector.client).execute()
			val json: String = response.body()
			makeConfig(json)
		} catch (error: Throwable) {
			throw ResponseError.wrap(error, builder.url.toString(), timeout)
		}
	}

	private fun makeConfig(configString: String): Config {
		return Config.fromJsonString(configString)
	}

	/**
	 * Callback wrapper for [M11Client.info].
	 *
	 * @param checkForUpdate Instruct SDK to check for new versions
	 * @return Wrapper for action result
	 */
	fun infoAsync(
		checkForUpdate: Boolean,
		callback: ((M11Result<ClientInfo>) -> Unit)? = null
	): Deferred<M11Result<ClientInfo>> {
		return launchWithCallback(
			jobName = "infoAsync",
			block = {
				info(checkForUpdate).await()
			},
			callback = callback
		)
	}

	/**
	 * Return info about current version and check for version update.
	 *
	 * When [checkForUpdate] is set, the remote config is loaded to compare build versions.
	 *
	 * @param checkForUpdate Instruct SDK to check for new versions
	 * @return Information about SDK version
	 */
	fun info(checkForUpdate: Boolean): Deferred<ClientInfo> {
		// Read before launching, so the reported current build is the one present when info was
		// called.
		val m11Context = m11Context
		val clientBuild = m11Context?.config?.build
		return scope.async {
			val deviceInfo = options.device
			val configOptions = options.configOptions

			// The server check runs only when requested and when device, config options and a
			// non-empty config url all exist. A load failure just yields no newVersion.
			val serverBuild: Map<String, Any?>? = if (checkForUpdate
				&& deviceInfo != null
				&& configOptions != null
				&& !configOptions.url.isNullOrEmpty()) {
				try {
					val serverConfig = this@M11Client.loadClientConfig(
						deviceInfo = deviceInfo,
						sdkConfigOptions = configOptions,
						requestOptions = null
					)
					serverConfig.build
				} catch (e: Throwable) {
					null
				}
			} else { // not requested or no config url
				null
			}

			val buildInfo = clientBuild?.let { ConfigBuildInfo(it) }
			val serverConfigBuild = serverBuild?.let { b -> ConfigBuildInfo(b) }
			ClientInfo(
				ConfigCheckResult(
					build = buildInfo,
					newVersion = serverConfigBuild
				)
			)
		}
	}

	/**
	 * Without stored state there is nothing to restore, so only 'unauthorized' is emitted and
	 * awaited.
	 */
	private suspend fun pmSession(m11Context: M11Context, requestOptions: RequestOptions? = null) {
		if (!m11Context.hasState()) {
			return suspendEmit("unauthorized")
		}

		val requestOptionsMap = requestOptions?.asOptionsMap() ?: mapOf()
		m11Context.initSession(requestOptionsMap)
	}

	/**
	 * Runs inside the lazy deferred from getContextDeferred. The steps are ordered so the context
	 * is fully set up before it is published and 'ready' is emitted.
	 */
	private suspend fun createContext(state: Map<String, Any?>?): M11Context {
		val options = this.options
		// Non-null here, because buildOptions rejects options that lack device or configOptions.
		val deviceInfo = options.device!!
		val requestOptions = options.requestOptions

		// An explicit state replaces any saved state, so the permanent store is cleared first.
		if (state != null) {
			deleteSavedStateSuspend()
		}

		var config = getClientConfig(
			deviceInfo = deviceInfo,
			sdkConfigOptions = options.configOptions!!,
			requestOptions = requestOptions
		)

		// The extra config goes through the same selection as the main one, and mergeConfig then
		// adds only its collections, services, subscriptions and transformations.
		val extraConfig = options.extraConfigOptions
		if (extraConfig != null) {
			val extraConfigObj = getClientConfig(
				deviceInfo = deviceInfo,
				sdkConfigOptions = extraConfig,
				requestOptions = requestOptions
			)
			config = mergeConfig(config, extraConfigObj)
		}

		val clientOptionsMap = mapOf<String, Any?>(
			"baseUrl" to options.configOptions.origin
		)

		// The client's engineFactory is copied onto the new context before initContext runs.
		val newContext = M11Context(
			parentScope = scope,
			config = config,
			device = deviceInfo,
			events = _events,
			options = clientOptionsMap,
			sdkOptions = options
		).apply {
			engineFactory = this@M11Client.engineFactory
		}.also { context ->
			context.initContext()
			// Each event in knownEvents raised by the context is re-emitted on the client emitter,
			// including 'authorized' and 'unauthorized', which reach the listeners registered in
			// init.
			bubbleEvents(
				{ event, payload, opts -> emit(event, payload, opts) },
				context,
				knownEvents
			)

			// Each top-level key of state is written into the session. Otherwise a hibernated
			// session is woken, and the saved state is deleted even if waking throws.
			if (state != null) { // has custom state to apply
				Utils.objectKeys(state).forEach { key ->
					// import session into context
					context.session.set(key!!, Utils.getByKey(state, key))
				}
			} else if (Session.mayAwakeFromHibernate()) {
				try {
					context.session.awake()
				} finally {
					deleteSavedState()
				}
			}
			// Published last, after setup and event bubbling are in place.
			_m11Context.value = context
		}
		emit("ready")
		return newContext
	}

	/**
	 * The compareAndSet keeps a context published concurrently by another creation from being
	 * cleared. The destroy itself runs asynchronously, so callers continue before it finishes.
	 */
	private fun destroyM11Context(clearStorage: Boolean = false) {
		m11Context?.let { context ->
			if (_m11Context.compareAndSet(context, null)) {
				_m11ContextDeferred.value = null
			}
			scope.launch(Dispatchers.Default) {
				context.destroy(clearStorage)
			}
		}
	}

	/**
	 * Returns the shared creation deferred or installs a new lazy one. When another caller wins
	 * the race, the new deferred is cancelled and the recursion returns the winner.
	 */
	private suspend fun getContextDeferred(state: Map<String, Any?>?): Deferred<M11Context> {
		_m11ContextDeferred.value?.also {
			return it
		}

		// LAZY, so nothing runs before the compareAndSet decides which deferred is kept.
		val newDeferred = scope.async(start = CoroutineStart.LAZY) {
			createContext(state) // must return nonNull M11Context
		}
		if (!_m11ContextDeferred.compareAndSet(null, newDeferred)) {
			newDeferred.cancel()
			return getContextDeferred(state)
		}

		// A cancelled creation keeps its deferred stored; only a non-cancel failure frees the slot
		// for the next caller to retry.
		return newDeferred.also { deferred ->
			deferred.invokeOnCompletion { cause: Throwable? ->
				if(cause != null && !Errors.isCancel(cause)) {
					// on fail can't reuse context
					_m11ContextDeferred.compareAndSet(deferred, null)
				}
			}
			// Started only after the completion handler is attached.
			deferred.start()
		}
	}

	/**
	 * Destroys current M11Context without clearing storages.
	 */
	fun destroy() {
		// Unlike logout, this passes clearStorage as false and emits no event.
		destroyM11Context()
	}

	/**
	 * Saves the current session, if a permanent store is available.
	 */
	fun saveSession(expireDuration: Duration = 24.toDuration(DurationUnit.HOURS)) {
		// Returns at once when no permanent store exists. Otherwise the save runs in the client
		// scope and is skipped if no context is published by then.
		if (!PermanentStore.available) return
		scope.launch {
			m11Context?.saveSession(expireDuration = expireDuration)
		}
	}

	/**
	 * Deletes stored state from permanent store.
	 *
	 * It runs in parallel context.
	 */
	fun deleteSavedState() {
		// Runs in the background, so callers cannot tell when clearing has finished.
		scope.launch {
			deleteSavedStateSuspend()
		}
	}

	/**
	 * Runs [block] in client's scope and passes its result to [callback].
	 */
	fun <T> launchWithCallback(
		context: CoroutineContext = Dispatchers.Default,
		start: CoroutineStart = CoroutineStart.DEFAULT,
		jobName: String? = null,
		block: suspend CoroutineScope.() -> T,
		callback: ((M11Result<T>) -> Unit)? = null
	): Deferred<M11Result<T>> {
		// Every Throwable from block, cancellation included, becomes a failure result. The
		// deferred therefore completes normally, and a non-null callback receives the same result
		// it returns.
		return scope.async(context, start) {
			val result: M11Result<T> = try {
				M11Result.success(block())
			} catch (error: Throwable) {
				M11Result.failure(error)
			}
			callback?.invoke(result)
			result
		}
	}

	/** [launchWithCallback] in the order context, callback, job name and block. */
	fun <T> launchWithCallback(
		context: CoroutineContext,
		callback: ((M11Result<T>) -> Unit)?,
		jobName: String?,
		block: suspend CoroutineScope.() -> T
	): Deferred<M11Result<T>> = launchWithCallback(context, CoroutineStart.DEFAULT, jobName, block, callback)

	companion object {
		// Sent as the sdkApiLevel query parameter on config requests.
		const val SDK_API_LEVEL = "1"

		const val KEY_BASE_URL = "\$baseUrl"

		const val KEY_CHANGES = "\$changes"

		const val KEY_DEVICE = "\$device"
		const val KEY_SESSION = "\$session"
		const val KEY_TRANSFORM = "\$transform"
		const val KEY_CONFIG = "\$config"

		// Appended to a configured host to form the config url in getConfigUrl.
		const val CONFIG_BASE_PATH = "/sdkConfig"

		// Key under which getClientConfig reads a hibernate config from the session file store.
		const val STORE_KEY_HIBERNATE_CONFIG = "__hibernate_m11_sdk_config__"

		// Event names bubbled from each new context to the client emitter, extended by the
		// context's service events.
		val knownEvents: List<String> = listOf(
			"authorized",
			"unauthorized",
			"error",
			"message",
			"changes",
			"collection_request",
			"collection_request_end",
		) + M11Context.knownServiceEvents

		// Skipped when no permanent store exists. The clear runs in the context of the storage
		// parallel scope, and the caller suspends until it is done.
		suspend fun deleteSavedStateSuspend() {
			if (!PermanentStore.available) {
				return
			}
			withContext(SDKStorage.parallelScope.coroutineContext) {
				SDKStorage.sessionFileStore.clear()
			}
			"deleteSavedState".let { msg ->
				Log.i("M11_SDK", msg)
				if (Const.LOG_ALL_TO_FILE) {
					Logger.logToFile { msg }
				}
			}
		}

		// Registers one consumer per name on the context; the returned handles are not kept.
		private fun bubbleEvents(
			eventConsumer: (event: String, payload: Any?, opts: Any?) -> Unit,
			context: M11Context,
			eventNames: List<String>
		) {
			for (name in eventNames) {
				context.on(name, eventConsumer)
			}
		}

		/**
		 *
		 * @param server M11 host and optional port number, e.g.: `host:1234`.
		 * If path part is present then trailing part are removed (even from host address).
		 * E.g.:
		 * * `foo.com/` -> `https://foo.com`
		 * * `foo.com` -> `https://foo.com`
		 * * `foo.com/some/path` -> `https://foo.com`
		 * * `http://foo.com/some/path` -> `http://foo.com`
		 * * `ftp://foo.com/some/path` -> `https://foo.com`
		 * * `ftp://foo.com:123/some/path` -> `https://foo.com:123`
		 * @return protocol, host and optional port, without path.
		 */
		fun getRootUrl(server: String): String {
			var origin = server.replace("://", ":**")
			val pathStart: Int = origin.indexOf("/")
			if (pathStart >= 0) {
				origin = origin.substring(0, pathStart)
			}
			origin = origin.replace(":**", "://")
			// Only an http prefix keeps http; any other or missing scheme becomes https, so the
			// ftp example gets https.
			val protocol = if (origin.startsWith("http") && !origin.startsWith("https")) "http" else "https"
			val branchPos = origin.indexOf("//")
			var portPos = origin.lastIndexOf(":")
			if (portPos < branchPos) {
				portPos = -1
			}
			val end = if (portPos != -1) portPos else origin.length
			val host = origin.substring((if (branchPos > -1) branchPos + 2 else 0), end)
			val port = if(portPos != -1) origin.substring(portPos) else ""
			return "$protocol://$host$port"
		}

		internal fun supervisedContext(parentScope: CoroutineScope): CoroutineContext {
			// A child of the parent's job, so cancelling the client cancels the request, while a
			// failing request leaves the client scope alive.
			val job = SupervisorJob(parentScope.coroutineContext[Job])
			return parentScope.coroutineContext + job
		}

		// With old options, each null field of the new ones falls back to the old value. The
		// result must have configOptions and a device with non-empty deviceType and appVersion.
		private fun buildOptions(
			options: SDKOptions,
			old: SDKOptions? = null
		): SDKOptions {
			val optionObj = if (old == null) { // first round
				options
			} else {
				SDKOptions(
					device = options.device ?: old.device,
					state = options.state ?: old.state,
					configOptions = options.configOptions ?: old.configOptions,
					emitUnauthorized = options.emitUnauthorized ?: old.emitUnauthorized,
					extraConfigOptions = options.extraConfigOptions ?: old.extraConfigOptions,
					requestOptions = options.requestOptions ?: old.requestOptions,
					requestOptionsHandler = options.requestOptionsHandler ?: old.requestOptionsHandler,
					storage = options.storage ?: old.storage,
				)
			}

			val sdkConfigOptions = optionObj.configOptions
			if (sdkConfigOptions == null) {
				throw ValidationError.forType(
					sdkConfigOptions,
					"configOptions",
					"SDKConfigOptions",
					"Must provide \"configOptions\" at least in initial options"
				)
			}

			if (optionObj.device == null) {
				throw ValidationError.forType(
					optionObj.device,
					"device",
					"object",
					"Must provide \"device\" at least in initial options"
				)
			}

			optionObj.device.let { deviceObj ->
				deviceObj["deviceType"]
					.let { it as? String? }
					.let { deviceType ->
						if (deviceType.isNullOrEmpty()) {
							throw ValidationError.forType(
								deviceObj["deviceType"],
								"[device, deviceType]",
								"string",
								"Missing required field \"device.deviceType"
							)
						}
					}
				deviceObj["appVersion"]
					.let { it as? String? }
					.let { appVersion ->
						if (appVersion.isNullOrEmpty()) {
							throw ValidationError.forType(
								deviceObj["appVersion"],
								"[device, appVersion]",
								"string",
								"Missing required field \"device.appVersion"
							)
						}
					}
			}

			// Only configOptions is rebuilt, with its url resolved from url or host.
			return SDKOptions(
				device = optionObj.device,
				state = optionObj.state,
				configOptions = buildSdkConfigOptions(sdkConfigOptions),
				emitUnauthorized = optionObj.emitUnauthorized,
				extraConfigOptions = optionObj.extraConfigOptions,
				requestOptions = optionObj.requestOptions,
				requestOptionsHandler = optionObj.requestOptionsHandler,
				storage = optionObj.storage,
			)
		}

		private fun getConfigUrl(
			configOptions: SDKConfigOptions
		): String? {
			return if (configOptions.url?.isNotBlank() == true) {
				configOptions.url
			} else if (configOptions.host?.isNotBlank() == true) {
				val protocol = if (configOptions.secure) "https" else "http"
				"$protocol://${getHostName(configOptions.host)}$CONFIG_BASE_PATH"
			} else {
				null
			}
		}

		private fun getHostName(urlPart: String): String {
			return if (urlPart.startsWith("https://") || urlPart.startsWith("http://")) {
				URLBuilder().apply {
					takeFrom(urlPart)
				}.build().hostWithPortIfSpecified
			} else {
				urlPart
			}
		}

		private fun buildSdkConfigOptions(
			origConfig: SDKConfigOptions,
		): SDKConfigOptions {
			return origConfig.copy(
				url = getConfigUrl(
					configOptions = origConfig
				)
			)
		}
	}

}
