// Stand-in for the TV input companion library's Program: a row of TvContract.Programs.
package com.google.android.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract.Programs;

/**
 * Keeps a program as column values from a cursor or the builder, which copies them on build; an
 * unset start time reads as 0.
 */
public final class Program extends Row {
    private Program(ContentValues values) {
        super(values);
    }

    /** The program at the cursor's current row. */
    public static Program fromCursor(Cursor cursor) {
        return new Program(read(cursor));
    }

    public long getStartTimeUtcMillis() {
        Long time = values.getAsLong(Programs.COLUMN_START_TIME_UTC_MILLIS);
        return time == null ? 0 : time;
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setTitle(String title) {
            values.put(Programs.COLUMN_TITLE, title);
            return this;
        }

        public Builder setStartTimeUtcMillis(long timeMs) {
            values.put(Programs.COLUMN_START_TIME_UTC_MILLIS, timeMs);
            return this;
        }

        public Builder setEndTimeUtcMillis(long timeMs) {
            values.put(Programs.COLUMN_END_TIME_UTC_MILLIS, timeMs);
            return this;
        }

        public Builder setInternalProviderData(InternalProviderData data) {
            values.put(DATA, data.toBytes());
            return this;
        }

        public Program build() {
            return new Program(new ContentValues(values));
        }
    }
}
