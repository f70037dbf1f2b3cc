/*
 * Abstract SDK error whose message reads "code - message".
 */
package com.vallenex.m11.client.sdk

/**
 * A null message appears as the literal text "null".
 */
abstract class SDKError(
    message: String?,
    val code: ErrorCode,
    cause: Throwable?,
) : Error("$code - $message", cause)
