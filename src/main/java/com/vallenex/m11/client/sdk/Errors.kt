package com.vallenex.m11.client.sdk

import kotlin.coroutines.cancellation.CancellationException

class IllegalStateError(message: String) : Error(message)

class IllegalArgumentError(message: String) : Error(message)

object Errors {
    fun isCancel(t: Throwable?): Boolean = t is CancellationException

    fun isSession(t: Throwable?): Boolean = t is SessionError

    fun isClientError(t: Throwable?): Boolean = (t as? ResponseError)?.isClientError == true

    /** What the response of a failed request said, null for errors without a response. */
    fun response(t: Throwable?): Map<String, Any?>? = (t as? ResponseError)?.data
}
