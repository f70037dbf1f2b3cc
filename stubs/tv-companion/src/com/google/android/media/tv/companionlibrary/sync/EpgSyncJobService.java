// Stand-in for the TV input companion library's EpgSyncJobService: writes its subclass's channels and programs into TvContract.
package com.google.android.media.tv.companionlibrary.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.net.Uri;
import android.os.PersistableBundle;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.Program;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A sync job for one TV input: the subclass's channels replace the input's channels in TvContract (a channel keeps its
 * row while its display number stays), then each channel's programs of the next day replace its programs. The progress
 * goes out as local broadcasts of ACTION_SYNC_STATUS_CHANGED.
 */
public abstract class EpgSyncJobService extends JobService {
    private static final String TAG = "EpgSyncJobService";

    public static final String ACTION_SYNC_STATUS_CHANGED =
            "com.google.android.media.tv.companionlibrary.sync.ACTION_SYNC_STATUS_CHANGED";
    /** Extras of the broadcast: the input, the status and the count of channels written so far. */
    public static final String BUNDLE_KEY_INPUT_ID = "input_id";
    public static final String SYNC_STATUS = "sync_status";
    public static final String BUNDLE_KEY_CHANNELS_SCANNED = "channels_scanned";
    /** The statuses: a channel written, the sync done, the sync failed. */
    public static final String SYNC_SCANNED = "sync_scanned";
    public static final String SYNC_FINISHED = "sync_finished";
    public static final String SYNC_ERROR = "sync_error";

    /** The job id of the sync: the app's own jobs are 1 (recommendations) and 2 (data cleanup). */
    private static final int SYNC_JOB_ID = 3;
    private static final long SYNC_PERIOD_MS = TimeUnit.DAYS.toMillis(1);

    /** The input's channels, as they are now. */
    public abstract List<Channel> getChannels() throws Exception;

    /** The programs of the stored channel that run between the two times. */
    public abstract List<Program> getProgramsForChannel(Uri channelUri, Channel channel, long startMs, long endMs)
            throws Exception;

    /** Schedules a sync of the input's channels by the job service, to run as soon as there is a network. */
    public static void requestImmediateSync(Context context, String inputId, ComponentName jobService) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(BUNDLE_KEY_INPUT_ID, inputId);
        JobInfo job = new JobInfo.Builder(SYNC_JOB_ID, jobService)
                .setExtras(extras)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        String inputId = params.getExtras().getString(BUNDLE_KEY_INPUT_ID);
        new Thread(() -> {
            try {
                sync(inputId);
                broadcast(inputId, SYNC_FINISHED, 0);
            } catch (Exception e) {
                Log.e(TAG, "Sync of " + inputId + " failed", e);
                broadcast(inputId, SYNC_ERROR, 0);
            }
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void sync(String inputId) throws Exception {
        ContentResolver resolver = getContentResolver();
        Uri inputChannels = TvContract.buildChannelsUriForInput(inputId);
        Map<String, Long> stored = new HashMap<>();
        try (Cursor cursor = resolver.query(inputChannels,
                new String[] {BaseColumns._ID, Channels.COLUMN_DISPLAY_NUMBER}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                stored.put(cursor.getString(1), cursor.getLong(0));
            }
        }
        int scanned = 0;
        for (Channel channel : getChannels()) {
            ContentValues values = channel.toContentValues();
            values.put(Channels.COLUMN_INPUT_ID, inputId);
            Long id = stored.remove(channel.getDisplayNumber());
            if (id == null) {
                resolver.insert(Channels.CONTENT_URI, values);
            } else {
                resolver.update(TvContract.buildChannelUri(id), values, null, null);
            }
            broadcast(inputId, SYNC_SCANNED, ++scanned);
        }
        for (long id : stored.values()) {
            resolver.delete(TvContract.buildProgramsUriForChannel(id), null, null);
            resolver.delete(TvContract.buildChannelUri(id), null, null);
        }
        long now = System.currentTimeMillis();
        try (Cursor cursor = resolver.query(inputChannels, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Channel channel = Channel.fromCursor(cursor);
                Uri channelUri = TvContract.buildChannelUri(channel.getId());
                List<Program> programs = getProgramsForChannel(channelUri, channel, now, now + SYNC_PERIOD_MS);
                ContentValues[] rows = new ContentValues[programs.size()];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = programs.get(i).toContentValues();
                    rows[i].put(TvContract.Programs.COLUMN_CHANNEL_ID, channel.getId());
                }
                resolver.delete(TvContract.buildProgramsUriForChannel(channelUri), null, null);
                resolver.bulkInsert(TvContract.Programs.CONTENT_URI, rows);
            }
        }
    }

    private void broadcast(String inputId, String status, int scanned) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SYNC_STATUS_CHANGED)
                .putExtra(BUNDLE_KEY_INPUT_ID, inputId)
                .putExtra(SYNC_STATUS, status)
                .putExtra(BUNDLE_KEY_CHANNELS_SCANNED, scanned));
    }
}
