// Part of the stand-in for the TV input companion library: a row of a TvContract table, held as its column values.
package com.google.android.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;
import android.provider.BaseColumns;

abstract class Row {
    /** The column of the input's own data: the same name in each TvContract table. */
    static final String DATA = TvContract.Programs.COLUMN_INTERNAL_PROVIDER_DATA;

    final ContentValues values;

    Row(ContentValues values) {
        this.values = values;
    }

    static ContentValues read(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return values;
    }

    /** The row's id, or -1 when it has not been stored. */
    public long getId() {
        Long id = values.getAsLong(BaseColumns._ID);
        return id == null ? -1 : id;
    }

    /** The data the input keeps with the row (empty when it keeps none). */
    public InternalProviderData getInternalProviderData() {
        return new InternalProviderData(values.getAsByteArray(DATA));
    }

    /** The row's columns, for ContentResolver.insert or update. */
    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
