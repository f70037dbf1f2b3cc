/*
 * Checks a Throttler whose action runs through the main looper with a 10 s period. The first poke
 * runs the action at once, and a second poke right after joins that run. Pokes within the period
 * lead to a single run at its end, and with no further pokes nothing more runs.
 */
package com.vallenex.android.utils.async;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ThrottlerTest {

    @Test
    public void pokesWithinAPeriodRunTheActionOnceAtThePeriodsEnd() {
        AtomicInteger runs = new AtomicInteger();
        Throttler throttler = new Throttler("test", runs::incrementAndGet, 10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        throttler.poke();
        throttler.poke();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the first poke runs at once, the second joins it", 1, runs.get());

        throttler.poke();
        throttler.poke();
        // Five seconds in, the two pokes are still inside the period begun by the last run;
        // another 5 s reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("pokes within the period wait", 1, runs.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("and run once when it ends", 2, runs.get());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, runs.get());
    }
}
