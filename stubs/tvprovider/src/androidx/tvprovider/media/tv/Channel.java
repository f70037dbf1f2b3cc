// Stand-in for androidx.tvprovider's Channel (not served): a row of TvContract.Channels.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract.Channels;

/**
 * Keeps a channel as column values, from a cursor row or from the builder, which copies them on
 * build.
 */
public final class Channel extends TvRow {
    private Channel(ContentValues values) {
        super(values);
    }

    /** The channel at the cursor's current row. */
    public static Channel fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new Channel(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        /** One of TvContract.Channels' TYPE_ values. */
        public Builder setType(String type) {
            values.put(Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            values.put(Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(values));
        }
    }
}
