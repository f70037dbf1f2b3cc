// Part of the stand-in for androidx.tvprovider (not served): a row of a TvContract table, held as its column values.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.provider.BaseColumns;

abstract class TvRow {
    final ContentValues values;

    TvRow(ContentValues values) {
        this.values = values;
    }

    /** The row's id, or -1 when it has not been stored. */
    public long getId() {
        Long id = values.getAsLong(BaseColumns._ID);
        return id == null ? -1 : id;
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
