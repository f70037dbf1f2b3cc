/*
 * Wraps one service definition and runs its operations through a provider, which is created on
 * first use from the service config. invokeOperation resolves the operation and calls doInvoke.
 * doInvoke first builds the request by projecting the call arguments through the binding, request
 * and parameter models in turn. It then calls the provider and projects the response, applying the
 * operation's `changes` first when present. Failures go to handleRequestError, which matches the
 * status against the `responses` handlers and then retries with backoff, resolves with the error
 * data, throws, or restores the session and throws a SessionError.
 */
package com.vallenex.m11.client.sdk

import android.util.Log
import com.vallenex.m11.client.sdk.providers.BaseProvider
import com.vallenex.m11.client.sdk.providers.providerFactory
import com.vallenex.m11.client.sdk.validate.DefinitionError
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Services map to external services that can be called using operations.
 * The `operations` entry of the definition holds the operations, the rest of it is the service config.
 */
data class M11Service(internal val m11Context: M11Context, val name: String, val definition: Map<String, Any?>) :
    EventEmitter(m11Context.scope) {

    /**
     * Operations built from the definition, keyed by their `name`; ad-hoc '#' operations are never
     * stored here.
     */
    internal val normalizedOperations: Map<String, M11Operation>
    val operations: Map<String, Any?>
    /**
     * The definition without its `operations` entry; the provider is built from it and its
     * `responses` serve as service-wide error handlers.
     */
    private val config: Map<String, Any?>
    private val changes = MutableStateFlow<Map<String, List<Any?>>>(mapOf())
    private val provider: BaseProvider by lazy {
        // Lazy, so the provider is built only after init has filled `config`, on the first call to
        // initialize, doInvoke or close.
        return@lazy providerFactory(this, this.config)
    }

    init {
        val config = definition.toMutableMap()
        val operations = config.remove("operations")
        // The definition must hold an `operations` map; if it is missing, this cast fails and
        // construction throws.
        this.operations = operations as Map<String, Map<String, Any>>

        this.config = config

        normalizedOperations = this.operations.map { (opName, op) ->
            M11Operation.create(this.m11Context, this, opName, op as Map<String, Any>)
        }.associateBy { it.name }
    }

    val operationNames: Collection<String>
        get() {
            // Raw definition keys, so ad-hoc '#' names never appear here.
            return this.operations.keys
        }

    /**
     * Look up an operation by name.
     * Names starting with '#' create an ad-hoc operation, other names are looked up in the service config.
     * @param name Name of operation to look up.
     */
    fun getOperation(name: String): M11Operation? {
        if (name.startsWith('#')) {
            // A fresh operation is created on every lookup, with only its own name as its
            // definition.
            return M11Operation.create(m11Context, this, name, mapOf("name" to name))
        } else {
            return this.normalizedOperations[name]
        }
    }

    internal suspend fun invokeOperation(context: M11Context, operationRequest: M11OperationCall): Any? {
        val operationName = operationRequest.operation
        val operation = getOperation(operationName)
        if (operation == null) {
            DefinitionError.throwDefinition("Unknown operation: '$operationName' in service '$name'", "service")
        }

        val baseOptions = operationRequest.options
        val requestOptions = when (operationRequest.isRetry) {
            // A retried call drops any cache overrides, so the retry cannot be answered from
            // cache.
            true -> baseOptions.optionsWithNoCache()
            else -> baseOptions
        }

        try {
            val args = operationRequest.args
            val modelArg = operationRequest.bindings
            return doInvoke(context, args, modelArg, operation, requestOptions)
        } catch (err: Throwable) {
            // Every failure, including a projection error, goes through the status-based handlers.
            return handleRequestError(err, operationRequest)
        }
    }

    internal suspend fun doInvoke(
        context: M11Context,
        args: Any?,
        modelArgs: List<Any?>,
        operation: M11Operation,
        requestOptions: Map<String, Any?>
    ): Any? {
        val projectionParameters = mutableListOf<Any?>()
        projectionParameters.addAll(modelArgs)

        // Projection order matters: bindings first, then the `request` model, then `parameters`
        // turned into a map keyed by each entry's name.
        operation.definition["request"]?.let(projectionParameters::add)

        Utils.keyBy("name", operation.definition["parameters"])?.let(projectionParameters::add)

        val request = this.buildRequest(context, args, projectionParameters, requestOptions)

        // ad hoc operation
        return if (operation.name.startsWith('#') && this.provider.supportCallInternal) {
            this.provider.callInternal(request, operation.name, requestOptions)
        } else {
            val providerResponse = this.provider.execute(operation, request, requestOptions)
            val responseToProjectRaw = (operation.definition["changes"])?.let { changes ->
                val identity = Utils.getByKey(changes, "entity")
                // If applyChanges yields null, the raw provider response is projected instead.
                return@let m11Context.applyChanges(identity, providerResponse, changes)
            }
            val responseToProject = responseToProjectRaw ?: providerResponse

            // create response options
            val resOpts = mutableMapOf<String, Any?>()
            resOpts.putAll(requestOptions)
            // `args` and `data` overwrite any request option with the same key.
            resOpts["args"] = args
            resOpts["data"] = responseToProject

            // modify response by projecting through response
            // model
            context.project(
                responseToProject,
                operation.definition["response"] as Map<String, Any?>?,
                resOpts
            )
        }
    }

    private suspend fun buildRequest(
        context: M11Context,
        input: Any?,
        staticModels: List<Any?>,
        opts: Map<String, Any?>
    ): Map<String, Any?> {
        // Models without keys are dropped, and each remaining one becomes an object schema, e.g.
        // bindings [{id:…}] plus request {q:…} give two schemas.
        val schemas = staticModels.filter(Utils::hasKeys).map { modelProps: Any? ->
            mapOf("type" to "object", "properties" to modelProps)
        }
        // Non-map input, including null, starts as an empty body.
        val base = (input as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()

        val requestBody = schemas.fold(base) { result: MutableMap<String, Any?>, schema: Map<String, Any?> ->
            val projectedBase = context.project(result, schema, opts)
            // Merging keeps keys the schema did not project, so each later schema sees the earlier
            // results, e.g. {a:1} projected to {b:2} gives {a:1,b:2}.
            result.putAll(projectedBase as Map<String, Any?>)
            result
        }
        return requestBody
    }

    suspend fun close() {
        try {
            provider.close()
        } catch (e: NotImplementedError) {
            return
        }
    }

    override fun toString(): String {
        return "M11Service(name=$name, m11Context=$m11Context)"
    }

    private fun getBackoffOptions(operation: Any?): Backoff {
        val backoffDefn = Utils.getByKey(operation, "backoff")
        return Backoff(
            backoffOption(backoffDefn, "min", 1000).toLong(),
            backoffOption(backoffDefn, "max", 30000).toLong(),
            jitter = backoffOption(backoffDefn, "jitter", 0.5).toDouble()
        )
    }

    private fun backoffOption(definition: Any?, propName: String, default: Number): Number {
        // A missing or non-numeric value falls back to the default: min 1000, max 30000, jitter
        // 0.5.
        return Utils.getByKey(definition, propName) as? Number ?: default
    }

    private suspend fun handleRequestError(currentErr: Throwable, operationRequest: M11OperationCall): Any? {
        val isRetry = operationRequest.isRetry
        val operationName = operationRequest.operation

        val errorProps = Errors.response(currentErr)
        val userError = Errors.isClientError(currentErr)
        // Cancellation is never handled as a request error.
        if (Errors.isCancel(currentErr)) {
            throw currentErr
        }

        // Errors without response data have no status to match, so they are rethrown unchanged.
        if (errorProps == null) {
            throw currentErr
        }

        // Handlers are searched in list order, so operation-level `responses` win over
        // service-level ones; the leading empty map adds nothing.
        val responses = mutableListOf<Map<String, Any?>>(mapOf())

        val operation = getOperation(operationName)!!
        operation.definition["responses"]?.let { responses.add((it as Map<String, Any?>).toMutableMap()) }

        config["responses"]?.let { responses.add((it as Map<String, Any?>).toMutableMap()) }

        // A missing status becomes the empty string before matching.
        val statusCode = Utils.getByKey(errorProps, "status")?.toString() ?: ""

        // The first handler key whose pattern matches the status wins; with no match, the original
        // error is rethrown.
        val handler = responses
            .flatMap { response -> (response as Map<String, Any?>).entries }
            .firstOrNull { (k: String, _: Any?) -> return@firstOrNull Utils.matchStatusCode(statusCode, k) }?.value
            ?: throw currentErr

        var projectedError: Any? = null
        var error = currentErr
        Utils.getByKey(handler, "response")?.let {
            try {
                // The error data is projected through the handler's `response` model and wrapped
                // with the original as cause; if projection fails, this is logged and the original
                // error is kept.
                projectedError = m11Context.project(errorProps, it as Map<String, Any?>?, mapOf())
                error = ResponseError(
                    error.message,
                    currentErr.responseErrorCode,
                    projectedError as? Map<String, Any?>,
                    error,
                    userError
                )
            } catch (projectErr: Throwable) {
                if (Errors.isCancel(projectErr)) {
                    throw projectErr
                }
                "M11Service.handleRequestError can't project error response".let { message ->
                    Log.e("M11_SDK", message, projectErr)
                    if (Const.LOG_ALL_TO_FILE) {
                        Logger.logToFile { "$message: ${projectErr.stackTraceToString()}" }
                    }
                }
            }
        }

        val session = Utils.getByKey(handler, "session")
        if (session == null) {
            // Retry and resolve apply only to handlers without a `session` entry.
            val retry = Utils.getByKey(handler, "retry") == true
            if (retry) {
                // The backoff from an earlier retry is reused, so its attempt count carries across
                // calls; the default is 3 attempts.
                val backoff = operationRequest.backoff ?: getBackoffOptions(handler)
                val maxAttempts = Utils.getByKey(handler, "maxAttempts") as? Number ?: 3
                if (backoff.attempts < maxAttempts.toInt()) {
                    delay(backoff.duration())
                    // The original options are passed on; invokeOperation strips the cache because
                    // this call is marked as a retry.
                    val nextCall = M11OperationCall(
                        operationRequest.service,
                        operationRequest.operation,
                        operationRequest.args,
                        operationRequest.bindings,
                        operationRequest.options,
                        true,
                        backoff
                    )
                    return invokeOperation(m11Context, nextCall)
                }
            }

            val resolveFunc = Utils.getByKey(handler, "resolve") == true
            if (resolveFunc) {
                // Resolving returns the projected error, else the raw error data, else an empty
                // map, instead of throwing.
                val result = projectedError ?: Errors.response(error) ?: mapOf<String, Any?>()
                return result
            }

            throw error
        }

        // Sets a global flag, so later logging that checks it also writes to file.
        Const.LOG_ALL_TO_FILE = true

        val messageOpt = Utils.getByKey(handler, "emitUnauthorized") as? Boolean
        // The handler's own flag wins; otherwise the SDK option counts as true unless it is
        // explicitly false.
        val emitUnauthorized = messageOpt ?: (m11Context.sdkOptions.emitUnauthorized != false)
        // A call that is already a retry does not restore the session again, so it cannot loop.
        if (isRetry) {
            when {
                !emitUnauthorized -> throw error
                else -> {
                    throw SessionError(
                        error.message,
                        Errors.response(error),
                        error.cause ?: error
                    )
                }
            }
        }

        val providerError = if (error is ResponseError) {
            Errors.response(error) as Map<String, Any?>?
        } else {
            null
        }

        val session1 = m11Context.session
        val opts = operationRequest.options.optionsWithNoCache()
        // Restore gets the handler's `session` value, cache-free options and the provider error
        // data (empty if none); a SessionError carrying the result is thrown in every case.
        val restored = session1.restore(session, opts, providerError ?: emptyMap())
        throw SessionError(
            error.message,
            Errors.response(error),
            error.cause ?: error,
            restored
        )
    }

    suspend fun initialize(options: Map<String, Any?>) {
        this.provider.initialize(options)
    }

    companion object {
        /**
         * Returns the same map when there are no cache overrides; otherwise returns a copy whose
         * `cache` entry is an empty map.
         */
        fun Map<String, Any?>.optionsWithNoCache(): Map<String, Any?> {
            val opts = Utils.getOperationCache(this)
            val hasOverrides = opts != null && opts.isNotEmpty()
            return when {
                !hasOverrides -> {
                    this
                }
                else -> {
                    this + mapOf("cache" to mutableMapOf<String, Any?>())
                }
            }
        }
    }
}
