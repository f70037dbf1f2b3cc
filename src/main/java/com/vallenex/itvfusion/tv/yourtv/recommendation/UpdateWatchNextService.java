/*
 * Refreshes the Watch Next row from the "continue watching" VOD category. On Android O and later,
 * scheduleSyncingWatchNext runs the refresh directly, but only when given an Activity. On older
 * versions it starts this service, whose onStartCommand stops at once unless isOreoOrAbove()
 * reports true. recommendationsPromise waits for the session's ManagerHolder, loads the first
 * continue-watching category page, and hands a non-empty result to RecommendationUpdater on the
 * serial pipeline. When a service is passed in, every path through it ends with stopSelf.
 */
package com.vallenex.itvfusion.tv.yourtv.recommendation;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class UpdateWatchNextService extends Service {

    public static void scheduleSyncingWatchNext(final Context context) {
        ItvLog.d(TAG, "scheduleSyncingWatchNext()");
        Intent intent = new Intent(context, UpdateWatchNextService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later, any context that is not an Activity results in no work at all.
                if (context instanceof Activity) {
                    final RecommendationUpdater recommendationUpdater = new RecommendationUpdater(context);
                    recommendationsPromise(recommendationUpdater, (Activity)context, null);
                }
            } else {
                context.startService(intent);
            }
        } catch (IllegalStateException e) {
            // Thrown if apps are in the background and the caller's app targets API level 26+
            ItvLog.d(TAG, "Service can't be started from background");
        }
    }

    private static final String TAG = "UpdateWatchNextService";
    private static final String TAG_WORKER = "UpdateWatchNextWorker";
    private RecommendationUpdater mRecommendationUpdater;

    @Override
    public void onCreate() {
        super.onCreate();
        mRecommendationUpdater = new RecommendationUpdater(this);
        ItvFusionApp.getInstance().onClientCreated(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ItvLog.d(TAG, "Starting service");
        // START_NOT_STICKY keeps the system from recreating the service after it is killed; each
        // sync needs a fresh start call.
        if (!RecommendationUpdater.isOreoOrAbove()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        recommendationsPromise(mRecommendationUpdater, null, this);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        ItvLog.d(TAG, "Stopping service");
        super.onDestroy();
    }

    /**
     * Called with exactly one of activity or service. If both are given, the service wins for the
     * lifetime binding, and only the service is stopped when the work ends.
     */
    public static void recommendationsPromise(RecommendationUpdater mRecommendationUpdater, Activity activity, Service service) {
        ItvSession session = ItvSession.getInstance();
        final Promise.Fragile fragile;
        if (service != null) {
            fragile = Promise.Fragile.from(service);
        } else {
            fragile = Promise.Fragile.from(activity);
        }
        // Carries the holder from the promise lambda to the later pipeline task, which needs it to
        // check recommendations again before populating.
        final AtomicReference<ManagerHolder> managerRef = new AtomicReference<>();
        Promise p = session.home().alsoPromise((Functions.F1<Promise<List<List<CommonInfo>>>, ManagerHolder>) mHolder -> {
            managerRef.set(mHolder);
            if (mHolder.recommendations != null) {
                List<ItvParentObject> catArray = mHolder.recommendations.getAllSubCategories();
                for (ItvParentObject category : catArray) {
                    if (VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(category)) {
                        // Only the first matching category is used. Its page is wrapped in a
                        // one-element list so the result matches List<List<CommonInfo>>.
                        return category.getPagingPromise().then(a -> Collections.singletonList(a));
                    }
                }
                // No recommendations, or no continue-watching category, resolves to an empty list,
                // which onArrival treats as nothing to show.
                return Promise.forValue(Collections.EMPTY_LIST);
            } else {
                return Promise.forValue(Collections.EMPTY_LIST);
            }
        });

        p.subscribe(new Promise.UICallback<List<List<CommonInfo>>>(fragile) {
            @Override
            protected void onArrival(final List<List<CommonInfo>> list) {
                // An empty result (as judged by RecommendationUpdater.isEmpty) skips the update
                // and just ends the service.
                if (RecommendationUpdater.isEmpty(list)) {
                    ItvLog.d(TAG, "Received empty continue watching value=" + list);
                    if (service != null) {
                        service.stopSelf();
                    }
                } else {
                    ItvSession session = ItvSession.getInstance();
                    // Population runs on the serial pipeline at CRITICAL priority. Exceptions are
                    // caught so that stopSelf below is always reached.
                    session.getBus().serial.submit( new Pipeline.Task(() -> {
                        try {
                            ManagerHolder holder = managerRef.get();
                            if (holder.recommendations != null) {
                                // list.get(0) is the single continue-watching page built above.
                                mRecommendationUpdater.populateWatchNextRecommendations(list.get(0), holder);
                            } else {
                                ItvLog.d(TAG, "ManagerHolder.recommendations is null");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (service != null) {
                            service.stopSelf();
                        }
                        return null;
                    }, Pipeline.Priority.CRITICAL));
                }
            }

            @Override
            protected void onError(final Exception exception) {
                // Errors are only logged, and the service is stopped so it does not stay running.
                ItvLog.d(TAG, "Can't show recommendations!", exception);
                if (service != null) {
                    service.stopSelf();
                }
            }
        });
    }
}
