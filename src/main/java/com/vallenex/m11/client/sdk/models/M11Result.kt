package com.vallenex.m11.client.sdk.models

/** The outcome of an SDK call: [value] holds the result, or a failure. */
class M11Result<out T>(val value: Any?) {
    val isFailure: Boolean get() = value is Failure

    fun exceptionOrNull(): Throwable? = (value as? Failure)?.exception

    class Failure(val exception: Throwable)

    companion object {
        fun <T> success(value: T) = M11Result<T>(value)

        fun <T> failure(error: Throwable) = M11Result<T>(createFailure2(error))

        fun createFailure2(error: Throwable): Any = Failure(error)
    }
}
