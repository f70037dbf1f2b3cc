package com.vallenex.m11.client.sdk

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException

/** An error of a request; [data] holds what the response said (body, headers, status, ...). */
open class ResponseError(
    message: String?,
    status: ErrorCode,
    error: Map<String, Any?>? = null,
    cause: Throwable? = null,
    val isClientError: Boolean = false,
) : SDKError(message, status, cause) {
    val data: Map<String, Any?>? = error

    companion object {
        /** The error itself when it is a ResponseError already, else a ResponseError caused by it. */
        fun wrap(t: Throwable): ResponseError = t as? ResponseError ?: ResponseError(t.message, t.responseErrorCode, null, t)

        /** As [wrap]; a timeout becomes a [TimeoutError] that names the url and the timeout. */
        fun wrap(t: Throwable, url: String, timeout: Long): ResponseError = when (t) {
            is ResponseError -> t
            is HttpRequestTimeoutException -> TimeoutError(t.message ?: "Request timeout", mapOf("url" to url, "request_timeout" to timeout), t)
            else -> ResponseError(t.message, t.responseErrorCode, mapOf("url" to url), t)
        }
    }
}

/** The code of an SDK error, ERR_BAD_RESPONSE for any other. */
val Throwable.responseErrorCode: ErrorCode
    get() = (this as? SDKError)?.code ?: ErrorCode.ERR_BAD_RESPONSE

/** 4xx statuses are the client's fault, others the server's. */
fun getResponseErrorCode(e: ResponseException): ErrorCode =
    if (e.response.status.value in 400..499) ErrorCode.ERR_BAD_REQUEST else ErrorCode.ERR_BAD_RESPONSE
