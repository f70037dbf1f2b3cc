package com.vallenex.android.utils.async

import kotlinx.coroutines.runBlocking
import java.util.concurrent.Callable

/** A Callable whose work is a suspend function; call() blocks the calling thread until it completes. */
abstract class SuspendCallable<T> : Callable<T> {
    override fun call(): T = runBlocking { suspendCall() }

    abstract suspend fun suspendCall(): T

    companion object {
        @JvmStatic
        fun <T> create(function: suspend () -> T): Callable<T> = object : SuspendCallable<T>() {
            override suspend fun suspendCall(): T = function()
        }
    }
}
