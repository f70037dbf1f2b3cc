package com.vallenex.android.remotescheduler;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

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

        assertEquals("sch-1", schedule.getContentId());
        assertEquals("S1", schedule.getSeriesId());
        assertEquals("c5", schedule.getChannelId());
        assertEquals(1_700_000_000_000L, schedule.getStartDateTime());
        assertEquals(Arrays.asList("prog-3", "prog-4"), schedule.getExcludedEpisodes());
        assertEquals("Pilot", schedule.getDetails().getTitle());
        assertEquals("SERIES_SCHEDULE", schedule.getJsonObject().getString("type"));

        // A parcelled schedule, as the details screen receives it, keeps what it read.
        Parcel parcel = Parcel.obtain();
        schedule.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RsSchedule copy = RsSchedule.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(schedule.getExcludedEpisodes(), copy.getExcludedEpisodes());
        assertEquals("S1", copy.getSeriesId());
        assertEquals("Pilot", copy.getDetails().getTitle());
    }
}
