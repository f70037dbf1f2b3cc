/*
 * Checks the texts PlaybackUtils builds for cards: titles from an episode's fields, and timing
 * from a program's start and end times. The episode and programs are dynamic proxies that return
 * mapped values, and a session is built before each test.
 */
package com.vallenex.android.utils;

import static org.junit.Assert.assertEquals;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.devices.CasIdProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaybackUtilsTitleTest {

    /** A stand-in of the interfaces whose getters answer the given values (0 or null for the rest). */
    private static Object with(Map<String, Object> values, Class<?>... types) {
        // A single proxy implements every given interface, so the episode is both CommonInfo and
        // Episodic. The map is keyed by method name only.
        return Proxy.newProxyInstance(PlaybackUtilsTitleTest.class.getClassLoader(), types, (proxy, method, args) -> {
            Object v = values.get(method.getName());
            if (v != null) {
                return v;
            }
            Class<?> r = method.getReturnType();
            // Primitive returns get 0, 0L, false or 0.0, because a null answer for a primitive
            // return makes the proxy throw NullPointerException.
            return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == boolean.class ? (Object) false
                    : r == double.class ? (Object) 0.0 : null;
        });
    }

    @Before
    public void session() {
        new ItvSession(RuntimeEnvironment.getApplication(), DeviceFollowData.DeviceType.ANDROID_TV,
                EnumSet.noneOf(ServicePackage.Feature.class), false, new CasIdProvider(), null);
    }

    /** An episode's card: a portrait card names the episode in its title, a landscape one in its subtitle. */
    @Test
    public void episodeCardTexts() {
        CommonInfo episode = (CommonInfo) with(Map.of("getTitle", "Show", "getSeasonNumber", 1, "getEpisodeNumber", 2,
                "getEpisodeTitle", "Pilot"), CommonInfo.class, Episodic.class);
        assertEquals("Show", PlaybackUtils.getMainTitle(episode));
        // Season 1 and episode 2 become "S1 E2", joined to the title by a middle dot.
        assertEquals("Show \u00b7 S1 E2", PlaybackUtils.getTitle(episode));
        // Without the flag the subtitle is the episode title alone; with it, the season and
        // episode come first.
        assertEquals("Pilot", PlaybackUtils.getRegularStripeSubtitle(episode, false));
        assertEquals("S1 E2 \u00b7 Pilot", PlaybackUtils.getRegularStripeSubtitle(episode, true));
    }

    /** A program's card: the time left while it airs, nothing once it ended; the day it airs. */
    @Test
    public void programTiming() {
        long now = System.currentTimeMillis();
        // This program ends 1,500,000 ms after now, which is 25 minutes.
        TvProgram airing = (TvProgram) with(Map.of("getStartDateTime", now, "getEndDateTime", now + 1_500_000L),
                TvProgram.class);
        TvProgram ended = (TvProgram) with(Map.of("getStartDateTime", now - 7_200_000L, "getEndDateTime", now - 3_600_000L),
                TvProgram.class);
        assertEquals("25 min", PlaybackUtils.getTimeLeft(airing));
        assertEquals("", PlaybackUtils.getTimeLeft(ended));
        assertEquals("Today", PlaybackUtils.getTimingValue(airing, now));
        // With the reference time one day (86,400,000 ms) later, the same program falls on the
        // previous day. A null program gives an empty string.
        assertEquals("Yesterday", PlaybackUtils.getTimingValue(airing, now + 86_400_000L));
        assertEquals("", PlaybackUtils.getTimingValue(null, now));
    }
}
