package com.vallenex.android.utils.async;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.SupervisorKt;

/**
 * A pool of worker threads that runs tasks by priority: a more urgent task goes first, and tasks
 * of one priority run in the order they were submitted.
 */
public class Pipeline {
    /** Urgency of a task, most urgent first. */
    public enum Priority { CRITICAL, MEDIUM }

    private static final AtomicLong SEQUENCE = new AtomicLong();

    /** A task of a pipeline: its callable's result is the task's future. */
    public static class Task<T> extends FutureTask<T> implements Comparable<Task<?>> {
        private final Priority priority;
        private final long sequence = SEQUENCE.getAndIncrement();

        public Task(Callable<T> callable, Priority priority) {
            super(callable);
            this.priority = priority == null ? Priority.MEDIUM : priority;
        }

        @Override
        public int compareTo(Task<?> other) {
            int byPriority = priority.compareTo(other.priority);
            return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
        }
    }

    private final ThreadPoolExecutor executor;

    /** Coroutines launched here run on this pipeline's threads; one failing leaves the others running. */
    public final CoroutineScope scope;

    public Pipeline(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
        // The queue orders Tasks, so each coroutine step is queued as one.
        scope = CoroutineScopeKt.CoroutineScope(ExecutorsKt.from((Runnable step) -> submit(new Task<>(Executors.callable(step), Priority.MEDIUM)))
                .plus(SupervisorKt.SupervisorJob(null)));
    }

    public <T> Task<T> submit(Task<T> task) {
        executor.execute(task);
        return task;
    }

    /** A promise whose work runs here as a task when the promise is started. */
    public <T> Promise<T> makePromise(Callable<? extends Promise<T>> work) {
        return new Promise<>(this, work);
    }
}
