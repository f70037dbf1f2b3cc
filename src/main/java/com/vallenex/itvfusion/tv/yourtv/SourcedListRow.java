package com.vallenex.itvfusion.tv.yourtv;

import android.os.Handler;
import android.os.Looper;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import java.util.List;

/**
 * A list row whose items come from a source that arrives later; the row replaces its items on the
 * main thread, after the pass that asked for it, so a row being laid out is not changed under it.
 */
public class SourcedListRow extends ListRow {
    private static final Object TOKEN = new Object();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public SourcedListRow(ObjectAdapter adapter) {
        super(adapter);
    }

    public SourcedListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }

    public SourcedListRow(long id, HeaderItem header, ObjectAdapter adapter) {
        super(id, header, adapter);
    }

    public CustomObjectAdapter getCustomObjectAdapter() {
        return (CustomObjectAdapter) getAdapter();
    }

    public int indexOf(Object item) {
        return getCustomObjectAdapter().indexOf(item);
    }

    public void replaceAll(List<?> items) {
        HANDLER.postAtTime(() -> getCustomObjectAdapter().replaceAll(items), TOKEN, android.os.SystemClock.uptimeMillis());
    }

    /** Drops the replacements that have not run yet (the screen is going away). */
    public static void removeRunnables() {
        HANDLER.removeCallbacksAndMessages(TOKEN);
    }
}
