package com.vallenex.android.utils.async;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A value that arrives later. A promise is lazy: its work starts when it is first subscribed, poked
 * or resolved, and its result (a value or an error) is kept and handed to every later subscriber
 * until it is forgotten. Callbacks run on the thread that completes the promise, except
 * {@link UICallback}s, which run on the main thread and only while their owner lives, and the steps of a chain
 * (alsoPromise, then, catch_) put together on the main thread, which run there.
 */
public class Promise<T> {
    private static final String TAG = "Promise";

    /** The main thread's handler. */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    @SuppressWarnings("rawtypes")
    public static final Functions.F1 IDENTITY_TRANSFORMER = arg -> arg;

    public static final Promise<Void> VOID = forValue(null);

    /** What forgetResult forgets. */
    public enum Amnesia { FULL, FAILURES_ONLY }

    /** Starts the work behind a promise. */
    interface Source<T> {
        void start(Promise<T>.Sink target, Pipeline.Priority priority);
    }

    private final Source<T> source;
    private final List<Callback<? super T>> once = new ArrayList<>();
    private final List<Callback<? super T>> recurring = new ArrayList<>();
    private Future<T> result;
    private boolean running;
    private volatile boolean autoForget;
    private int generation;
    private Future<?> job;
    private String tag;

    Promise(Source<T> source) {
        this.source = source;
    }

    /** A promise that a subclass finishes with {@link #sendResult}. */
    protected Promise() {
        this((Source<T>) null);
    }

    /** A promise whose work runs on the pipeline, through {@link Pipeline#makePromise}. */
    Promise(Pipeline pipeline, java.util.concurrent.Callable<? extends Promise<T>> work) {
        this((target, priority) -> target.setJob(pipeline.submit(new Pipeline.Task<>(() -> {
            try {
                target.resolve(work.call());
            } catch (Exception e) {
                target.fail(e);
            }
            return null;
        }, priority))));
    }

    public static <T> Promise<T> forValue(T value) {
        return forFuture(new Present<>(value));
    }

    public static <T> Promise<T> forError(Exception cause) {
        return forFuture(new HopelessFuture<>(cause));
    }

    static <T> Promise<T> forFuture(Future<T> result) {
        Promise<T> p = new Promise<>((Source<T>) null);
        p.result = result;
        return p;
    }

    /** A promise that finishes when someone calls {@link #resolve}. */
    public static <T> Promise<T> forLater() {
        return new Promise<>((Source<T>) null);
    }

    /** A new promise that finishes with the given one (its own result, forgotten apart). */
    public static <T> Promise<T> forPromise(Promise<T> promise) {
        return new Promise<>((target, priority) -> target.resolve(promise));
    }

    /** The promise as one of Object, so that promises of different types go in one group. */
    @SuppressWarnings("unchecked")
    public static Promise<Object> upcast(Promise<?> promise) {
        return (Promise<Object>) promise;
    }

    /** The cause that an ExecutionException wraps, else the throwable itself. */
    public static Throwable unwrap(Throwable t) {
        while (t instanceof ExecutionException && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized boolean isFinished() {
        return result != null;
    }

    /** Finished with a value (not a failure). */
    public synchronized boolean isFullfilled() {
        return result != null && !(result instanceof HopelessFuture);
    }

    /** The result, or null while there is none. */
    public synchronized Future<T> getFuture() {
        return result;
    }

    /** Starts the work without subscribing. */
    public void poke() {
        start(Pipeline.Priority.MEDIUM);
    }

    public Promise<T> subscribe(Callback<? super T> callback) {
        return subscribe(Pipeline.Priority.MEDIUM, callback);
    }

    public Promise<T> subscribe(Pipeline.Priority priority, Callback<? super T> callback) {
        Future<T> done;
        synchronized (this) {
            done = result;
            if (done == null) {
                once.add(callback);
            }
        }
        if (done != null) {
            deliver(callback, done);
        } else {
            start(priority);
        }
        return this;
    }

    /** Subscribes a listener that is handed the result as its Future, on the thread that finishes the promise. */
    public Promise<T> subscribe(Listener<T> listener) {
        return subscribe(new Callback<T>() {
            @Override
            @SuppressWarnings("unchecked")
            void deliver(Future<? extends T> future) {
                listener.onFinish((Future<T>) future);
            }

            @Override
            protected void onArrival(T value) {
            }

            @Override
            protected void onError(Exception cause) {
            }
        });
    }

    /** Receives a promise's result as its Future: the value, or the failure that get() throws. */
    public interface Listener<T> {
        void onFinish(Future<T> future);
    }

    /** Subscribes for this result and every later one (after a refresh). */
    public Promise<T> subscribeRecurring(Callback<? super T> callback) {
        Future<T> done;
        synchronized (this) {
            recurring.add(callback);
            done = result;
        }
        if (done != null) {
            deliver(callback, done);
        } else {
            start(Pipeline.Priority.MEDIUM);
        }
        return this;
    }

    /** Removes the callback; given an owner (an Activity, a Fragment, ...), removes its UI callbacks. */
    public synchronized void unsubscribe(Object subscriber) {
        once.remove(subscriber);
        recurring.remove(subscriber);
        dropCallbacksOf(Fragile.from(subscriber));
    }

    public synchronized void clearSubscibers() {
        once.clear();
        recurring.clear();
    }

    /** Stops the running work; its result is dropped and the one-time subscribers are released. */
    public void cancel() {
        Future<?> running;
        synchronized (this) {
            if (result != null || !this.running) {
                return;
            }
            this.running = false;
            generation++;
            once.clear();
            running = job;
            job = null;
        }
        if (running != null) {
            running.cancel(true);
        }
    }

    /** On, the result is forgotten once its subscribers have it, so that the next poke runs the work again. */
    public void setAutoForget(boolean autoForget) {
        this.autoForget = autoForget;
    }

    public void forgetResult(Amnesia mode) {
        synchronized (this) {
            if (result != null && (mode == Amnesia.FULL || result instanceof HopelessFuture)) {
                result = null;
            }
        }
    }

    /** Forgets the result and runs the work again. */
    public Promise<T> refresh(Pipeline.Priority urgency) {
        forgetResult(Amnesia.FULL);
        start(urgency);
        return this;
    }

    /** Refreshes a result that has expired; a plain promise's result does not expire. */
    public boolean checkRefresh() {
        return false;
    }

    /** Waits, blocking the calling thread, for the value; the failure is thrown as the ExecutionException's cause. */
    public T await() throws Exception {
        try {
            return SyncAdapter.valueForPromise(this);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Finishes a promise with the result of another one (which is started if needed). */
    public void resolve(Promise<T> other) {
        int gen;
        synchronized (this) {
            running = true;
            gen = generation;
        }
        new Sink(gen).resolve(other);
    }

    /** When this promise succeeds, the function's promise gives the value. */
    public <R> Promise<R> alsoPromise(Functions.F1<Promise<R>, T> next) {
        return alsoPromiseOr(next, null);
    }

    /** As above; when this promise fails, the fallback promise (if any) gives the value instead of the error. */
    public <R> Promise<R> alsoPromise(Functions.F1<Promise<R>, T> next, Promise<R> fallback) {
        return alsoPromiseOr(next, fallback == null ? null : error -> fallback);
    }

    /** As above; on failure the second function (if any) gives the promise instead of the error. */
    public <R> Promise<R> alsoPromiseOr(Functions.F1<Promise<R>, T> next, Functions.F1<Promise<R>, Exception> onFailure) {
        Promise<T> upstream = this;
        // A chain put together on the main thread goes on there (its steps touch the screens), wherever the
        // promise before the step finished.
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        return new Promise<>((target, priority) -> upstream.subscribe(priority, new Callback<T>() {
            @Override
            protected void onArrival(T value) {
                onThread(onMain, () -> {
                    try {
                        target.resolve(next.apply(value));
                    } catch (Exception e) {
                        target.fail(e);
                    }
                });
            }

            @Override
            protected void onError(Exception cause) {
                onThread(onMain, () -> {
                    if (onFailure == null) {
                        target.fail(cause);
                        return;
                    }
                    try {
                        target.resolve(onFailure.apply(cause));
                    } catch (Exception e) {
                        target.fail(e);
                    }
                });
            }
        }));
    }

    /** Runs the step now, or, for a chain of the main thread reached on another, posts it to the main thread. */
    private static void onThread(boolean main, Runnable step) {
        if (main && Looper.myLooper() != Looper.getMainLooper()) {
            HANDLER.post(step);
        } else {
            step.run();
        }
    }

    public <R> Promise<R> then(Functions.F1<R, T> transform) {
        return alsoPromise(value -> forValue(transform.apply(value)));
    }

    /** Transforms the value; when this promise fails, the fallback promise is used instead. */
    public <R> Promise<R> then(Functions.F1<R, T> transform, Promise<R> fallback) {
        return alsoPromiseOr(value -> forValue(transform.apply(value)), error -> fallback);
    }

    /** Transforms the value; on failure the handler gives the promise instead of the error. */
    public <R> Promise<R> then(Functions.F1<R, T> transform, Functions.F1<Promise<R>, Exception> onFailure) {
        return alsoPromiseOr(value -> forValue(transform.apply(value)), onFailure);
    }

    /** Transforms the value as a task of the pipeline. */
    public <R> Promise<R> then(Pipeline pipeline, Functions.F1<R, T> transform) {
        return alsoPromise(value -> pipeline.makePromise(() -> forValue(transform.apply(value))));
    }

    /** Passes the value on; on failure the handler gives the promise instead of the error. */
    public Promise<T> catch_(Functions.F1<Promise<T>, Exception> handler) {
        return alsoPromiseOr(Promise::forValue, handler);
    }

    /** Continues with the value's promise, or the error's. */
    public <R> Promise<R> also2(Functions.F1<Promise<R>, T> onValue, Functions.F1<Promise<R>, Exception> onFailure) {
        return alsoPromiseOr(onValue, onFailure);
    }

    /** Called once a result is set, before the subscribers get it. */
    protected void onFinish() {
    }

    /** Finishes this promise with the given result. */
    protected void sendResult(Future<T> future) {
        int gen;
        synchronized (this) {
            gen = generation;
        }
        sendResult(future, gen);
    }

    private void start(Pipeline.Priority priority) {
        int gen;
        synchronized (this) {
            if (result != null || running || source == null) {
                return;
            }
            running = true;
            gen = generation;
        }
        source.start(new Sink(gen), priority);
    }

    /** Where one run of the work delivers; a run that was cancelled delivers nowhere. */
    final class Sink {
        private final int gen;

        Sink(int gen) {
            this.gen = gen;
        }

        void setJob(Future<?> future) {
            synchronized (Promise.this) {
                if (gen == generation && result == null) {
                    job = future;
                }
            }
        }

        void fail(Exception cause) {
            sendResult(new HopelessFuture<>(cause), gen);
        }

        void resolve(Promise<T> other) {
            if (other == null) {
                sendResult(new Present<>(null), gen);
                return;
            }
            other.subscribe(new Callback<T>() {
                @Override
                protected void onArrival(T value) {
                    sendResult(new Present<>(value), gen);
                }

                @Override
                protected void onError(Exception cause) {
                    fail(cause);
                }
            });
        }
    }

    private void sendResult(Future<T> future, int gen) {
        List<Callback<? super T>> targets;
        synchronized (this) {
            if (gen != generation || result != null) {
                return;
            }
            result = future;
            running = false;
            job = null;
            targets = new ArrayList<>(recurring);
            targets.addAll(once);
            once.clear();
        }
        onFinish();
        for (Callback<? super T> callback : targets) {
            deliver(callback, future);
        }
        if (autoForget) {
            forgetResult(Amnesia.FULL);
        }
    }

    /** Releases the UI callbacks of the fragile's owner. */
    synchronized void dropCallbacksOf(Fragile fragile) {
        removeCallbacksOf(once, fragile);
        removeCallbacksOf(recurring, fragile);
    }

    private static void removeCallbacksOf(List<? extends Callback<?>> list, Fragile fragile) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Callback<?> cb = list.get(i);
            if (cb instanceof UICallback && ((UICallback<?>) cb).fragile.equals(fragile)) {
                list.remove(i);
            }
        }
    }

    private static <V> void deliver(Callback<V> callback, Future<? extends V> future) {
        if (callback instanceof UICallback) {
            ((UICallback<V>) callback).post(future);
        } else {
            callback.deliver(future);
        }
    }

    /** Receives a promise's result. */
    public abstract static class Callback<T> {
        protected abstract void onArrival(T value);

        protected abstract void onError(Exception cause);

        /** Hands the callback a result as the promise would (a UI callback on the main thread, while its owner lives). */
        public void onFinish(Future<? extends T> future) {
            Promise.deliver(this, future);
        }

        void deliver(Future<? extends T> future) {
            T value;
            try {
                value = future.get();
            } catch (ExecutionException e) {
                Throwable cause = unwrap(e);
                onError(cause instanceof Exception ? (Exception) cause : e);
                return;
            } catch (InterruptedException | CancellationException e) {
                onError(e);
                return;
            }
            onArrival(value);
        }
    }

    /** A callback whose errors are only logged unless it overrides onError. */
    public abstract static class AbstractCallback<T> extends Callback<T> {
        @Override
        protected void onError(Exception cause) {
            ItvLog.w(TAG, "unhandled promise error", cause);
        }
    }

    /** A callback that runs on the main thread, and only while its owner lives. */
    public abstract static class UICallback<T> extends AbstractCallback<T> {
        final Fragile fragile;

        public UICallback(Fragile fragile) {
            this.fragile = fragile;
        }

        /** The owner: an Activity, a Fragment, a View or any other object (a Service, say). */
        public UICallback(Object owner) {
            this(Fragile.from(owner));
        }

        /** The owner's context: the Activity, a Fragment's or a View's; null when the owner has none or is gone. */
        public Context getContext() {
            Object owner = fragile instanceof OwnerRef ? ((OwnerRef) fragile).ref.get() : fragile;
            if (owner instanceof Context) {
                return (Context) owner;
            }
            if (owner instanceof Fragment) {
                return ((Fragment) owner).getContext();
            }
            return owner instanceof View ? ((View) owner).getContext() : null;
        }

        void post(Future<? extends T> future) {
            Runnable run = () -> {
                if (!fragile.isBroken()) {
                    deliver(future);
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                run.run();
            } else {
                HANDLER.post(run);
            }
        }
    }

    /** Something that may die: results for a broken fragile are dropped. */
    public interface Fragile {
        boolean isBroken();

        static Fragile from(Object owner) {
            return owner instanceof Fragile ? (Fragile) owner : new OwnerRef(owner);
        }
    }

    private static final class OwnerRef implements Fragile {
        private final WeakReference<Object> ref;

        OwnerRef(Object owner) {
            ref = new WeakReference<>(owner);
        }

        @Override
        public boolean isBroken() {
            Object owner = ref.get();
            if (owner instanceof Activity) {
                return ((Activity) owner).isFinishing() || ((Activity) owner).isDestroyed();
            }
            if (owner instanceof Fragment) {
                return !((Fragment) owner).isAdded();
            }
            if (owner instanceof android.app.Fragment) {
                return !((android.app.Fragment) owner).isAdded();
            }
            if (owner instanceof View) {
                return !((View) owner).isAttachedToWindow();
            }
            return owner == null;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OwnerRef && ((OwnerRef) o).ref.get() == ref.get();
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(ref.get());
        }
    }

    /** An owner that keeps the promises it waits for in a {@link Holder}. */
    public interface Hopeful {
        <T, P extends Promise<T>> P hope(P promise);
    }

    /** The promises an owner waits for; drop() releases the owner's UI callbacks from all of them. */
    public static class Holder {
        private final Fragile fragile;
        private final Set<Promise<?>> held = Collections.newSetFromMap(new WeakHashMap<>());

        public Holder(Fragile fragile) {
            this.fragile = fragile;
        }

        public Fragile getFragile() {
            return fragile;
        }

        public synchronized <P extends Promise<?>> P hold(P promise) {
            if (promise != null) {
                held.add(promise);
            }
            return promise;
        }

        public synchronized void remove(Promise<?> promise) {
            held.remove(promise);
        }

        public void drop() {
            List<Promise<?>> promises;
            synchronized (this) {
                promises = new ArrayList<>(held);
                held.clear();
            }
            for (Promise<?> p : promises) {
                p.dropCallbacksOf(fragile);
            }
        }
    }
}
