/*
 * Parses a series schedule, single recordings and a season of recordings from JSON with
 * ItvJSONParser, and checks the getters each model derives. Some fields have two spellings
 * depending on which answer they come from, and both spellings are checked. The schedule and the
 * season are also written to a Parcel and read back through their CREATOR, to check that the copy
 * keeps its data and the links from each episode to its season.
 */
package com.vallenex.android.remotescheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.utils.PlaybackUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** What the recordings' objects make of the answers of the remote scheduler and the recordings' lists. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsModelTest {

    @Test
    public void aSeriesScheduleKeepsItsSeriesAndTheEpisodesItLeavesOut() throws Exception {
        JSONObject json = new JSONObject()
                .put("id", "sch-1").put("type", "SERIES_SCHEDULE").put("seriesId", "S1").put("programId", "P7")
                .put("channelId", "c5").put("startDateTime", 1_700_000_000_000L)
                .put("excludedEpisodes", new JSONArray().put("prog-3").put("prog-4"))
                .put("program", new JSONObject().put("id", "prog-7").put("title", "Pilot"));
        RsSchedule schedule = ItvJSONParser.parse(RsSchedule.class, json);

        // getContentId returns the schedule's "id", the details come from the nested "program"
        // object, and the raw JSON stays available through getJsonObject.
        assertEquals("sch-1", schedule.getContentId());
        assertEquals("S1", schedule.getSeriesId());
        assertEquals("c5", schedule.getChannelId());
        assertEquals(1_700_000_000_000L, schedule.getStartDateTime());
        // The excluded episodes keep the order of the JSON array.
        assertEquals(Arrays.asList("prog-3", "prog-4"), schedule.getExcludedEpisodes());
        assertEquals("Pilot", schedule.getDetails().getTitle());
        assertEquals("SERIES_SCHEDULE", schedule.getJsonObject().getString("type"));

        // A parcelled schedule, as the details screen receives it, keeps what it read.
        Parcel parcel = Parcel.obtain();
        schedule.writeToParcel(parcel, 0);
        // Reading must start at the beginning, because after writing the data position sits at the
        // end of the written data.
        parcel.setDataPosition(0);
        RsSchedule copy = RsSchedule.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after the copy is created, since a parcel must not be used
        // once it is returned to the pool.
        parcel.recycle();
        assertEquals(schedule.getExcludedEpisodes(), copy.getExcludedEpisodes());
        assertEquals("S1", copy.getSeriesId());
        assertEquals("Pilot", copy.getDetails().getTitle());
    }

    @Test
    public void aRecordingReadsItsStateProtectionTaskAndResourcesFromEitherAnswer() throws Exception {
        // As the recordings' lists give it.
        RecAsset listed = ItvJSONParser.parse(RecAsset.class, new JSONObject()
                .put("id", "rec-1").put("contentType", "SINGLE_RECORDING").put("title", "News")
                .put("channelId", "c1").put("startDateTime", 1_700_000_060_000L).put("programStartDateTime", 1_700_000_000_000L)
                .put("duration", 1800).put("status", "ONGOING").put("isProtected", true).put("srsRecordTaskId", "t-1:1700000060000")
                .put("resources", new JSONArray()
                        .put(new JSONObject().put("id", "r1").put("url", "http://h/a.mpd").put("protocolInfo", "DASH:WIDEVINE").put("padIn", 60))
                        .put(new JSONObject().put("id", "r2").put("url", "http://h/a.m3u8").put("protocolInfo", "HLS"))));
        assertEquals("rec-1", listed.getId());
        assertEquals(ScheduleStatus.ONGOING, listed.getStatus());
        // isOngoingRecording agrees with the ONGOING status read from the list form.
        assertTrue(PlaybackUtils.isOngoingRecording(listed));
        assertTrue(listed.isProtected());
        assertEquals("t-1:1700000060000", listed.getSrsRecordTaskId());
        // This form carries startDateTime and programStartDateTime separately. The schedule start
        // is programStartDateTime, and the start is startDateTime, 60,000 ms later.
        assertEquals(1_700_000_000_000L, listed.getScheduleStartDateTime());
        assertEquals(1_700_000_060_000L, listed.getStartDateTime());
        List<PlayableResource> resources = listed.getMultiplePlayableResources();
        assertEquals(2, resources.size());
        // Resources keep the array's order. The first protocolInfo splits into DASH and its
        // encryption part, and "HLS" with no encryption part gives "None".
        assertEquals(PlayableResource.Protocol.DASH, resources.get(0).getPlayableProtocol());
        assertEquals(PlayableResource.Protocol.HLS, resources.get(1).getPlayableProtocol());
        assertEquals("WIDEVINE", resources.get(0).getEncryptionType());
        assertEquals("None", resources.get(1).getEncryptionType());

        // As rs.listRecordings gives a recorded asset: the remote scheduler's names.
        RecAsset recorded = ItvJSONParser.parse(RecAsset.class, new JSONObject()
                .put("id", "asset-9").put("programStartDateTime", 1_700_000_000_000L).put("status", "ASSET_FULL")
                .put("lockAsset", true).put("taskId", "t-9:1700000000000"));
        // This form names the protection lockAsset and the task taskId, and both reach the same
        // getters. With no startDateTime, the start falls back to programStartDateTime.
        assertEquals(ScheduleStatus.ASSET_FULL, recorded.getStatus());
        assertTrue(recorded.isProtected());
        assertEquals("t-9:1700000000000", recorded.getSrsRecordTaskId());
        assertEquals(1_700_000_000_000L, recorded.getStartDateTime());
    }

    @Test
    public void aSeasonIsOngoingWhileAnyEpisodeIsRecordedAndProtectedOnlyWhenAllAre() throws Exception {
        JSONObject json = new JSONObject().put("id", "season-1").put("contentType", "DVR").put("seriesId", "S1")
                .put("seasonNumber", 2).put("seasonId", "S1-2")
                .put("recordings", new JSONArray()
                        .put(new JSONObject().put("id", "e1").put("status", "ONGOING"))
                        .put(new JSONObject().put("id", "e2").put("status", "ASSET_FULL").put("isProtected", true)));
        SeasonRecAsset season = ItvJSONParser.parse(SeasonRecAsset.class, json);

        assertEquals(2, season.getRecordings().size());
        // Each parsed episode points back to the season object that holds it.
        assertSame(season, season.getRecordings().get(0).getParentSeason());
        // One episode that is still ONGOING makes the whole season ONGOING. With only one of the
        // two episodes protected, the season is not protected.
        assertEquals(ScheduleStatus.ONGOING, season.getStatus());
        assertFalse(season.isProtected());
        assertEquals("S1-2", season.getEpisodeSeasonId());
        assertEquals(2, season.getSeasonNumber());

        // Changes the first episode in the same JSON, so the second parse sees both episodes as
        // ASSET_FULL and protected.
        json.getJSONArray("recordings").getJSONObject(0).put("status", "ASSET_FULL").put("isProtected", true);
        SeasonRecAsset recorded = ItvJSONParser.parse(SeasonRecAsset.class, json);
        assertEquals(ScheduleStatus.ASSET_FULL, recorded.getStatus());
        assertTrue(recorded.isProtected());

        // Parcelled, the episodes still know their season.
        Parcel parcel = Parcel.obtain();
        recorded.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SeasonRecAsset copy = SeasonRecAsset.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copy's episodes point to the copy, not to the season that was written.
        assertSame(copy, copy.getRecordings().get(0).getParentSeason());
        assertTrue(copy.isProtected());
    }
}
