/*
 * Sets up a BaseResponseDataMapper with field names and value transformations for recording tasks
 * and resources, then reads values from small JSON objects through valueFor and has. The mapper is
 * built once and shared by all tests. Each read names a mapper key, and that key's JSON field and
 * transformations decide the value.
 */
package com.vallenex.android.remotescheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.constants.ScheduleStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** What the recordings' response mapper reads from `rs` tasks and assets, set up as RecordChunkDataMapper sets it. */
@RunWith(RobolectricTestRunner.class)
public class RecordChunkResponseTest {
    /**
     * Two keys read the same protocolInfo field, and their transformations split it into a
     * protocol part and an encryption part. The status transformation is given INVALID, which the
     * status tests expect when no state matches.
     */
    private static final BaseResponseDataMapper MAPPER = new BaseResponseDataMapper() {
        @Override
        protected void initResponseMap(HashMap<String, String[]> map) {
            map.put("TvProgramUnit.task_start_date_time", new String[]{"taskId"});
            map.put("TvRecordingUnit.status", new String[]{"state"});
            map.put("PlayableResource.resource_protocol", new String[]{"protocolInfo"});
            map.put("PlayableResource.resource_encryption", new String[]{"protocolInfo"});
            setTransformation("PlayableResource.resource_encryption", new ResourceEncryptionTransformation());
            setTransformation("PlayableResource.resource_encryption", new ResourceEncryptionFallbackTransformation());
            setTransformation("PlayableResource.resource_protocol", new ResourceProtocolTransformation());
            setTransformation("TvRecordingUnit.status", new ScheduleStatusTransformation(ScheduleStatus.INVALID));
            setTransformation("TvProgramUnit.task_start_date_time", new TaskStartTransformation());
        }
    };

    /**
     * The type of the default fixes the type of the result. Every read here passes null as
     * valueFor's first argument.
     */
    private static <T> T read(JSONObject json, String key, T defaultValue) {
        return MAPPER.valueFor(null, json, key, defaultValue);
    }

    @Test
    public void protocolInfoGivesTheProtocolAndTheEncryptionOfAResource() throws Exception {
        JSONObject drm = new JSONObject().put("protocolInfo", "DASH_PCA:WIDEVINE");
        // The part before the colon is the protocol, and the part after it is the encryption.
        assertEquals("DASH_PCA", read(drm, "PlayableResource.resource_protocol", ""));
        // A default of "x" shows that the "None" results below come from the transformation and
        // not from the default.
        assertEquals("WIDEVINE", read(drm, "PlayableResource.resource_encryption", "x"));

        // Naming no encryption, or an empty one, is clear content; with no protocolInfo at all the
        // resource says nothing of its encryption.
        JSONObject clear = new JSONObject().put("protocolInfo", "HLS");
        assertEquals("HLS", read(clear, "PlayableResource.resource_protocol", ""));
        assertEquals("None", read(clear, "PlayableResource.resource_encryption", "x"));
        assertEquals("None", read(new JSONObject().put("protocolInfo", "HLS: "), "PlayableResource.resource_encryption", "x"));
        assertFalse(MAPPER.has(null, new JSONObject(), "PlayableResource.resource_encryption"));
    }

    @Test
    public void aTaskStateBecomesItsScheduleStatus() throws Exception {
        // Both the upper-case state and the lower-case task_ spelling give TASK_DISABLED. The null
        // default shows that the INVALID results below are produced by the mapper.
        assertEquals(ScheduleStatus.TASK_DISABLED, read(new JSONObject().put("state", "DISABLED"), "TvRecordingUnit.status", null));
        assertEquals(ScheduleStatus.TASK_DISABLED, read(new JSONObject().put("state", "task_disabled"), "TvRecordingUnit.status", null));
        assertEquals(ScheduleStatus.ONGOING, read(new JSONObject().put("state", "ONGOING"), "TvRecordingUnit.status", null));
        assertEquals(ScheduleStatus.ASSET_FULL, read(new JSONObject().put("state", "ASSET_FULL"), "TvRecordingUnit.status", null));
        // An enabled (scheduled) task, an unknown state and none at all are INVALID, which the
        // guide marks as being recorded unless the task is disabled.
        assertEquals(ScheduleStatus.INVALID, read(new JSONObject().put("state", "ENABLED"), "TvRecordingUnit.status", null));
        assertEquals(ScheduleStatus.INVALID, read(new JSONObject(), "TvRecordingUnit.status", null));
    }

    @Test
    public void aTaskIdEndsWithTheTaskStart() throws Exception {
        assertEquals(1700000000000L, (long) read(new JSONObject().put("taskId", "sched-7:1700000000000"), "TvProgramUnit.task_start_date_time", -1L));
        // The start is the number after the colon. An empty number, or no taskId at all, gives 0
        // rather than the default of -1.
        assertEquals(0L, (long) read(new JSONObject().put("taskId", "sched-7:"), "TvProgramUnit.task_start_date_time", -1L));
        assertEquals(0L, (long) read(new JSONObject(), "TvProgramUnit.task_start_date_time", -1L));
    }
}
