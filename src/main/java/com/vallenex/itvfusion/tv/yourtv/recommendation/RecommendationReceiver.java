/*
 * Handles broadcasts for the launcher's recommendation rows. When the TV provider reports that a
 * preview program was added to Watch Next, the receiver flags that Watch Next entry as a user
 * favourite. Every other action reschedules the periodic recommendation sync job.
 */
package com.vallenex.itvfusion.tv.yourtv.recommendation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.vallenex.android.utils.ItvLog;

public class RecommendationReceiver extends BroadcastReceiver {
    private static final String TAG = "RecommendationReceiver";

    static final String SHOW_DETAILS = "com.vallenex.itvfusion.tv.yourtv.SHOW_DETAILS";
    private static final long INITIAL_DELAY = 5000;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ItvLog.d(TAG, "RecommendationReceiver initiated");
        final String action = intent.getAction();
        switch (action) {
            case "android.media.tv.action.PREVIEW_PROGRAM_ADDED_TO_WATCH_NEXT":
                // The Watch Next provider columns and this broadcast exist only from Android O, so
                // older devices ignore the action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A missing extra yields id 0, which is still passed on to the update.
                    long watchNextId = intent.getLongExtra("android.media.tv.extra.WATCH_NEXT_PROGRAM_ID", 0);
                    RecommendationService.addUserFavoriteToWatchNext(context, watchNextId);
                }
                break;
            default:
                // Rescheduling cancels and replaces the existing job, so repeated broadcasts never
                // stack up duplicate jobs.
                RecommendationService.scheduleSyncingRecommendations(context);
                break;
        }
    }
}
