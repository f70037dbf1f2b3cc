/*
 * Provides the shared base for one service's connector providers. It reads connection settings
 * from the provider config and offers no-op lifecycle hooks. Its helpers resolve the URL and
 * request parameters, logging each ValidationError and storing it by name in a caller-owned map.
 * buildRequestOptions lets the context's handler amend headers and timeout, and getTimeout then
 * picks the effective timeout.
 */
package com.vallenex.m11.client.sdk.providers

import android.util.Log
import com.vallenex.m11.client.sdk.Const
import com.vallenex.m11.client.sdk.Logger
import com.vallenex.m11.client.sdk.M11Context
import com.vallenex.m11.client.sdk.M11Operation
import com.vallenex.m11.client.sdk.M11Service
import com.vallenex.m11.client.sdk.RequestContext
import com.vallenex.m11.client.sdk.RequestOptions
import com.vallenex.m11.client.sdk.Utils
import com.vallenex.m11.client.sdk.validate.DefinitionError
import com.vallenex.m11.client.sdk.validate.ValidationError

abstract class BaseProvider protected constructor(
    val service: M11Service,
    val config: Map<String, Any?>
) {

  /**
   * Read from config["name"] through map delegation, so accessing it throws when that key is
   * absent.
   */
  val name: Any? by config
  val m11Context: M11Context = service.m11Context

  // Values are read from the "options" section of the config
  protected val options: Options = run {
    // Once a lookup yields null, later steps are skipped and the node stays null, which selects
    // the default below.
    var timeoutNode: Any? = config
    for (key in Utils.asArray(listOf("options", "timeout"))) {
      timeoutNode = timeoutNode?.let { Utils.getByKey(it, key) }
    }

    var rememberRedirectsNode: Any? = config
    for (key in Utils.asArray(listOf("options", "rememberRedirects"))) {
      rememberRedirectsNode = rememberRedirectsNode?.let { Utils.getByKey(it, key) }
    }

    var protocolNode: Any? = config
    for (key in Utils.asArray(listOf("options", "protocol"))) {
      protocolNode = protocolNode?.let { Utils.getByKey(it, key) }
    }

    var pingIntervalNode: Any? = config
    for (key in Utils.asArray(listOf("options", "pingInterval"))) {
      pingIntervalNode = pingIntervalNode?.let { Utils.getByKey(it, key) }
    }

    var backoffNode: Any? = config
    for (key in Utils.asArray(listOf("options", "backoff"))) {
      backoffNode = backoffNode?.let { Utils.getByKey(it, key) }
    }

    // Absent values fall back to DEFAULT_TIMEOUT, no remembered redirects, no protocol, a 30000
    // ping interval and an empty backoff map.
    @Suppress("UNCHECKED_CAST")
    Options(
      timeout = (timeoutNode as Double?) ?: DEFAULT_TIMEOUT,
      rememberRedirects = (rememberRedirectsNode as Boolean?) ?: false,
      protocol = protocolNode as String?,
      pingInterval = Utils.toLong(pingIntervalNode) ?: 30_000L,
      backoff = (backoffNode as Map<String, Any?>?) ?: emptyMap()
    )
  }

  internal open suspend fun initialize(options: Map<String, Any?>?) {
    // no-op
  }

   open suspend fun close() {
    // no-op
  }

  abstract suspend fun execute(
    operation: M11Operation,
    args: Map<String, Any?>?,
    options: Map<String, Any?>?
  ): Any?

  internal open val supportCallInternal: Boolean = false

  /**
   * Without an override this always throws NotImplementedError.
   */
  open  suspend fun callInternal(
    args: Any?,
    operation: String,
    options: Map<String, Any?>?
  ): Any? = throw NotImplementedError()

  fun emit(event: String, args: Any? = null, opts: Any? = null) {
    service.emit(event, args, opts)
  }

  private val matchHost = Regex("^(.*:)//([A-Za-z0-9\\-.]+)(:[0-9]+)?(.*)$")

  protected fun overrideHost(origUrl: String, host: String?): String {
    if (host.isNullOrBlank()) return origUrl
    val result = matchHost.replace(origUrl, host + "\$4")
    return result
  }


  /**
   * Returns "" when baseUrl is not a map. A ValidationError is logged and stored under "baseUrl"
   * in outErrors, and throwDefinition is then reached because no URL was set.
   */
  protected fun resolveUrl(
    service: Map<String, Any?>,
    outErrors: MutableMap<String, ValidationError>,
    baseUrlOverride: String? = null
  ): String {

    @Suppress("UNCHECKED_CAST")
    val baseUrlSpec = service["baseUrl"] as? Map<String, Any?>
      ?: return ""

    var urlResult: String? = null

    @Suppress("UNCHECKED_CAST")
    val pathSpec = service["path"] as? Map<String, Any?>
    // baseUrlOverride is consulted only when a path spec exists; without one the projected baseUrl
    // is used.
    var urlPart: String? = if (pathSpec == null) null else baseUrlOverride

    try {
      if (urlPart == null) {
        val u = m11Context.project(null, baseUrlSpec) as? String
        urlPart = u ?: ""
      }
      if (pathSpec != null) {
        val p = m11Context.project(null, pathSpec) as? String
        if (p != null && urlPart != null) urlPart =  joinPath(urlPart, p)
      }
      urlResult = urlPart
    } catch (e: ValidationError) {
      val key="resolveInRequest validation failed for parameter 'baseUrl'"
      Log.e("M11_SDK",key, e)
      if (Const.LOG_ALL_TO_FILE){
        Logger.logToFile { "$key: ${e.stackTraceToString()}" }
      }
      outErrors["baseUrl"] = e
    }

    if (urlResult == null) {
      DefinitionError.throwDefinition("baseUrl could not be extracted for ${service["name"]}", "service")
    }
    return urlResult
  }

  /**
   * Turns a ValidationError into a null result plus an entry under name in outRequestErrors, so
   * further parameters can still be resolved; other exceptions propagate.
   */
  protected fun <T> resolveInRequest(
    name: String,
    outRequestErrors: MutableMap<String, ValidationError>,
    block: () -> T?
  ): T? {
    return try {
      block()
    } catch (e: ValidationError) {
      val key= "resolveInRequest validation failed for parameter '$name'"
      Log.e("M11_SDK",key, e)
      if (Const.LOG_ALL_TO_FILE){
        Logger.logToFile { "$key: ${e.stackTraceToString()}" }
      }
      outRequestErrors[name] = e
      null
    }
  }

  /**
   * The result has no leading slash: root "/v1" and subDir "/items" give "v1/items". A blank or
   * "/" side yields the other side alone.
   */
  protected fun joinPath(root: String, subDir: String): String {
    val p=if (root.isBlank() || root == "/"){
      subDir.removePrefix("/")
    }else if (subDir.isBlank() || subDir=="/"){
      root.removePrefix("/")
    }else{
      buildString {
        append(root.removePrefix("/"))
        if (!endsWith("/")) append('/')
        // Drops a subDir prefix equal to the built root, so root "api" and subDir "api/users" give
        // "api/users", not "api/api/users".
        append(subDir.removePrefix(this.toString()).removePrefix("/"))
      }
    }
    return p
  }

  /**
   * Passes a RequestContext built from options to requestOptionsHandler. If it returns a different
   * non-null object, headers merge with the handler's winning on equal keys and its timeout
   * preferred. Otherwise options["requestOptions"], possibly null, is returned.
   */
  protected fun buildRequestOptions(
    operation: Map<String, Any?>,
    options: Map<String, Any?>?
  ): RequestOptions? {
    var modOptions: RequestOptions? = null

    val requestOptionsDef = (options?.get("requestOptions") as? RequestOptions)
    modOptions = requestOptionsDef

    @Suppress("UNCHECKED_CAST")
    val ctx = RequestContext(
      service = service.name,
      operation = (operation["name"] as? String) ?: "",
      collection = Utils.getCollectionName(options),
      args = (options?.get("args") as? Map<String, Any?>) ?: emptyMap(),
      requestOptions = requestOptionsDef,
      debug = (options?.get("debug") as? Map<String, Any?>) ?: emptyMap(),
      requestId = (options?.get("requestId") as? String),
      traceNode = options?.get("trace") as? List<Any?>
    )

    val result = m11Context.requestOptionsHandler(ctx)
    if (result != null && result !== modOptions) {
      val oldHeaders = requestOptionsDef?.headers
      val newHeaders = result.headers
      modOptions = RequestOptions(
        headers = if (oldHeaders == null) newHeaders
          else if (newHeaders == null) oldHeaders
          else oldHeaders.toMutableMap().apply { putAll(newHeaders) },
        timeout = (result.timeout ?: requestOptionsDef?.timeout),
      )
    }

    return modOptions
  }

  /**
   * Precedence is requestOptions.timeout, then the operation's options.timeout, then the
   * provider's configured timeout.
   */
  protected fun getTimeout(operation: Map<String, Any?>, requestOptions: RequestOptions?): Long {
    if (null!=requestOptions && requestOptions.timeout!=null)
      return requestOptions.timeout!!
    var timeoutNode: Any? = operation
    for (key in Utils.asArray(listOf("options", "timeout"))) {
      timeoutNode = timeoutNode?.let { Utils.getByKey(it, key) }
    }
    val defaultTimeout = (timeoutNode as Double?) ?: options.timeout
    return Utils.toULong(defaultTimeout)!!
  }

  companion object {
    const val DEFAULT_TIMEOUT = 60000.0
  }
}
