/*
 * Exercises promises made by a Pipeline. The work is lazy and runs once for all subscribers, and
 * its value or its own exception is kept until forgetResult drops it. then, alsoPromise and catch_
 * pass values and errors along a chain, and cancel takes a run's delivery away from its
 * subscribers. UICallbacks arrive on the main looper, and only while their activity or Holder
 * lives. Recorder is the subscriber every test shares: it keeps what arrives and on which thread,
 * and lets the test wait for it.
 */
package com.vallenex.android.utils.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PromiseTest {

    /** Records what a promise delivers and on which thread. */
    private static class Recorder<T> extends Promise.Callback<T> {
        /**
         * Holds every delivery, value or exception alike, in arrival order; await reads only the
         * first.
         */
        final List<Object> got = new ArrayList<>();
        /**
         * The first delivery counts this down, so await returns as soon as anything has arrived.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile because the delivering thread writes it while the test thread reads it.
         */
        volatile Thread thread;

        @Override
        protected void onArrival(T value) {
            got.add(value);
            thread = Thread.currentThread();
            done.countDown();
        }

        @Override
        protected void onError(Exception cause) {
            got.add(cause);
            thread = Thread.currentThread();
            done.countDown();
        }

        /** Waits for the result, the main looper running (a chain made on it goes on there). */
        Object await() throws InterruptedException {
            // Waits at most 500 times 10 ms, about 5 s. Between the waits the main looper is
            // idled, since nothing else in the test runs the work posted to it.
            for (int i = 0; i < 500 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Fails with "no result" after about 5 s without a delivery, rather than letting
            // get(0) fail on an empty list.
            assertTrue("no result", done.getCount() == 0);
            return got.get(0);
        }
    }

    /**
     * JUnit builds a new test instance for each test method, so each test gets a pipeline of its
     * own.
     */
    private final Pipeline pipeline = new Pipeline("test", 2);

    @Test
    public void workRunsOnceWhenSubscribedAndItsResultIsKeptForLaterSubscribers() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // The counter numbers each run of the work, so the v1 or v2 delivered tells how many runs
        // there were.
        Promise<String> p = pipeline.makePromise(() -> Promise.forValue("v" + runs.incrementAndGet()));
        assertEquals("lazy: nothing runs before a subscriber", 0, runs.get());

        Recorder<String> first = new Recorder<>();
        Recorder<String> second = new Recorder<>();
        // Both subscribers come before any result, and both must be served by the one run.
        p.subscribe(first);
        p.subscribe(second);
        assertEquals("v1", first.await());
        assertEquals("v1", second.await());

        Recorder<String> late = new Recorder<>();
        // The result is kept, so this subscribe delivers it at once, and late.got is read without
        // await.
        p.subscribe(late);
        assertEquals("late subscriber gets the kept result at once", "v1", late.got.get(0));
        assertEquals(1, runs.get());
        assertTrue(p.isFinished());

        // FULL forgets even a success, so the next subscriber starts the work again and the
        // counter reaches 2.
        p.forgetResult(Promise.Amnesia.FULL);
        Recorder<String> again = new Recorder<>();
        p.subscribe(again);
        assertEquals("forgotten result is computed again", "v2", again.await());
    }

    @Test
    public void failureReachesOnErrorAndOnlyFailuresAreForgottenOnRequest() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        IllegalStateException boom = new IllegalStateException("boom");
        // The supplier throws instead of returning a failed promise, and runs counts each attempt.
        Promise<String> failing = pipeline.makePromise(() -> {
            runs.incrementAndGet();
            throw boom;
        });
        Recorder<String> r = new Recorder<>();
        failing.subscribe(r);
        assertSame("the work's own exception arrives, not a wrapper", boom, r.await());

        // FAILURES_ONLY drops the kept exception, so retry starts a second run. The same call
        // leaves the kept success of ok finished.
        failing.forgetResult(Promise.Amnesia.FAILURES_ONLY);
        Recorder<String> retry = new Recorder<>();
        failing.subscribe(retry);
        retry.await();
        assertEquals("a forgotten failure is retried", 2, runs.get());

        Promise<String> ok = Promise.forValue("kept");
        ok.forgetResult(Promise.Amnesia.FAILURES_ONLY);
        assertTrue("a success survives FAILURES_ONLY", ok.isFinished());
    }

    @Test
    public void chainingPassesValuesOnAndRecoversFromErrors() throws Exception {
        // Traced: the first promise yields 2, alsoPromise turns it into a new pipeline promise of
        // 20, and then adds 1, giving 21.
        Promise<Integer> chain = pipeline.makePromise(() -> Promise.forValue(2))
                .alsoPromise(n -> pipeline.makePromise(() -> Promise.forValue(n * 10)))
                .then(n -> n + 1);
        Recorder<Integer> r = new Recorder<>();
        chain.subscribe(r);
        assertEquals(21, r.await());

        Recorder<Integer> skipped = new Recorder<>();
        // These promises involve no pipeline, and got is read right after subscribe or resolve, so
        // their deliveries are expected on the test thread before those calls return.
        Promise.<Integer>forError(new IllegalArgumentException("x"))
                .then(n -> n + 1)
                .subscribe(skipped);
        assertTrue("an error skips the transform", skipped.got.get(0) instanceof IllegalArgumentException);

        Recorder<String> caught = new Recorder<>();
        Promise.<String>forError(new IllegalArgumentException("x"))
                .catch_(e -> Promise.forValue("recovered " + e.getMessage()))
                .subscribe(caught);
        assertEquals("recovered x", caught.got.get(0));

        Recorder<String> fallback = new Recorder<>();
        // With a second argument, then hands on that promise's value when the source fails,
        // instead of the error.
        Promise.<String>forError(new IllegalArgumentException("x"))
                .then(s -> s, Promise.forValue("fallback"))
                .subscribe(fallback);
        assertEquals("fallback", fallback.got.get(0));

        // forLater stays pending with its subscriber waiting until resolve hands it a result.
        Promise<String> later = Promise.forLater();
        Recorder<String> waiting = new Recorder<>();
        later.subscribe(waiting);
        assertTrue(waiting.got.isEmpty());
        later.resolve(Promise.forValue("now"));
        assertEquals("now", waiting.got.get(0));
    }

    @Test
    public void cancelledWorkDeliversNothingAndALaterSubscriberRunsItAgain() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        // The first run signals started and then blocks for up to 5 s on release, which leaves the
        // test time to cancel it mid-run. Later runs return at once with run2, run3 and so on.
        Promise<String> p = pipeline.makePromise(() -> {
            int run = runs.incrementAndGet();
            if (run == 1) {
                started.countDown();
                release.await(5, TimeUnit.SECONDS);
            }
            return Promise.forValue("run" + run);
        });
        Recorder<String> cancelled = new Recorder<>();
        p.subscribe(cancelled);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(p.isRunning());
        // The cancel comes while the first run still blocks. release then lets that run end, but
        // isRunning must already be false and its run1 must never reach cancelled.
        p.cancel();
        release.countDown();
        assertFalse(p.isRunning());

        Recorder<String> fresh = new Recorder<>();
        // A subscriber after the cancel starts a second run rather than joining the cancelled one.
        p.subscribe(fresh);
        assertEquals("run2", fresh.await());
        // Gives a stray run1 100 ms to turn up before the check that none did.
        Thread.sleep(100);
        assertTrue("the cancelled subscriber gets nothing", cancelled.got.isEmpty());
        // The future carries the value of the second run, the one that was not cancelled.
        assertEquals("run2", p.getFuture().get());
    }

    @Test
    public void uiCallbacksRunOnTheMainThreadAndOnlyWhileTheirOwnerLives() throws Exception {
        // setup takes the activity through create, start and resume, so it is alive when its
        // callbacks are registered.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();

        AtomicReference<Thread> uiThread = new AtomicReference<>();
        Promise<String> p = pipeline.makePromise(() -> Promise.forValue("x"));
        Recorder<String> plain = new Recorder<>();
        p.subscribe(plain);
        // This callback is tied to the activity and is expected on the main looper's thread,
        // unlike plain, which runs on the worker.
        p.subscribe(new Promise.UICallback<String>(activity) {
            @Override
            protected void onArrival(String value) {
                uiThread.set(Thread.currentThread());
            }
        });
        plain.await();
        assertTrue("a plain callback runs on the worker", plain.thread != Looper.getMainLooper().getThread());
        // The worker posts the UI callback after it handed plain its result, so the post may come a moment later.
        for (int i = 0; i < 100 && uiThread.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(Looper.getMainLooper().getThread(), uiThread.get());

        AtomicInteger afterDestroy = new AtomicInteger();
        Promise<String> q = Promise.forLater();
        q.subscribe(new Promise.UICallback<String>(activity) {
            @Override
            protected void onArrival(String value) {
                afterDestroy.incrementAndGet();
            }
        });
        // The activity is destroyed before q is resolved, so the result arrives only after its
        // owner is gone.
        controller.pause().stop().destroy();
        q.resolve(Promise.forValue("late"));
        // Idling lets any post to the main looper run before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a destroyed activity gets no result", 0, afterDestroy.get());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // A Holder over the other activity. hold registers the promise with it, and drop must cut
        // off held's UI callback even though that activity is still alive.
        Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(other));
        AtomicInteger afterDrop = new AtomicInteger();
        Promise<String> held = hopes.hold(Promise.forLater());
        held.subscribe(new Promise.UICallback<String>(other) {
            @Override
            protected void onArrival(String value) {
                afterDrop.incrementAndGet();
            }
        });
        hopes.drop();
        held.resolve(Promise.forValue("late"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dropped hopes release the owner's callbacks", 0, afterDrop.get());
        // A forLater promise has no work behind it, and getFuture answers null for it.
        assertNull(Promise.forLater().getFuture());
    }
}
