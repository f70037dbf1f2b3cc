package com.vallenex.android.utils.async

import kotlinx.coroutines.runBlocking
import java.util.concurrent.Callable

/** A Callable whose work is a suspend function; call() blocks the calling thread until it completes. */
abstract class SuspendCallable<T> : Callable<T> {
    override fun call(): T = runBlocking { suspendCall() }

    abstract suspend fun suspendCall(): T

    companion object {
        /**
         * The work gives the promise of its result (Promise.forValue / forError), as Pipeline.makePromise takes it;
         * a promise of a nullable value stands for one of T (Promise.forValue of a nullable value).
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> create(function: suspend () -> Promise<out T?>): Callable<Promise<T>> = object : SuspendCallable<Promise<T>>() {
            override suspend fun suspendCall(): Promise<T> = function() as Promise<T>
        }
    }
}
