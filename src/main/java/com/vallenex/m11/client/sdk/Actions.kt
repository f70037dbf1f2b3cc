/*
 * Runs declarative actions attached to a request, either before or after it executes, by looking
 * up each action's handler by its lowercased name. handleActions walks the list, checks any
 * condition against a context built from the request, session state and response, and calls the
 * handler with the same args, options and isAfter flag. Handlers share the M11Context session,
 * projector, scope and event stream. The value returned is whatever the last handler that actually
 * ran produced.
 */
package com.vallenex.m11.client.sdk

import com.vallenex.m11.client.sdk.Utils.asArray
import com.vallenex.m11.client.sdk.Utils.getByKey
import com.vallenex.m11.client.sdk.Utils.getCollectionName
import com.vallenex.m11.client.sdk.Utils.isEmpty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keys are lowercase because handleActions lowercases each action name before lookup, so
 * "SessionSet" still resolves to "sessionset".
 */
internal val actionHandlers: Map<String, suspend M11Context.(Map<String, Any?>, Any?, Any?, Boolean) -> Any?> = mapOf(
    "reset" to M11Context::handleReset,
    "reload" to M11Context::handleReload,
    "reject" to M11Context::handleReject,
    "sessionset" to M11Context::handleSessionSet,
    "emit" to M11Context::handleEmit
)

private suspend fun M11Context.handleReject(action: Map<String, Any?>, args: Any? = null, options: Any? = null, isAfter: Boolean = false): Nothing {
    val error = action.get("error")
    val code = error.getByKey("code")
    // Always throws. The fallback status passed to ErrorCode.parse is ERR_BAD_RESPONSE after the
    // request and ERR_BAD_REQUEST before it.
    throw ResponseError(
        message = error.getByKey("message") as? String ?: "Request rejected",
        status = ErrorCode.parse(
            code.toString(),
            if (isAfter) ErrorCode.ERR_BAD_RESPONSE else ErrorCode.ERR_BAD_REQUEST
        ),
        error = mapOf(
            "code" to code
        ) + (error.getByKey("data")?.let {
            // The projected data is added after "code" with Map plus, so a projected "code" key
            // replaces it. A projection that is not a map adds nothing.
            project(args, it as? Map<String, Any?>, options as? Map<String, Any?>)
        } as? Map<String, Any?> ?: emptyMap())
    )
}

private suspend fun M11Context.handleReset(action: Map<String, Any?>, args: Any? = null, options: Any? = null, isAfter: Boolean = false): List<Any?>? {
    // Returns null when the action has no collections; otherwise it returns one result per
    // collection name.
    return action["collections"]?.let { asArray(it) }?.map {
        session.clear(it)
    }
}


private suspend fun M11Context.handleReload(action: Map<String, Any?>, args: Any? = null, options: Any? = null, isAfter: Boolean = false): List<Any?>? {
    return action["collections"]?.let { asArray(it) }?.map {
        // Each collection is re-requested in turn, awaiting one before starting the next. Every
        // entry must be a String or the cast throws.
        suspendRequest(it as String, args as? Map<String, Any?>, options as? Map<String, Any?>)
    }
}

private suspend fun M11Context.handleSessionSet(action: Map<String, Any?>, args: Any? = null, options: Any? = null, isAfter: Boolean = false) {
    val name = action["collection"] as String
    // Does nothing when the named collection has no session entry yet.
    session[name] ?: return
    val path = ((action["path"]?.let { asArray(it) }) ?: emptyList()) as List<String>
    val data = action["data"]
    // After the request, the template is projected against the response data; before it, against
    // the request args.
    val updated = project(
        if (isAfter) options.getByKey("data") else args,
        data as Map<String, Any?>?,
        options as Map<String, Any?>?
    )
    // The key is the collection name followed by the path, e.g. "cart" with path ["items", "0"]
    // writes to ["cart", "items", "0"].
    session.set(mutableListOf(name).apply { addAll(path) }, updated)
}

private suspend fun M11Context.handleEmit(action: Map<String, Any?>, args: Any? = null, options: Any? = null, isAfter: Boolean = false): Job {
    val event = action["event"]
    val data = action["data"]
    val obj: Any? = when {
        // Empty data skips projection and emits an empty map.
        data.isEmpty() -> emptyMap<String, Any?>()
        else -> projector.project(
            if (isAfter) options.getByKey("data") else args,
            data,
            options as? Map<String, Any?>
        )
    }
    // Emission runs on scope, so the action does not wait for subscribers; the Job becomes the
    // action result.
    return scope.launch { events.emit(event.toString(), obj) }
}

internal suspend fun M11Context.handleActions(actions: List<Map<String, Any?>>?, args: Any? = null, options: Any? = null, isAfter: Boolean): Any? {
    var result: Any? = null
    actions?.forEach {  action ->
        val name = action["name"] as String
        val conditions = action["condition"]
        // Unknown names are skipped before any logging or condition check.
        val handler = actionHandlers[name.lowercase()] ?: return@forEach
        debug {
            buildString {
                append("running action ").append(name)
                val collectionName = (options as? Map<String, Any?>).getCollectionName()
                append(if(collectionName.isEmpty()) "" else (if(isAfter) " after" else " before") + " collection " + collectionName).append('.')
                append(action["collections"]?.let { " Collections: $it." } ?: "")
                append(conditions?.let { " Condition - $it" } ?: "")
                append(' ')
            }
        }
        if (conditions != null) {
            val context = mapOf(
                "request" to args,
                // session state is read on the main thread
                "session" to withContext(Dispatchers.Main) { session.state },
                "response" to options.getByKey("data"),
                "sessionErrorResponse" to options.getByKey("sessionErrorResponse")
            )
            // A failed condition skips only this action; later actions still run.
            if (!ProjectorUtils.satisfies(projector, context, conditions, options as Map<String, Any?>?)) {
                return@forEach
            }
        }
        // Each handler overwrites result, and skipped actions keep the previous value.
        result = handler(action, args, options, isAfter)
    }
    return result
}

private val LOCAL_DEBUG = false
private fun debug(message: () -> String) {}
