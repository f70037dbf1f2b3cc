/*
 * Error for session failures, reported with ErrorCode.ERR_SESSION and optionally carrying a
 * session lock deferred.
 */
package com.vallenex.m11.client.sdk

import kotlinx.coroutines.Deferred

open class SessionError(message: String?, data: Values? = null, cause: Throwable? = null, internal val sessionLock: Deferred<Any?>? = null): ResponseError(message, ErrorCode.ERR_SESSION, data, cause)
