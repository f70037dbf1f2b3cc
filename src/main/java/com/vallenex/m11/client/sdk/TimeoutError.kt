/*
 * Timeout error with ErrorCode.ERR_TIMEOUT; requestTimeout defaults to data's request_timeout when
 * it is a Long, else -1.
 */
package com.vallenex.m11.client.sdk

open class TimeoutError(message: String, data: Map<String, Any?>?, cause: Throwable? = null, val requestTimeout: Long = (data?.get("request_timeout") as? Long) ?: -1): ResponseError(message, ErrorCode.ERR_TIMEOUT, data, cause)
