package com.vallenex.itvfusion.tv.yourtv.recommendation;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.SyncAdapter;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Publishes the app's rows on the Android TV home screen (Android O and above): the app's preview channel, whose
 * programs are the first on-demand stripe's items, and the Watch Next row, filled from the continue-watching stripe.
 * Remembers when it last ran and with which parental state, so that RecommendationService can schedule the next run.
 */
public class RecommendationUpdater {
    private static final String TAG = "RecommendationUpdater";

    /** Below this time since the last update, the next scheduled update may wait. */
    public static final long FORCE_UPDATE_MIN_PERIOD = TimeUnit.MINUTES.toMillis(30);

    private static final String PREFS = "recommendations";
    private static final String LAST_UPDATED = "last_updated";
    private static final String LAST_PARENTAL_LOCKED = "last_parental_locked";
    /** The flag of a Watch Next row that the user added himself (RecommendationService.addUserFavoriteToWatchNext). */
    private static final long USER_FAVORITE_FLAG = 2;
    private static final int MAX_PREVIEW_PROGRAMS = 20;
    private static final long HOME_TIMEOUT_SECONDS = 60;

    private final Context mContext;

    public RecommendationUpdater(Context context) {
        mContext = context.getApplicationContext();
    }

    public static boolean isOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** True when there is no page of items, or its first page is empty. */
    public static boolean isEmpty(List<List<CommonInfo>> pages) {
        return pages == null || pages.isEmpty() || pages.get(0) == null || pages.get(0).isEmpty();
    }

    /** The row of the program: a Watch Next program, or a preview program. */
    public static Uri buildProgramUri(long programId, boolean watchNext) {
        return watchNext ? TvContract.buildWatchNextProgramUri(programId) : TvContract.buildPreviewProgramUri(programId);
    }

    /** The app's preview channel of the name (null: the app's name), or null when it has none. */
    public static Channel findRecommendationChannel(Context context, String displayName) {
        String name = displayName != null ? displayName : context.getString(R.string.app_name);
        try (Cursor cursor = context.getContentResolver().query(TvContract.Channels.CONTENT_URI, null,
                TvContract.Channels.COLUMN_TYPE + "=? AND " + TvContract.Channels.COLUMN_DISPLAY_NAME + "=?",
                new String[] {TvContract.Channels.TYPE_PREVIEW, name}, null)) {
            return cursor != null && cursor.moveToFirst() ? Channel.fromCursor(cursor) : null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static long getLastUpdatedTimestamp(Context context) {
        return prefs(context).getLong(LAST_UPDATED, 0);
    }

    public static void setLastUpdatedNow(Context context) {
        prefs(context).edit().putLong(LAST_UPDATED, System.currentTimeMillis()).apply();
    }

    public static boolean getLastUpdatedParentalFlag(Context context) {
        return prefs(context).getBoolean(LAST_PARENTAL_LOCKED, false);
    }

    public static void setLastUpdatedParentalFlag(Context context, boolean locked) {
        prefs(context).edit().putBoolean(LAST_PARENTAL_LOCKED, locked).apply();
    }

    /**
     * On the serial pipeline: the preview channel gets the first on-demand stripe's items, Watch Next the
     * continue-watching stripe's; then done runs, whatever failed.
     */
    public void updateRecommendations(Runnable done) {
        ItvSession session = ItvSession.getInstance();
        session.getBus().serial.submit(new Pipeline.Task<>(() -> {
            try {
                if (isOreoOrAbove()) {
                    ManagerHolder holder = SyncAdapter.valueForPromise(session.home(), HOME_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    if (holder.recommendations != null) {
                        for (ItvParentObject category : holder.recommendations.getAllSubCategories()) {
                            if (typeOf(category) == VodStorefrontManager.StripeType.FIXED_VOD) {
                                populatePreviewPrograms(items(category));
                                break;
                            }
                        }
                        for (ItvParentObject category : holder.recommendations.getAllSubCategories()) {
                            if (VodStorefrontManager.VodStorefrontParentCategory.isContinueWatching(category)) {
                                populateWatchNextRecommendations(items(category), holder);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ItvLog.e(TAG, "updateRecommendations() failed", e);
            }
            done.run();
            return null;
        }, Pipeline.Priority.CRITICAL));
    }

    private static VodStorefrontManager.StripeType typeOf(ItvParentObject category) {
        return category instanceof VodStorefrontManager.VodStorefrontCategoryStripe
                ? ((VodStorefrontManager.VodStorefrontCategoryStripe) category).getStripeType() : null;
    }

    private static List<CommonInfo> items(ItvParentObject category) throws Exception {
        List<CommonInfo> items = SyncAdapter.valueForPromise(category.getPagingPromise(), HOME_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return items != null ? items : Collections.emptyList();
    }

    /** The app's preview channel (made when missing) shows the items, in place of the programs it had. */
    private void populatePreviewPrograms(List<CommonInfo> items) {
        ContentResolver resolver = mContext.getContentResolver();
        Channel channel = findRecommendationChannel(mContext, null);
        long channelId = channel != null ? channel.getId() : ContentUris.parseId(resolver.insert(TvContract.Channels.CONTENT_URI,
                new Channel.Builder().setType(TvContract.Channels.TYPE_PREVIEW)
                        .setDisplayName(mContext.getString(R.string.app_name)).build().toContentValues()));
        resolver.delete(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null);
        for (CommonInfo item : items.subList(0, Math.min(items.size(), MAX_PREVIEW_PROGRAMS))) {
            resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, new PreviewProgram.Builder()
                    .setChannelId(channelId)
                    .setType(programType(item))
                    .setTitle(item.getTitle())
                    .setInternalProviderId(item.getContentId())
                    .setIntentUri(intentUri(item))
                    .build().toContentValues());
        }
        ItvLog.d(TAG, "preview programs: " + items.size());
    }

    /**
     * The Watch Next row shows the items to continue, in place of the rows the app added before; the rows the user
     * added himself stay.
     */
    public void populateWatchNextRecommendations(List<CommonInfo> items, ManagerHolder holder) {
        if (!isOreoOrAbove()) {
            return;
        }
        ContentResolver resolver = mContext.getContentResolver();
        resolver.delete(TvContract.WatchNextPrograms.CONTENT_URI,
                "ifnull(" + TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1 + ", 0)!=?",
                new String[] {String.valueOf(USER_FAVORITE_FLAG)});
        long now = System.currentTimeMillis();
        for (CommonInfo item : items) {
            WatchNextProgram.Builder builder = new WatchNextProgram.Builder()
                    .setWatchNextType(TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                    .setType(programType(item))
                    .setTitle(item.getTitle())
                    .setInternalProviderId(item.getContentId())
                    .setIntentUri(intentUri(item))
                    .setLastEngagementTimeUtcMillis(now);
            if (item instanceof Playable) {
                Playable playable = (Playable) item;
                builder.setLastPlaybackPositionMillis((int) TimeUnit.SECONDS.toMillis(playable.getPosition()))
                        .setDurationMillis((int) TimeUnit.SECONDS.toMillis(playable.getDuration()));
            }
            resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, builder.build().toContentValues());
        }
        ItvLog.d(TAG, "watch next programs: " + items.size());
    }

    private static int programType(CommonInfo item) {
        return item.getType() == ItvObjectType.EPISODE ? TvContract.PreviewPrograms.TYPE_TV_EPISODE
                : TvContract.PreviewPrograms.TYPE_MOVIE;
    }

    /** What the launcher starts for the item: the app's recommendation action with the item's uri. */
    private Uri intentUri(CommonInfo item) {
        Intent intent = new Intent(RecommendationService.LAUNCHER_RECOMMENDATION_ACTION)
                .setPackage(mContext.getPackageName())
                .putExtra(RecommendationService.MOVIE_URI, item.getUri());
        return Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
    }
}
