/*
 * Wraps a result as a Future: either a value fixed when it is built, or a promise whose get()
 * blocks through SyncAdapter until that promise finishes. Promise.forValue and each run's Sink
 * hand values on in this form, and PromiseGroup reads the promise back out of it. Cancelling is
 * never supported.
 */
package com.vallenex.android.utils.async;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A future that is already done with a value, or one that waits for a promise's result. */
public class Present<T> implements Future<T> {
    private final T value;
    /**
     * Set only in the promise form; PromiseGroup reads it so it can resolve with the promise
     * itself instead of blocking on it.
     */
    final Promise<T> promise;

    public Present(T value) {
        this.value = value;
        this.promise = null;
    }

    public Present(Promise<T> promise) {
        this.value = null;
        this.promise = promise;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        // The value form counts as done from the moment it is built.
        return promise == null || promise.isFinished();
    }

    @Override
    public T get() throws ExecutionException, InterruptedException {
        return promise == null ? value : SyncAdapter.valueForPromise(promise);
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        return promise == null ? value : SyncAdapter.valueForPromise(promise, timeout, unit);
    }
}
