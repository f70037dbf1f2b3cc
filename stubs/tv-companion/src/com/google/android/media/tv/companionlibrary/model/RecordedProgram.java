// Stand-in for the TV input companion library's RecordedProgram: a row of TvContract.RecordedPrograms.
package com.google.android.media.tv.companionlibrary.model;

import android.content.ContentValues;
import android.database.Cursor;

public final class RecordedProgram extends Row {
    private RecordedProgram(ContentValues values) {
        super(values);
    }

    /** The recorded program at the cursor's current row. */
    public static RecordedProgram fromCursor(Cursor cursor) {
        return new RecordedProgram(read(cursor));
    }
}
