/*
 * Lets callers wait for a promise, either by blocking a thread on a latch or by suspending a
 * coroutine on a cancellable continuation. Each call subscribes a one-time callback, which also
 * starts the promise's work if it has no result yet. Present.get and Promise.await block through
 * valueForPromise.
 */
package com.vallenex.android.utils.async

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Waits for a promise's result: blocking a thread, or suspending a coroutine. */
object SyncAdapter {

    /**
     * Passes a negative timeout, which makes waitFor wait with no limit.
     */
    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class)
    fun <T> valueForPromise(promise: Promise<T>): T = waitFor(promise, -1, TimeUnit.MILLISECONDS)

    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class, TimeoutException::class)
    fun <T> valueForPromise(promise: Promise<T>, timeout: Long, unit: TimeUnit): T = waitFor(promise, timeout, unit)

    private fun <T> waitFor(promise: Promise<T>, timeout: Long, unit: TimeUnit): T {
        val latch = CountDownLatch(1)
        val result = AtomicReference<Future<T>>()
        promise.subscribe(object : Promise.Callback<T>() {
            override fun onArrival(value: T) {
                // The result is stored before the count-down, so the thread that the latch
                // releases reads it already set.
                result.set(Present(value)); latch.countDown()
            }

            override fun onError(cause: Exception) {
                result.set(HopelessFuture(cause)); latch.countDown()
            }
        })
        // With a timeout of 0, the value comes back only if it was delivered during subscribe, as
        // happens for a finished promise; otherwise TimeoutException is thrown.
        if (timeout < 0) latch.await() else if (!latch.await(timeout, unit)) throw TimeoutException()
        // Returns the value, or lets the stored HopelessFuture's get() report the error.
        return result.get().get()
    }

    /** The promise's value; its error is thrown as it is. */
    suspend fun <T> suspendValueForPromise(promise: Promise<T>): T = suspendCancellableCoroutine { cont ->
        val callback = object : Promise.Callback<T>() {
            override fun onArrival(value: T) = cont.resume(value)
            override fun onError(cause: Exception) = cont.resumeWithException(cause)
        }
        // The handler is registered before subscribing, so a cancelled coroutine removes its
        // callback from the promise.
        cont.invokeOnCancellation { promise.unsubscribe(callback) }
        promise.subscribe(callback)
    }

    /** As above, throwing TimeoutException when no result comes in time. */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> suspendValueForPromise(promise: Promise<out T>, timeout: Long, unit: TimeUnit): T {
        // Box keeps a null value apart from the null that withTimeoutOrNull returns on timeout; a
        // promise of null gives Box(null), not a TimeoutException.
        val box = withTimeoutOrNull(unit.toMillis(timeout)) { Box(suspendValueForPromise(promise as Promise<T>)) }
        if (box == null) throw TimeoutException()
        return box.value
    }

    private class Box<T>(val value: T)
}
