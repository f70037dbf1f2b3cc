/*
 * Runs the recommendation sync the way Android starts it, on a logged-in session: a boot broadcast
 * goes to the receiver, which schedules a job, and the test then runs that job itself. It checks
 * what the job wrote to the TV provider: the preview programs of the app's recommendation channel,
 * the Watch Next row built from a bookmark, and the time of the last update.
 */
package com.vallenex.itvfusion.tv.yourtv.recommendation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;

import com.vallenex.android.LoggedInSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The home-screen rows, as Android drives them: the boot broadcast schedules the job, which the system then runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoggedInSession.App.class)
public class RecommendationSyncTest {
    /**
     * The rule gives a logged-in session whose managers reach the backend; the bookmark below is
     * made through them.
     */
    @Rule
    public final LoggedInSession logged = new LoggedInSession();

    /**
     * Reads the title column of every row at the URI; the same column name fits both preview and
     * Watch Next programs, and try-with-resources closes the cursor.
     */
    private static List<String> titles(Context context, android.net.Uri uri) {
        List<String> titles = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(cursor.getColumnIndexOrThrow(TvContract.PreviewPrograms.COLUMN_TITLE)));
            }
        }
        return titles;
    }

    @Test
    public void aSyncWritesThePreviewChannelsProgramsAndTheWatchNextRowOfWhatWasWatched() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A bookmark for m2 at 600 makes the title something that was watched, so it should be the
        // one entry in Watch Next.
        logged.managers.edge.requestCollection("user", "bookmark", Map.of("type", "vod", "id", "m2", "position", 600));

        // The receiver is called directly with the boot action; Robolectric does not deliver it on
        // its own.
        new RecommendationReceiver().onReceive(context, new android.content.Intent("android.intent.action.BOOT_COMPLETED"));
        // The pending job must exist under its id, which shows that the receiver scheduled it.
        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(RecommendationService.RECOMMENDATIONS_JOB_ID);
        RecommendationService service = Robolectric.setupService(RecommendationService.class);
        // Robolectric does not run scheduled jobs, so the test starts the service's job with
        // parameters built from the pending JobInfo.
        service.onStartJob(LoggedInSession.parametersOf(job));
        // onStartJob may finish its work later, so the test waits until the service has reported
        // the job finished.
        LoggedInSession.waitFor(() -> shadowOf(service).getIsJobFinished());

        long channelId = RecommendationUpdater.findRecommendationChannel(context, null).getId();
        List<String> previews = titles(context, TvContract.buildPreviewProgramsUriForChannel(channelId));
        assertTrue("the preview channel has programs", !previews.isEmpty());
        List<String> watchNext = titles(context, TvContract.WatchNextPrograms.CONTENT_URI);
        // Exactly one entry, the bookmarked title, must be in Watch Next.
        assertEquals(List.of("Red Canyon"), watchNext);
        // A positive timestamp shows that the sync recorded its update.
        assertTrue(RecommendationUpdater.getLastUpdatedTimestamp(context) > 0);
    }
}
