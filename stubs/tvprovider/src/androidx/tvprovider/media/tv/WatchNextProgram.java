// Stand-in for androidx.tvprovider's WatchNextProgram (not served): a row of TvContract.WatchNextPrograms.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.WatchNextPrograms;

public final class WatchNextProgram extends TvRow {
    private WatchNextProgram(ContentValues values) {
        super(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setInternalProviderFlag1(long flag) {
            values.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1, flag);
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(values));
        }
    }
}
