/*
 * Periodically wipes the app's private data directory, keeping only the "lib" entry, and records
 * when that last happened in the default preferences. scheduleDataCleanup registers a persisted
 * periodic job, with the period taken from a minutes resource, where zero disables it. Cleanup
 * starts either from onStartJob or from a direct cleanupData call. It first stamps the time, then
 * queues the deletion as a critical task on the session bus's serial pipeline. After the wipe,
 * that task flushes the preference files, stamps the time again, flushes again and, for a job run,
 * reports the job finished.
 */
package com.vallenex.itvfusion.tv.yourtv.utils;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class DataCleanupService extends JobService {

    private static final String TAG = "DataCleanupService";

    /**
     * Fixed id, so each schedule call replaces the job registered earlier under it.
     */
    public static final int DATA_CLEANUP_JOB_ID = 2;

    /**
     * Extras key for why the job was scheduled. onStartJob falls back to describing the interval
     * when it is absent.
     */
    private static final String EXTRA_REASON = "DataCleanupService_reason";

    public static void scheduleDataCleanup(Context context, String triggerReason) {
        context = context.getApplicationContext();
        long interval = getDataCleanupRegularInterval(context);
        // A resource value of 0 minutes disables scheduling, and any job scheduled earlier is left
        // untouched because the return comes before the cancel.
        if (interval == 0) {
            ItvLog.d(TAG, "scheduleDataCleanup() disabled.");
            return;
        }

        ComponentName component = new ComponentName(context, DataCleanupService.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_REASON, triggerReason);
        // Exponential backoff starting at 30 seconds, no network requirement, and persistence
        // across reboots.
        final JobInfo.Builder builder = new JobInfo.Builder(DATA_CLEANUP_JOB_ID, component)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setPersisted(true)
                .setExtras(extras)
                .setMinimumLatency(0);

        builder.setPeriodic(interval);
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            ItvLog.w(TAG, "No JobScheduler service enabled");
            return;
        }
        // cancel any previously scheduled job before scheduling
        jobScheduler.cancel(DATA_CLEANUP_JOB_ID);
        int result = jobScheduler.schedule(builder.build());
        // JobScheduler returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so any positive result
        // means the job was accepted.
        if(result > 0) {
            ItvLog.d(TAG, "scheduleDataCleanup() Successfully scheduled job!");
        } else {
            ItvLog.w(TAG, "scheduleDataCleanup() Failed to schedule a job: " + result);
        }
    }

    /**
     * Returning true tells the system that work continues off the main thread. The pipeline task
     * calls jobFinished when the wipe is done.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        ItvLog.d(TAG, "Starting job service");
        PersistableBundle extras = params.getExtras();
        // The interval in milliseconds is divided by 1000 to give the seconds passed to
        // formatDuration, for example 60 minutes gives 3600.
        String reason = extras.getString(EXTRA_REASON, "Reached regular clear interval of " + DetailedInfoProvider.formatDuration(
                this,
                (int) (getDataCleanupRegularInterval(this) / 1000),
                1));
        cleanupData(this, reason, params);
        return true;
    }

    /**
     * Returning true asks the system to reschedule the job when it is stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        ItvLog.d(TAG, "onStopJob!");
        return true;
    }

    /**
     * Entry point for a cleanup outside the job. Params are null, so no jobFinished call is made.
     */
    public static void cleanupData(Context context, final String reason) {
        cleanupData(context, reason, null);
    }

    private static void cleanupData(Context context, final String reason, final JobParameters params) {
        // Stamped before the task is queued, so any reads while the deletion waits or runs already
        // see the new time.
        setDataCleanupTimestamp(context);
        ItvSession app = ItvSession.getInstance();
        app.getBus().serial.submit(new Pipeline.Task<Object>(new Callable<Object>() {
            @Override
            public Object call() {
                savePreferences(context);
                try {
                    // Failures are logged and swallowed so that the timestamp restore and
                    // jobFinished still run.
                    clearApplicationUserData(context, reason);
                } catch (Exception e) {
                    ItvLog.w(TAG, "clearApplicationUserData() failed!", e);
                }
                // restore the timestamp back
                setDataCleanupTimestamp(context);
                // The default shared_prefs directory sits under the data directory that was just
                // wiped, so the timestamp is written and flushed again to put it back on disk.
                savePreferences(context);
                // Params are non-null only when called from onStartJob, where the context is this
                // service, which is what makes the cast valid.
                if(params != null) {
                    ((DataCleanupService)context).jobFinished(params, false);
                }
                return null;
            }
        }, Pipeline.Priority.CRITICAL));
    }

    /**
     * Works on the parent of the cache directory, the app's data directory, and deletes the
     * contents of every child except one named "lib".
     */
    private static void clearApplicationUserData(Context context, String clearReason) {
        ItvLog.w(TAG, "Calling clearApplicationUserData(). Reason: " + clearReason);
        File dataFolder = context.getCacheDir();
        if (dataFolder != null) {
            File dir = new File(dataFolder.getParent());
            if (dir.exists()) {
                String[] children = dir.list();
                for (String s : children) {
                    if (!s.equals("lib")) {
                        deleteFile(new File(dir, s));
                    }
                }
            }
        }
    }

    private static void clearApplicationUserData2(Context context, String clearReason) {
        ItvLog.w(TAG, "Calling clearApplicationUserData(). Reason: " + clearReason);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.clearApplicationUserData();
    }

    /**
     * Recurses into directories and deletes only files, so directories are emptied but remain. The
     * recursive call is evaluated before "&& deletedAll", so every child is still tried after an
     * earlier failure.
     */
    static boolean deleteFile(File file) {
        boolean deletedAll = true;
        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    deletedAll = deleteFile(new File(file, children[i])) && deletedAll;
                }
            } else {
                ItvLog.d(TAG, "clearApplicationUserData() delete file: %s", file.getAbsolutePath());
                deletedAll = file.delete();
            }
        }
        return deletedAll;
    }

    /**
     * A stored 0 means no timestamp yet. The first read stores and returns the current time.
     */
    public static long getDataCleanupTimestamp(Context context) {
        long timestamp = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("DATA_CLEANUP_TIMESTAMP", 0);
        if (timestamp == 0) {
            // no timestamp cached. Initialize the value to the current time
            timestamp = setDataCleanupTimestamp(context);
        }

        return timestamp;
    }

    private static long setDataCleanupTimestamp(Context context) {
        long timestamp = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("DATA_CLEANUP_TIMESTAMP", timestamp)
                .apply();
        return timestamp;
    }

    private static long getDataCleanupRegularInterval(Context context) {
        Resources res = context.getResources();
        // The resource is in minutes. For example, 1440 becomes 86,400,000 ms.
        return TimeUnit.MINUTES.toMillis(res.getInteger(R.integer.data_cleanup_regular_interval_minutes));
    }

    private static void savePreferences(Context context) {
        // apply empty edits to both preference files
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply();
        SingleActivity.getLoginPreferences(context).edit().apply();
    }

}
