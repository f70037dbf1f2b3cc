/*
 * Defines a WorkManager worker whose doWork only logs the call and reports success, so WorkManager
 * treats each run as complete and never retries it.
 */
package com.vallenex.itvfusion.tv.yourtv.recommendation;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.vallenex.android.utils.ItvLog;

public class UpdateWatchNextWorker extends Worker {

    private static final String TAG = "UpdateWatchNextWorker";

    public UpdateWatchNextWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        ItvLog.d(TAG, "doWork()");
        return ListenableWorker.Result.success();
    }
}
