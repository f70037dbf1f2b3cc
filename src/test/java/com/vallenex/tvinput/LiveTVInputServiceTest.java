package com.vallenex.tvinput;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.tv.TvContract;
import android.os.Looper;
import android.view.Surface;

import com.google.android.media.tv.companionlibrary.BaseTvInputService;
import com.google.android.media.tv.companionlibrary.TvPlayer;
import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.vallenex.android.LoggedInSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.start.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import opbackend.BackendServer;

/** The system TV input, as the TV app drives it: a synced channel tuned through the input's session plays. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class)
public class LiveTVInputServiceTest {
    private static final String INPUT_ID = "com.vallenex.itvfusion.tv.yourtv/com.vallenex.tvinput.LiveTVInputService";

    @Rule
    public final LoggedInSession logged = new LoggedInSession();

    @Test
    public void tuningASyncedChannelPlaysIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Start.registerStreams();
        EpgSyncJobService.requestImmediateSync(context, INPUT_ID, new ComponentName(context, ChannelSyncService.class));
        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(ChannelSyncService.class.getName())).findFirst().get();
        ChannelSyncService sync = Robolectric.setupService(ChannelSyncService.class);
        sync.onStartJob(LoggedInSession.parametersOf(job));
        LoggedInSession.waitFor(() -> shadowOf(sync).getIsJobFinished());
        long newsOne = -1;
        try (Cursor cursor = context.getContentResolver().query(TvContract.buildChannelsUriForInput(INPUT_ID), null, null, null, null)) {
            while (cursor.moveToNext()) {
                Channel channel = Channel.fromCursor(cursor);
                if ("101".equals(channel.getDisplayNumber())) {
                    newsOne = channel.getId();
                }
            }
        }

        LiveTVInputService service = Robolectric.setupService(LiveTVInputService.class);
        BaseTvInputService.Session session = (BaseTvInputService.Session) service.onCreateSession(INPUT_ID);
        // the TV app's part: the video's surface, then the channel
        session.onSetSurface(new Surface(new SurfaceTexture(0)));
        boolean[] started = {false};
        TvPlayer.Callback callback = new TvPlayer.Callback() {
            @Override
            public void onStarted() {
                started[0] = true;
            }
        };
        session.getTvPlayer().registerCallback(callback);
        assertTrue(session.onTune(TvContract.buildChannelUri(newsOne)));
        LoggedInSession.waitFor(() -> started[0]);

        assertTrue("it plays", started[0]);
        assertTrue("the server holds News One's stream: " + BackendServer.streams(),
                BackendServer.streams().stream().anyMatch(s -> "c1".equals(s.get("contentId"))));
        session.getTvPlayer().unregisterCallback(callback);
        session.onRelease();
    }

    @Test
    public void parentalLockBeforeAnyTuneLeavesTheSessionUntuned() {
        LiveTVInputService service = Robolectric.setupService(LiveTVInputService.class);
        BaseTvInputService.Session session = (BaseTvInputService.Session) service.onCreateSession(INPUT_ID);

        logged.session.getParental().lock(ParentalControlManager.LOCK_AUTOMATIC);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(session.getCurrentChannelUri());
        session.onRelease();
    }
}
