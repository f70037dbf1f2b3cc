/*
 * Parses channels, programs and episodes with ItvJSONParser from hand-written backend JSON and
 * checks what they derive: channel number, type, images and playable resource, and for programs
 * live, restart, catch-up and recording by their times, flags and channel. The LoggedInSession
 * rule provides a logged-in application for the whole test. Times are built around the current
 * clock in steps of HOUR, so each case lies clearly in the past, present or future.
 */
package com.vallenex.android.backoffice.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.LoggedInSession;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannelUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A channel and a program read from the JSON the backend serves, and what they allow at a time (for a customer with catch-up). */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoggedInSession.App.class)
public class ChannelAndProgramTest {
    @Rule
    public final LoggedInSession logged = new LoggedInSession();

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;

    private static ItvChannelObject channel(JSONObject json) throws Exception {
        return ItvJSONParser.parse(ItvChannelObject.class, json);
    }

    /**
     * Every program is p1 on channel c7 with recording enabled; only its times and its catch-up
     * and restart flags vary.
     */
    private static ItvProgramObject program(long start, long end, boolean catchup, boolean restart) throws Exception {
        return ItvJSONParser.parse(ItvProgramObject.class, new JSONObject()
                .put("id", "p1").put("contentType", "TV_SCHEDULE").put("channelId", "c7")
                .put("startDateTime", start).put("endDateTime", end)
                .put("catchupEnabled", catchup).put("restartEnabled", restart).put("ndvrEnabled", true));
    }

    @Test
    public void aChannelReadsItsNumberTypeStreamAndImages() throws Exception {
        // Both a dotted number 12.3 and a plain number 99 are given, to show which one wins; the
        // type is lowercase ppv and adult is 1.
        ItvChannelObject channel = channel(new JSONObject()
                .put("id", "c7").put("channelId", "c7").put("callSign", "NEWS").put("title", "News 24")
                .put("dotNumber", "12.3").put("number", "99").put("channelType", "ppv").put("adult", 1)
                .put("catchupEnabled", true).put("ndvrEnabled", true)
                .put("images", new JSONObject().put("CH_LOGO", "http://img/logo.png"))
                .put("resources", new JSONArray().put(new JSONObject()
                        .put("url", "http://media/c7.mpd").put("protocolInfo", "DASH_PCA").put("encryption", "None"))));

        assertEquals("the dotted number wins", "12.3", channel.getChannelNumber());
        assertEquals("its leading digits", 12, channel.getChannelIntNumber());
        assertEquals(TvChannelUnit.ChannelType.PPV, channel.getChannelType());
        assertTrue(channel.isAdultOrRatingIsAdult());
        assertEquals("http://img/logo.png", channel.getImage(com.vallenex.android.constants.ImageUsage.CH_LOGO));
        assertNull("no thumbnail given", channel.getThumbnail());
        // Built from the only resource: DASH_PCA gives the DASH protocol with PCA, and encryption
        // None gives not encrypted.
        PlayableResource resource = channel.getDefaultPlayableResource();
        assertEquals(PlayableResource.Protocol.DASH, resource.getPlayableProtocol());
        assertTrue(resource.isPCA());
        assertFalse(resource.isEncrypted());

        // Only an id and a plain number: no type, so UNKNOWN; it has no resources and is reported
        // not technically playable.
        ItvChannelObject plain = channel(new JSONObject().put("channelId", "c8").put("number", "105"));
        assertEquals("without a dotted number the plain one counts", 105, plain.getChannelIntNumber());
        assertEquals(TvChannelUnit.ChannelType.UNKNOWN, plain.getChannelType());
        assertFalse(plain.isTechnicallyPlayable());
    }

    @Test
    public void aChannelWithoutANumberIsStillRead() throws Exception {
        // Without any number the channel still parses, and its integer number is 0.
        ItvChannelObject radio = channel(new JSONObject().put("channelId", "c9").put("callSign", "RADIO"));
        assertEquals("RADIO", radio.getCallSign());
        assertEquals(0, radio.getChannelIntNumber());
    }

    @Test
    public void aProgramOffersLiveRestartAndCatchupByItsTimesFlagsAndChannel() throws Exception {
        long now = System.currentTimeMillis();
        // The two channels share id c7 and number 7; only the first allows catch-up and recording.
        ItvChannelObject catchupChannel = channel(new JSONObject().put("channelId", "c7").put("number", "7")
                .put("catchupEnabled", true).put("ndvrEnabled", true));
        ItvChannelObject liveOnly = channel(new JSONObject().put("channelId", "c7").put("number", "7"));

        // Running from an hour ago to an hour ahead; the duration is in seconds, so two hours give
        // 7200.
        ItvProgramObject running = program(now - HOUR, now + HOUR, true, true);
        running.setChannel(catchupChannel);
        assertTrue(running.isCurrentlyRunning());
        assertTrue(running.isRestartEnabled());
        assertTrue("a begun program can be caught up", running.isCatchupEnabled(now));
        assertEquals(7200, running.getDuration());

        // Ended two hours ago: no restart, and catch-up only as long as the channel keeps it.
        ItvProgramObject past = program(now - 3 * HOUR, now - 2 * HOUR, true, true);
        past.setChannel(catchupChannel);
        assertFalse(past.isCurrentlyRunning());
        assertFalse("an ended program is not restarted", past.isRestartEnabled());
        assertTrue(past.isCatchupEnabled(now));
        past.setChannel(liveOnly);
        assertFalse("the channel keeps no catch-up", past.isCatchupEnabled(now));
        assertFalse("nor records", past.isNdvrEnabled());

        // Starts in an hour: nothing to catch up or restart yet, but it can be recorded.
        ItvProgramObject future = program(now + HOUR, now + 2 * HOUR, true, true);
        future.setChannel(catchupChannel);
        assertFalse(future.isCatchupEnabled(now));
        assertFalse(future.isRestartEnabled());
        assertTrue(future.isNdvrEnabled());

        // Running on the catch-up channel, but with both program flags off neither is offered.
        ItvProgramObject noFlags = program(now - HOUR, now + HOUR, false, false);
        noFlags.setChannel(catchupChannel);
        assertFalse(noFlags.isRestartEnabled());
        assertFalse(noFlags.isCatchupEnabled(now));
    }

    @Test
    public void anEpisodesMainAiringIsTheFirstNotEndedElseTheLast() throws Exception {
        long now = System.currentTimeMillis();
        // a1 ended four hours ago, a2 and a3 are still ahead, and a3 names its source as
        // RECORDINGS.
        JSONArray airings = new JSONArray()
                .put(new JSONObject().put("id", "a1").put("startDateTime", now - 5 * HOUR).put("endDateTime", now - 4 * HOUR))
                .put(new JSONObject().put("id", "a2").put("startDateTime", now + HOUR).put("endDateTime", now + 2 * HOUR))
                .put(new JSONObject().put("id", "a3").put("startDateTime", now + 3 * HOUR).put("endDateTime", now + 4 * HOUR)
                        .put("source", "RECORDINGS"));
        ItvTvEpisodeObject episode = ItvJSONParser.parse(ItvTvEpisodeObject.class, new JSONObject()
                .put("id", "ep5").put("episodeNumber", 5).put("sources", airings));

        // a1 has ended, so the first airing not ended, a2, is the main one; the ended a1 counts as
        // catch-up and the future a2 as future live TV.
        assertEquals("a2", episode.getSource().getContentId());
        assertEquals(ItvSourcedProgramObject.Source.FUTURE_LIVE_TV, episode.getSources().get(1).getSource());
        assertEquals(ItvSourcedProgramObject.Source.CATCHUP_TV, episode.getSources().get(0).getSource());
        assertEquals("named by the backend", ItvSourcedProgramObject.Source.RECORDINGS, episode.getSources().get(2).getSource());

        // Index 2 is removed before index 1, since removing 1 first would shift a3 into index 1;
        // only a1 is left.
        airings.remove(2);
        airings.remove(1);
        ItvTvEpisodeObject aired = ItvJSONParser.parse(ItvTvEpisodeObject.class, new JSONObject().put("id", "ep4").put("sources", airings));
        // When every airing has ended, the last one, a1 here, is the main airing.
        assertEquals("all ended: the last", "a1", aired.getSource().getContentId());
    }
}
