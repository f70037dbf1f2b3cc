/*
 * Checks that one run of the data cleanup job deletes a file in the app's files directory and one
 * in its cache directory, and records a cleanup timestamp no earlier than the test's start. The
 * job is scheduled through the service's own scheduling call and read back from the JobScheduler.
 * The service is then started with that job under Robolectric. The assertions wait until the
 * service's shadow reports the job finished.
 */
package com.vallenex.itvfusion.tv.yourtv.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.vallenex.android.LoggedInSession;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** The data cleanup job, as Android runs the job that the app schedules, in the app's process (its own session's pipeline). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class)
public class DataCleanupServiceTest {
    @Test
    public void aCleanupRunEmptiesTheAppsDataButItsTimestamp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "watched.json");
        Files.writeString(file.toPath(), "{}");
        File cached = new File(context.getCacheDir(), "poster.png");
        Files.writeString(cached.toPath(), "png");
        // Taken before scheduling, so the timestamp check passes wherever cleanup records its
        // time; the comparison is in milliseconds and allows equality.
        long before = System.currentTimeMillis();

        DataCleanupService.scheduleDataCleanup(context, "test");
        // Reading the job back by DATA_CLEANUP_JOB_ID starts the service with what scheduling
        // registered, not with a job built by the test.
        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(DataCleanupService.DATA_CLEANUP_JOB_ID);
        DataCleanupService cleanup = Robolectric.setupService(DataCleanupService.class);
        cleanup.onStartJob(LoggedInSession.parametersOf(job));
        // The deletions are only checked once the shadow reports jobFinished, since returning from
        // onStartJob doesn't mark the job's work as done.
        LoggedInSession.waitFor(() -> shadowOf(cleanup).getIsJobFinished());

        assertFalse(file.exists());
        assertFalse(cached.exists());
        assertTrue(DataCleanupService.getDataCleanupTimestamp(context) >= before);
    }
}
