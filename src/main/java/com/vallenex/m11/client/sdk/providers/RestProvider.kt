/*
 * Turns service and operation definitions into HTTP requests, sends them through a Ktor client,
 * and hands back each result as a Deferred that can be cached and shared. Path, query, header and
 * body values come from "parameters" entries whose "in" field picks their place, filled from the
 * call's arguments. doExecute builds the request with create, checks the cache, emits a start
 * event, launches the call, then emits an end event on success or failure. The mutable host
 * override in options.host is shared by all calls: a remembered redirect sets it, failures that
 * are not client errors clear it, and setParameters reads it when building URLs.
 */
package com.vallenex.m11.client.sdk.providers

import com.vallenex.m11.client.sdk.DateUtils
import com.vallenex.m11.client.sdk.Errors
import com.vallenex.m11.client.sdk.Logger
import com.vallenex.m11.client.sdk.M11Operation
import com.vallenex.m11.client.sdk.M11Service
import com.vallenex.m11.client.sdk.RequestOptions
import com.vallenex.m11.client.sdk.ResponseError
import com.vallenex.m11.client.sdk.Serializer
import com.vallenex.m11.client.sdk.Utils
import com.vallenex.m11.client.sdk.connector.ktor.KtorRestConnector
import com.vallenex.m11.client.sdk.getResponseErrorCode
import com.vallenex.m11.client.sdk.models.EventServiceEnd
import com.vallenex.m11.client.sdk.models.EventServiceStart
import com.vallenex.m11.client.sdk.transformations.Coerce
import com.vallenex.m11.client.sdk.validate.RequestValidationError
import com.vallenex.m11.client.sdk.validate.ValidationError

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.HttpMethod
import io.ktor.http.authority
import io.ktor.http.encodedPath
import io.ktor.http.takeFrom
import io.ktor.util.toMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Sends REST calls for one M11Service; the config goes to BaseProvider, which supplies m11Context,
 * options, emit and the URL and timeout helpers used here.
 */
class RestProvider(service: M11Service, config: Map<String, Any?>) :
    BaseProvider(service, config) {
    /**
     * One connector per provider; close() shuts it, so requests must not be made after close.
     */
    private val restConnector = KtorRestConnector(m11Context.engineFactory, expectSuccess = true)

    /**
     * Replaces each ":name" placeholder with its argument value and then drops one leading slash,
     * e.g. "/users/:id" with an id argument of 42 gives "users/42".
     */
    private fun getPathWithParameters(definition: Map<String, Any?>, request: Map<String, Any?>?): String {
        var params = definition[KEY_API] as String
        val parameters = (definition[KEY_PARAMS] as? List<Map<String, Any?>>)?.filter {
            it["in"] == "path"
        }
        parameters?.forEach {
            val name = it["name"]
            val value = resolveParam(it, request)
            if (value != null && isAllowedParameterValue(it, value)) {
                // When a value is missing or rejected, the placeholder is left in the path as
                // literal text.
                params = params.replace(":$name", value.toString())
            }
        }
        if (params.startsWith("/")) params = params.substring(1)
        return params
    }

    /**
     * Gathers only "in" == "body" parameters into a map and serializes it; if none qualify, an
     * empty map is still serialized.
     */
    private fun getBodyWithParameters(definition: Map<String, Any?>, request: Map<String, Any?>?): String? {
        val body = hashMapOf<String, Any>()
        (definition[KEY_PARAMS] as? List<Map<String, Any?>>)?.filter {
            it["in"] == "body"
        }?.forEach {
            val name = it["name"] as String
            val value = resolveParam(it, request)
            if (value != null && isAllowedParameterValue(it, value)) {
                body[name] = value
            }
        }
        return Serializer.serialize(body)
    }

    /**
     * The argument key comes from Utils.getArgumentName, so it may differ from the parameter's
     * "name" field.
     */
    private fun resolveParam(param: Map<String, Any?>, request: Map<String, Any?>? = null): Any? {
        val argName = Utils.getArgumentName(param)
        return request?.get(argName)
    }

    /**
     * An empty string is kept only when the parameter sets allowEmpty to true; every other value
     * passes.
     */
    private fun isAllowedParameterValue(param: Map<String, Any?>, value: Any?): Boolean {
        return when {
            value == "" || value == null -> param["allowEmpty"] == true
            else -> true
        }
    }

    /**
     * Definition header parameters are collected first, then RequestOptions headers are added, so
     * a RequestOptions header replaces a definition header of the same name.
     */
    private fun constructHeaders(
        definition: Map<String, Any?>,
        request: Map<String, Any?>?,
        options: Map<String, Any?>?,
        requestOptions: RequestOptions?
    ): MutableMap<String, String> {
        val headers = mutableMapOf<String, String>()
        (definition[KEY_PARAMS] as? List<Map<String, Any?>>)?.filter {
            // Only entries whose "in" is exactly "headers" are picked up here.
            it["in"] == "headers"
        }?.forEach {
            val value = resolveParam(it, request)
            if (value != null && isAllowedParameterValue(it, value)) {
                val name = it["name"] as String
                headers[name] = value.toString()
            }
        }
        requestOptions?.headers?.let {
            headers.putAll(it)
        }
        return headers
    }

    /**
     * Returns name and value pairs in definition order; "serialize": true uses
     * Serializer.serialize on the value, and otherwise Serializer.asString is used.
     */
    private fun constructQuery(definition: Map<String, Any?>, request: Map<String, Any?>?): List<Pair<String, String>> {
        val query = mutableListOf<Pair<String, String>>()
        (definition[KEY_PARAMS] as? List<Map<String, Any?>>)?.filter {
            it["in"] == "query"
        }?.forEach {
            val value = resolveParam(it, request)
            if (value != null && isAllowedParameterValue(it, value)) {
                val parameter = when (it["serialize"] == true) {
                    true -> Serializer.serialize(value)
                    else -> Serializer.asString(value)
                }
                val name = it["name"] as String
                query.add(name to parameter)
            }
        }
        return query
    }

    /**
     * normalizeRequest may split args into several requests; each is launched in this scope so
     * they run concurrently, and awaitAll rethrows the first failure, which also cancels the rest
     * of the scope.
     */
    override suspend fun execute(operation: M11Operation, args: Map<String, Any?>?, options: Map<String, Any?>?) = coroutineScope {
        val requests = operation.normalizeRequest(args).map {
            doExecute(operation, it as Map<String, Any?>, options, this)
        }
        // denormalizeResults gets the original args along with the results, which awaitAll returns
        // in request order.
        operation.denormalizeResults(args, requests.awaitAll())
    }

    /**
     * Returns a Deferred instead of a value so the cache can store an in-flight request and hand
     * it to a later caller with the same key.
     */
    internal suspend fun doExecute(operation: M11Operation, args: Map<String, Any?>, options: Map<String, Any?>?, scope: CoroutineScope = m11Context.scope): Deferred<Any?> {
        // Caching is off if options.noCache coerces to true on the operation definition, the
        // service definition or the call options.
        val useCache = !doExecuteIsNoCache(operation.definition)
                && !doExecuteIsNoCache(service.definition) && !doExecuteIsNoCache(options)

        val requestOptions = buildRequestOptions(operation.definition, options)

        val httpRequest = create(service.definition, operation.definition, args, options, requestOptions)

        val requestStartTime = DateUtils.nowMillis

        val requestTimeout = getTimeout(operation.definition, requestOptions)
        // Reads options["requestId"] and uses "" when options or the key is absent.
        val requestId = Utils.asArray(listOf("requestId"))
            .fold(options as Any?) { value, key -> value?.let { Utils.getByKey(it, key) } } as String? ?: ""
        val trace = (options?.get("trace") as? List<String>) ?: listOf()
        // The incoming trace is extended with a fresh id, and both the start and end events carry
        // this same list.
        val trace2 = trace + Utils.getUuid(4)

        val serviceOpName = "${service.name}.${operation.name}"

        // GET requests are keyed by their full URL; other methods use the service and operation
        // name plus arguments sorted by key, so {b=2, a=1} and {a=1, b=2} give the same key.
        val key = getResultKey(serviceOpName, httpRequest, args)

        // Before updating the cache, we need to check the existing cache and wait.
        if (useCache) {
            val opCache = Utils.getOperationCache(options)
            // A cache hit returns before any event is emitted or any request is sent.
            val existingResult = Utils.getCachedResult(m11Context, key, opCache)
            if (existingResult != null) {
                return existingResult
            }
        }

        // Snapshot for events, taken before the Accept header is added inside async, so that
        // header does not appear here.
        val serviceRequest = mapOf(
            "method" to httpRequest.method.value,
            "url" to httpRequest.url.toString(),
            "body" to httpRequest.body,
            "headers" to httpRequest.headers.build().toMap(),
            "params" to httpRequest.url.parameters.build().toMap(),
            "timeout" to requestTimeout
        )
        emit(
            "service_request",
            EventServiceStart(
                serviceOpName,
                "xhr",
                requestId,
                timestamp = requestStartTime,
                trace = trace2,
                options = requestOptions?.toEventOptionsMap(),
                args = args,
                request = serviceRequest
            ).toMap()
        )

        // The coroutine is started before the Deferred is cached below.
        val deferred = scope.async {
            try {
                if (httpRequest.method == HttpMethod.Delete || httpRequest.method == HttpMethod.Post || httpRequest.method == HttpMethod.Put) {
                    httpRequest.header("Accept", "application/json; charset=UTF-8")
                }
                // Non-success responses are expected to raise ResponseException because the
                // connector was built with expectSuccess = true.
                val response = restConnector.client.prepareRequest(httpRequest).execute()
                val result = handleResponse(operation, response, httpRequest)
                val endTime = DateUtils.nowMillis
                emit(
                    "service_request_end",
                    EventServiceEnd(serviceOpName, "xhr", requestId, timestamp = endTime, duration = endTime - requestStartTime, trace = trace2, options = requestOptions?.toEventOptionsMap(), request = serviceRequest, response = result as? Map<String, Any?>, success = true).toMap()
                )
                result
            } catch (e: Throwable) {
                var err = e
                // Only Ktor response exceptions become ResponseError; every other throwable keeps
                // its own type for the event and for handleOnError.
                if (e is ResponseException) {
                    err = ResponseError(
                        null,
                        getResponseErrorCode(e),
                        mapOf(
                            "body" to e.message?.substringAfter(". Text: \"")?.substringBeforeLast('"')
                                ?.let {
                                    // The body is taken from the exception message text after '.
                                    // Text: "' and before its last quote, parsed if possible and
                                    // otherwise kept as the raw string.
                                    try { Serializer.deserialize(it) } catch (_: Throwable) { it }
                                },
                            "headers" to e.response.headers.toMap(),
                            "status" to e.response.status.value,
                            "statusText" to e.response.status.description,
                            "url" to e.response.request.url.toString()
                        ),
                        e,
                        e is ClientRequestException
                    )
                }
                val endTime = DateUtils.nowMillis
                emit(
                    "service_request_end",
                    EventServiceEnd(serviceOpName, "xhr", requestId, timestamp = endTime, duration = endTime - requestStartTime, trace = trace2, options = requestOptions?.toEventOptionsMap(), request = serviceRequest, response = (err as? ResponseError)?.data, success = false).toMap()
                )
                // Cancellation is rethrown unchanged after the end event, so it does not pass
                // through handleOnError and cannot reset the host override.
                if (Errors.isCancel(err)) throw err
                handleOnError(err, httpRequest.url.toString(), requestTimeout)
            }
        }

        // After updating the cache, we need to set our result.
        if (useCache) {
            // Stores the Deferred itself, so a failed request stays cached under this key as well
            // as a successful one.
            val opCache = Utils.getOperationCache(options)
            Utils.setCachedResult(m11Context, key, deferred, opCache)
        }

        return deferred
    }

    /**
     * Follows options then noCache through the given object, for example {"options": {"noCache":
     * true}} gives true; a missing path gives null to Coerce.
     */
    private fun doExecuteIsNoCache(options: Any?) = Coerce.coerceBoolean(
        Utils.asArray(listOf("options", "noCache"))
            .fold(options) { value, key -> value?.let { Utils.getByKey(it, key) } }
    )

    /**
     * The method defaults to GET when the operation has none, and POST and PUT get a JSON
     * Content-Type before the parameters are applied.
     */
    fun create(service: Map<String, Any?>, operation: Map<String, Any?>, args: Map<String, Any?>? = null, options: Map<String, Any?>?, requestOptionsParam: RequestOptions?): HttpRequestBuilder {
        val httpRequest = HttpRequestBuilder()

        // set method
        httpRequest.method = (operation[KEY_METHOD] as String?)?.uppercase()?.let { HttpMethod.parse(it) } ?: HttpMethod.Get

        // bodies only exist for post and put
        if (httpRequest.method == HttpMethod.Post || httpRequest.method == HttpMethod.Put) {
            httpRequest.headers.append("Content-Type", "application/json; charset=UTF-8")
        }

        setParameters(httpRequest, service, operation, args, options, requestOptionsParam)

        return httpRequest
    }

    private fun setParameters(httpRequest: HttpRequestBuilder, service: Map<String, Any?>, operation: Map<String, Any?>, args: Map<String, Any?>? = null, options: Map<String, Any?>?, requestOptionsParam: RequestOptions?) {
        val missingParams = mutableMapOf<String, ValidationError>()

        // resolveUrl records missing service-level values in missingParams, and all of them are
        // thrown together as one validation error before any URL is built.
        val servicePath = resolveUrl(service, missingParams)
        if (missingParams.isNotEmpty()) {
            throw RequestValidationError.create(missingParams)
        }

        val operationPath = getPathWithParameters(operation, args)

        // Reads operation.options.ignoreHostOverride; when it is true, any remembered redirect
        // host is not used for this operation.
        val ignoreHostOverride = Utils.asArray(listOf("options", "ignoreHostOverride"))
            .fold(operation as Any?) { value, key -> value?.let { Utils.getByKey(it, key) } } as Boolean?
        val hostOverride = if (ignoreHostOverride ?: false) null else this.options.host.value

        // smart join path of globalUrl baseURL and operation path
        httpRequest.url {
            // An operation path starting with "http" is treated as absolute and replaces the
            // service URL entirely.
            if (operationPath.startsWith("http")) {
                takeFrom(overrideHost(operationPath, hostOverride))
            } else {
                takeFrom(overrideHost(servicePath, hostOverride))
                val pathList = joinPath(this.encodedPath, operationPath)
                // The service path is already captured in pathList, so the path is reset before
                // the joined path is applied.
                this.encodedPath = "/"
                takeFrom(pathList)
            }
        }

        // set query
        constructQuery(operation, args).forEach {
            // Assigning by name means a later query pair with the same name overwrites an earlier
            // one.
            httpRequest.url.parameters[it.first] = it.second
        }

        // External callers of create may pass null, in which case the options are built here from
        // the operation definition.
        val requestOptions = requestOptionsParam ?: buildRequestOptions(operation, options)

        // set headers
        val headers = constructHeaders(operation, args, options, requestOptions)
        httpRequest.headers {
            headers.forEach { pair -> append(pair.key, pair.value) }
        }

        // bodies only exist for post and put
        if (httpRequest.method == HttpMethod.Post || httpRequest.method == HttpMethod.Put) {
            // Only POST and PUT get a body; body parameters on other methods are ignored.
            val body = getBodyWithParameters(operation, args)
            httpRequest.setBody(body)
        }

        // The timeout is applied per request from the operation definition and request options.
        httpRequest.oneTimeout(getTimeout(operation, requestOptions))

        Logger.d { "Built $httpRequest" }
    }

    private suspend fun handleResponse(operation: M11Operation, response: HttpResponse, req: HttpRequestBuilder): Any {
        val code = response.status
        // Header names are lowercased and single values unwrapped, e.g. Content-Type:
        // [application/json] becomes "content-type" to "application/json", while multi-valued
        // headers stay lists.
        val headers = response.headers.toMap().map { it.key.lowercase() to if (it.value.size == 1) it.value[0] else it.value }.toMap()
        // Non-JSON bodies are returned as raw text, but a cancellation during parsing is rethrown.
        val body = response.bodyAsText().let { try { Serializer.deserialize(it) } catch (c: Throwable) { if (Errors.isCancel(c)) { throw c } else { it } } }
        // A redirect counts only when the final authority differs, e.g. api.a.com to
        // api.b.com:8443; a path-only redirect on the same host gives false.
        val redirected = response.call.request.url.authority != req.url.build().authority
        val result: Map<String, Any?> = mapOf(
            "body" to body,
            "headers" to headers,
            "status" to code.value,
            "statusText" to code.description,
            "redirected" to redirected,
            "url" to response.request.url.toString()
        )
        if (this.options.rememberRedirects && redirected) {
            val url = response.request.url
            val hostOverride = "${url.protocol.name}://${url.authority}"
            this.options.host.value = hostOverride
        }
        return result
    }

    private fun handleOnError(err: Throwable, url: String, requestTimeout: Long): Nothing {
        // Client errors keep the remembered host, and any other failure clears it so the next
        // request uses the configured URL.
        if (!Errors.isClientError(err)) {
            // Resets host override on errors that are not client errors
            this.options.host.value = null
        }
        throw ResponseError.wrap(err, url, requestTimeout)
    }

    /**
     * The connector is closed first, then the base provider.
     */
    override suspend fun close() {
        Logger.d { "Closing" }
        restConnector.close()
        super.close()
    }

    companion object {
        private const val KEY_PARAMS = "parameters"
        const val KEY_API = "path"
        const val KEY_METHOD = "method"

        fun getResultKey(key: String, httpRequest: HttpRequestBuilder, args: Map<String, Any?>): String =
            "${if (httpRequest.method == HttpMethod.Get) httpRequest.url.toString() else { "$key (" + args.keys.sorted().joinToString(",") { "$it=" + args[it] } + ")" }})"
    }
}
