package com.vallenex.m11.client.sdk

enum class ErrorCode {
    ERR_BAD_REQUEST, ERR_BAD_RESPONSE, ERR_SESSION, ERR_TIMEOUT;

    companion object {
        /** The code named by [value], or [default] when it names none. */
        fun parse(value: String?, default: ErrorCode): ErrorCode = entries.firstOrNull { it.name == value } ?: default
    }
}
