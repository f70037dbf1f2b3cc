/*
 * Checks PadinPadoutHelper's timeline arithmetic, which hides a recording's pad-in and pad-out
 * from the clock, the duration and content positions. Playables and resources are dynamic proxies
 * that return the mapped values.
 */
package com.vallenex.android.utils;

import static org.junit.Assert.assertEquals;

import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Map;

public class PadinPadoutHelperTest {

    /** A stand-in whose getters answer the given values (0 or null for the rest). */
    @SuppressWarnings("unchecked")
    private static <T> T with(Class<T> type, Map<String, Object> values) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object v = values.get(method.getName());
            if (v != null) {
                return v;
            }
            Class<?> r = method.getReturnType();
            return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == boolean.class ? (Object) false : null;
        });
    }

    @Test
    public void playerTimelineHidesThePadsFromTheClockAndTheDuration() {
        // A pad-in of 60,000, a pad-out of 120,000 and a total of 3,780,000 ms leave 3,780,000 −
        // 60,000 − 120,000 = 3,600,000 ms of program.
        PadinPadoutHelper helper = new PadinPadoutHelper(60_000, 120_000, 3_780_000);
        assertEquals(3_600_000, helper.getProgramDuration());
        // At 30,000 ms the start is 60,000 − 30,000 = 30,000 ms away. At 660,000 ms the program
        // has run for 660,000 − 60,000 = 600,000 ms.
        assertEquals("in the pad-in the clock counts down to the start", 30_000, helper.getCurrentTime(30_000));
        assertEquals("-", helper.getCurrentTimeSign(30_000));
        assertEquals(600_000, helper.getCurrentTime(660_000));
        assertEquals("", helper.getCurrentTimeSign(660_000));

        helper.setValues(200_000, 200_000, 300_000);
        // Pads of 200,000 + 200,000 exceed the 300,000 total, so all 300,000 ms count as program.
        assertEquals("pads that do not fit leave the whole length", 300_000, helper.getProgramDuration());
    }

    @Test
    public void contentPositionsSkipThePadIn() {
        // Pads here are in seconds, as getPadinMs turns 300 into 300,000.
        Playable recording = with(Playable.class, Map.of("getPadin", 300, "getPadout", 600, "getDuration", 3600));
        Playable unpadded = with(Playable.class, Map.of("getDuration", 3600));
        PlayableResource resource = with(PlayableResource.class, Map.of("getPadin", 300));

        // 1200 − 300 = 900, while 100 lies inside the pad-in and gives 0. Below, 4300 − 300 = 4000
        // is capped at the 3600 duration.
        assertEquals(900, PadinPadoutHelper.getPositionForProgress(recording, 1200));
        assertEquals("a position in the pad-in is no progress", 0, PadinPadoutHelper.getPositionForProgress(recording, 100));
        assertEquals(3600, PadinPadoutHelper.getPositionForProgress(recording, 4300, 3600, -1));
        assertEquals("no pads: the default", -1, PadinPadoutHelper.getPositionForProgress(unpadded, 4300, 3600, -1));
        assertEquals(300_000L, PadinPadoutHelper.getPadinMs(recording));

        assertEquals(300, PadinPadoutHelper.getDefaultStartTime(resource));
        // Adds the resource's pad-in, so 1200 + 300 = 1500. For 5000, the result 5000 + 300 is
        // capped at 300 + 3600 = 3900, the end of the content.
        assertEquals(1500, PadinPadoutHelper.getPlaybackStartPosition(recording, resource, 1200));
        assertEquals("never into the pad-out", 3900, PadinPadoutHelper.getPlaybackStartPosition(recording, resource, 5000));
    }
}
