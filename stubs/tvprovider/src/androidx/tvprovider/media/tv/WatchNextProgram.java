// Stand-in for androidx.tvprovider's WatchNextProgram (not served): a row of TvContract.WatchNextPrograms.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

/**
 * Only the builder makes a watch-next program here, copying its values on build;
 * androidx.tvprovider also reads one from a cursor, and its setIntentUri takes null where this one
 * throws.
 */
public final class WatchNextProgram extends TvRow {
    private WatchNextProgram(ContentValues values) {
        super(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        /** One of TvContract.WatchNextPrograms' WATCH_NEXT_TYPE_ values. */
        public Builder setWatchNextType(int type) {
            values.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, type);
            return this;
        }

        /** One of TvContract.WatchNextPrograms' TYPE_ values. */
        public Builder setType(int type) {
            values.put(WatchNextPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(WatchNextPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setInternalProviderId(String id) {
            values.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setIntentUri(Uri uri) {
            values.put(WatchNextPrograms.COLUMN_INTENT_URI, uri.toString());
            return this;
        }

        public Builder setLastEngagementTimeUtcMillis(long timeMs) {
            values.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, timeMs);
            return this;
        }

        public Builder setLastPlaybackPositionMillis(int positionMs) {
            values.put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, positionMs);
            return this;
        }

        public Builder setDurationMillis(int durationMs) {
            values.put(WatchNextPrograms.COLUMN_DURATION_MILLIS, durationMs);
            return this;
        }

        public Builder setInternalProviderFlag1(long flag) {
            values.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1, flag);
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(values));
        }
    }
}
