package com.vallenex.tvinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;

import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.Program;
import com.vallenex.android.LoggedInSession;
import com.vallenex.android.interfaces.TvChannel;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The system TV input's setup, as Android drives it: the scan schedules the sync job, which the system then runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoggedInSession.App.class)
public class ChannelSyncServiceTest {
    private static final String INPUT_ID = "com.vallenex.itvfusion.tv.yourtv/com.vallenex.tvinput.LiveTVInputService";

    @Rule
    public final LoggedInSession logged = new LoggedInSession();

    @Test
    public void theSetupsScanWritesTheLineupAsChannelsWithTheirGuideAndPlayData() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        TVInputSetupActivity activity = Robolectric.buildActivity(TVInputSetupActivity.class,
                new Intent().putExtra(TvInputInfo.EXTRA_INPUT_ID, INPUT_ID)).setup().get();
        TVInputSetupFragment setup = (TVInputSetupFragment) activity.getFragmentManager().findFragmentByTag("TVInputSetupFragment");
        setup.onGuidedActionClicked(setup.getActions().get(0));

        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(ChannelSyncService.class.getName(), job.getService().getClassName());
        ChannelSyncService sync = Robolectric.setupService(ChannelSyncService.class);
        sync.onStartJob(LoggedInSession.parametersOf(job));
        LoggedInSession.waitFor(() -> shadowOf(sync).getIsJobFinished());

        List<Channel> channels = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(TvContract.buildChannelsUriForInput(INPUT_ID), null, null, null, null)) {
            while (cursor.moveToNext()) {
                channels.add(Channel.fromCursor(cursor));
            }
        }
        TvChannel[] lineup = logged.managers.epg.getChannelLineup();
        assertEquals(lineup.length, channels.size());
        Channel first = channels.get(0);
        TvChannel stored = TvChannel.fromJSON(new JSONObject((String) first.getInternalProviderData().get(LiveTVInputService.KEY_CHANNEL_JSON)));
        assertEquals(first.getDisplayNumber(), stored.getChannelNumber());
        assertNotNull(logged.managers.epg.getChannelWithId(stored.getChannelId()));

        long now = System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(TvContract.buildProgramsUriForChannel(first.getId(), now, now + 1),
                null, null, null, null)) {
            assertTrue("the program on now is synced", cursor.moveToFirst());
            Program onNow = Program.fromCursor(cursor);
            assertEquals(logged.managers.epg.getScheduledProgram(stored, now).getStartDateTime(), onNow.getStartTimeUtcMillis());
            assertFalse(onNow.getInternalProviderData().getVideoUrl().isEmpty());
            assertEquals("false", onNow.getInternalProviderData().get(LiveTVInputService.KEY_IS_RESTRICTED));
        }
    }
}
