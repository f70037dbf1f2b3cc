// Stand-in for the TV input companion library's Channel: a row of TvContract.Channels.
package com.google.android.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract.Channels;

/**
 * Keeps a channel as column values, from a cursor row or from the builder, which copies them on
 * build.
 */
public final class Channel extends Row {
    private Channel(ContentValues values) {
        super(values);
    }

    /** The channel at the cursor's current row. */
    public static Channel fromCursor(Cursor cursor) {
        return new Channel(read(cursor));
    }

    public String getDisplayNumber() {
        return values.getAsString(Channels.COLUMN_DISPLAY_NUMBER);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setDisplayNumber(String displayNumber) {
            values.put(Channels.COLUMN_DISPLAY_NUMBER, displayNumber);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            values.put(Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setInternalProviderData(InternalProviderData data) {
            values.put(DATA, data.toBytes());
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(values));
        }
    }
}
