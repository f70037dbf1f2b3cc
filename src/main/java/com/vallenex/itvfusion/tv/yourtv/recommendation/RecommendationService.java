/*
 * Refreshes launcher recommendations as a periodic, persisted JobScheduler job.
 * scheduleSyncingRecommendations builds the job with a fixed id, derives its interval and flex
 * from random jitter and from how recently the last sync ran, then replaces any earlier job. When
 * the system runs the job, onStartJob hands the work to the RecommendationUpdater made in
 * onCreate. completeJob then stores the finish time and the parental lock state, which the next
 * scheduling call reads back. Static helpers clear Watch Next and preview programs, or flag a
 * Watch Next entry as a favourite on the session's serial pipeline.
 */
package com.vallenex.itvfusion.tv.yourtv.recommendation;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class RecommendationService extends JobService {
    public final static String LAUNCHER_RECOMMENDATION_ACTION = "launcher_recommendation";
    public final static String MOVIE_URI = "launcher_recommendation_movie_uri";
    public final static String PREVIEW_INFO_URI_QUERY_PARAM = "preview_info_uri";

    public static final int RECOMMENDATIONS_JOB_ID = 1;

    /** Update once per half hour. */
    private static final int UPDATE_INTERVAL_SECONDS = 30 * 60;
    private static final String TAG = "RecommendationService";

    public static void scheduleSyncingRecommendations(final Context context) {
        Context appContext = context.getApplicationContext();
        final ComponentName jobService = new ComponentName(appContext, RecommendationService.class);
        JobInfo.Builder builder = new JobInfo.Builder(RECOMMENDATIONS_JOB_ID, jobService)
                .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true);

        builder.setMinimumLatency(0);
        // nextInt is exclusive, so the jitter is 0 to 1799 seconds; for example, 600 s becomes
        // 600000 ms.
        long delay = TimeUnit.SECONDS.toMillis(new Random().nextInt(UPDATE_INTERVAL_SECONDS));
        // The period grows by half the jitter: with 600 s of jitter it is 1800000 + 300000 =
        // 2100000 ms (35 minutes), so periods range from 30 to just under 45 minutes.
        long interval = TimeUnit.SECONDS.toMillis(UPDATE_INTERVAL_SECONDS) + delay / 2;
        long flex = 0;
        // setPeriodic with a flex window is only available from API 24, so older devices keep flex
        // at 0 and use the single-argument form.
        if (Build.VERSION.SDK_INT>=24) {
            long time = System.currentTimeMillis();
            long lastUpdate = time - RecommendationUpdater.getLastUpdatedTimestamp(appContext);
            // If the last sync is no older than FORCE_UPDATE_MIN_PERIOD and the lock state is
            // unchanged (or there is no parental manager), the flex window is narrowed to the
            // larger of the platform minimum and the jitter, so the run falls late in the period.
            // Otherwise flex equals the whole interval, so the job may run anywhere in the period,
            // including soon.
            if (RecommendationUpdater.FORCE_UPDATE_MIN_PERIOD >= lastUpdate
                    && (ItvSession.getInstance().getParental() == null
                        || RecommendationUpdater.getLastUpdatedParentalFlag(appContext) == ItvSession.getInstance().getParental().isLocked())) {
                flex = JobInfo.getMinFlexMillis();
                flex = Math.max(flex, delay);
            } else {
                flex = interval;
            }
        }
        // The durations are logged in whole seconds, cast to int.
        ItvLog.i(TAG, "Schedule recommendation sync at interval: "
                        + DetailedInfoProvider.formatDurationWithSeconds(appContext, (int)TimeUnit.SECONDS.convert(interval, TimeUnit.MILLISECONDS), 1, true) + ", flex: "
                        + DetailedInfoProvider.formatDurationWithSeconds(appContext, (int)TimeUnit.SECONDS.convert(flex, TimeUnit.MILLISECONDS), 1, true));
        if (Build.VERSION.SDK_INT>=24) {
            builder.setPeriodic(interval, flex);
        } else {
            builder.setPeriodic(interval);
        }

        JobScheduler scheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            ItvLog.w(TAG, "No JobScheduler service enabled");
            return;
        }

        // Replace any previously scheduled job with the new one.
        scheduler.cancel(RECOMMENDATIONS_JOB_ID);

        // JobScheduler.schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), hence the check
        // for a positive value.
        int responseCode = scheduler.schedule(builder.build());
        if (responseCode > 0) {
            ItvLog.d(TAG, "Successfully scheduled job!");
        } else {
            ItvLog.w(TAG, "Failed to schedule a job: " + responseCode);
        }
    }

    /**
     * Created in onCreate and used by every onStartJob on this instance.
     */
    private RecommendationUpdater mRecommendationUpdater;

    @Override
    public void onCreate() {
        super.onCreate();
        mRecommendationUpdater = new RecommendationUpdater(this);
        // Registered with the app as a client here and deregistered in onDestroy, so the two calls
        // stay paired.
        ItvFusionApp.getInstance().onClientCreated(this);
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        ItvLog.i(TAG, "Starting job service");
        mRecommendationUpdater.updateRecommendations(() -> completeJob(jobParameters));
        // Returning true tells JobScheduler the work continues asynchronously; the job stays
        // active until completeJob calls jobFinished.
        return true;
    }

    /**
     * Runs as the updater's completion callback. The stored timestamp and lock flag feed the
     * "recent and unchanged" test in scheduleSyncingRecommendations. Passing false to jobFinished
     * means no backoff retry; the next run comes from the periodic schedule.
     */
    private void completeJob(final JobParameters jobParameters) {
        ItvLog.i(TAG, "Complete job service");
        RecommendationUpdater.setLastUpdatedNow(RecommendationService.this);
        ParentalControlManager parental = ItvSession.getInstance().getParental();
        if (parental != null) {
            RecommendationUpdater.setLastUpdatedParentalFlag(RecommendationService.this, parental.isLocked());
        }
        jobFinished(jobParameters, false);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        ItvLog.i(TAG, "onStopJob!");
        // Returning true asks JobScheduler to retry a stopped job using the 30 s exponential
        // backoff set at scheduling.
        return true;
    }

    @Override
    public void onDestroy() {
        ItvLog.i(TAG, "Stopping job service");
        ItvFusionApp.getInstance().onClientDestroyed(this);
        super.onDestroy();
    }

    /**
     * Does nothing unless RecommendationUpdater.isOreoOrAbove() is true. It first deletes Watch
     * Next programs, then the preview programs of the recommendation channel if
     * findRecommendationChannel finds one.
     */
    public static void cleanUpRecommendations(Context context) {
        ItvLog.i(TAG, "cleanUpRecommendations");
        if (RecommendationUpdater.isOreoOrAbove()) {
            final ContentResolver contentResolver = context.getContentResolver();
            deleteChannelContent(contentResolver, TvContract.WatchNextPrograms.CONTENT_URI);
            Channel recommendationsChannel = RecommendationUpdater.findRecommendationChannel(context, null);
            if (recommendationsChannel != null) {
                deleteChannelContent(contentResolver, TvContract.buildPreviewProgramsUriForChannel(TvContract.buildChannelUri(recommendationsChannel.getId())));
            }
        }
    }

    /**
     * An IllegalArgumentException from the provider is logged and dropped, so one failed delete
     * does not stop the rest of the cleanup.
     */
    private static void deleteChannelContent(ContentResolver cr, Uri uri) {
        try {
            cr.delete(uri, null, null);
        } catch (IllegalArgumentException ex) {
            ItvLog.w(TAG, "deleteChannelContent exception: " + ex.getMessage());
        }
    }

    /**
     * Queued on the session bus's serial pipeline at CRITICAL priority. It updates the Watch Next
     * row with content values that carry internal provider flag 1 set to 2. Any exception is
     * logged with the program id instead of being propagated.
     */
    public static void addUserFavoriteToWatchNext(Context context, long watchNextId) {
        ItvSession session = ItvSession.getInstance();
        session.getBus().serial.submit( new Pipeline.Task(() -> {
            try {
                WatchNextProgram.Builder builder = new WatchNextProgram.Builder();
                builder.setInternalProviderFlag1(2L);
                final Uri programUri = RecommendationUpdater.buildProgramUri(watchNextId, true);
                context.getContentResolver().update(programUri, builder.build().toContentValues(), null, null);
            } catch (Exception e) {
                Log.e(TAG, "addUserFavoriteToWatchNext() programId: " + watchNextId + " failed!", e);
            }
            return null;
        }, Pipeline.Priority.CRITICAL));
    }
}
