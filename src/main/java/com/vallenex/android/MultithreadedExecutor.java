package com.vallenex.android;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the managers that run their own work on a few threads of their own: queued work runs most urgent
 * first (the higher first priority, then the higher second), each manager's pool created on first use.
 */
public abstract class MultithreadedExecutor {
    private static final int THREADS = 3;

    private ThreadPoolExecutor executor;

    private static final class Job implements Runnable, Comparable<Job> {
        final Runnable work;
        final long priority1;
        final long priority2;

        Job(Runnable work, long priority1, long priority2) {
            this.work = work;
            this.priority1 = priority1;
            this.priority2 = priority2;
        }

        @Override
        public void run() {
            work.run();
        }

        @Override
        public int compareTo(Job other) {
            int first = Long.compare(other.priority1, priority1);
            return first != 0 ? first : Long.compare(other.priority2, priority2);
        }
    }

    protected void execute(Runnable work, long priority1, long priority2) {
        ThreadPoolExecutor pool;
        synchronized (this) {
            if (executor == null) {
                AtomicInteger count = new AtomicInteger();
                String name = getClass().getSimpleName();
                executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>(),
                        r -> {
                            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                            t.setDaemon(true);
                            return t;
                        });
                executor.allowCoreThreadTimeOut(true);
            }
            pool = executor;
        }
        pool.execute(new Job(work, priority1, priority2));
    }

    /** Drops the queued work; the pool is made again on the next execute. */
    protected synchronized void shutdownExecutor() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public abstract void cleanup();
}
