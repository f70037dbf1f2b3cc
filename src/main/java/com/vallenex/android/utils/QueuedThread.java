package com.vallenex.android.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

/** A worker thread that runs its job once for each item added, in the order they were added. */
public class QueuedThread<T> extends Thread {
    /** The job run for each item. */
    public interface Runnable<T> {
        void run(T item);
    }

    private final Runnable<T> job;
    private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public QueuedThread(Runnable<T> job) {
        super("QueuedThread");
        this.job = job;
        setDaemon(true);
    }

    public void add(T item) {
        queue.add(item);
        unlock();
    }

    /** Wakes the thread so that it works off what is queued. */
    public synchronized void unlock() {
        notifyAll();
    }

    /** Ends the thread once the item it runs now is done; items still queued are dropped. */
    public void stopRunning() {
        running = false;
        unlock();
    }

    @Override
    public void run() {
        while (running) {
            T item = queue.poll();
            if (item != null) {
                job.run(item);
                continue;
            }
            synchronized (this) {
                if (running && queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }
}
