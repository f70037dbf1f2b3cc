/*
 * A Future that is finished from the start with the given exception: isDone is true, cancel and
 * isCancelled report false, and get wraps the cause in an ExecutionException.
 */
package com.vallenex.android.utils.async;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** A future that is done with an error. */
public class HopelessFuture<T> implements Future<T> {
    private final Exception cause;

    public HopelessFuture(Exception cause) {
        this.cause = cause;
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
        return true;
    }

    @Override
    public T get() throws ExecutionException {
        throw new ExecutionException(cause);
    }

    /**
     * The timeout is ignored, since the result is already settled and the call throws without
     * waiting.
     */
    @Override
    public T get(long timeout, TimeUnit unit) throws ExecutionException {
        throw new ExecutionException(cause);
    }
}
