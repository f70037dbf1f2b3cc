/*
 * Robolectric unit tests for two list behaviours. CustomObjectAdapter.replaceAll sends only range
 * events for the items that differ, or clears and refills when asked to. SourcedListRow.replaceAll
 * applies items only once the main looper runs, and its pending replacement is dropped by
 * removeRunnables.
 */
package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RowListsTest {
    /**
     * A selector that answers null for every item, enough to build adapters whose items are never
     * bound to views.
     */
    private static final PresenterSelector NONE = new PresenterSelector() {
        @Override
        public Presenter getPresenter(Object item) {
            return null;
        }
    };

    /**
     * Copies the adapter's items by index, so the contents can be compared with a list by equals.
     */
    private static List<Object> items(ObjectAdapter adapter) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) {
            list.add(adapter.get(i));
        }
        return list;
    }

    /** A list replaced in place tells the grid only what changed, so its selection stays; a cleared one starts over. */
    @Test
    public void replaceAllInPlaceOrAfresh() {
        CustomObjectAdapter adapter = new CustomObjectAdapter(NONE);
        adapter.replaceAll(Arrays.asList("a", "x"));
        List<String> events = new ArrayList<>();
        // Each notification is recorded as text, so the order and the start+count of the ranges
        // can be asserted exactly.
        adapter.registerObserver(new ObjectAdapter.DataObserver() {
            @Override
            public void onChanged() {
                events.add("all");
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                events.add("changed " + start + "+" + count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                events.add("inserted " + start + "+" + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                events.add("removed " + start + "+" + count);
            }
        });

        adapter.replaceAll(Arrays.asList("a", "b", "c"));
        assertEquals(Arrays.asList("a", "b", "c"), items(adapter));
        // From [a, x] to [a, b, c]: index 0 is equal and sends nothing; x becomes b at index 1
        // (changed 1+1); c is appended at index 2 (inserted 2+1).
        assertEquals(Arrays.asList("changed 1+1", "inserted 2+1"), events);

        events.clear();
        adapter.replaceAll(Collections.singletonList("a"));
        // From [a, b, c] to [a]: the two trailing items go from index 1 as a single range.
        assertEquals(Collections.singletonList("removed 1+2"), events);

        events.clear();
        adapter.replaceAll(Arrays.asList("a", "d"), true);
        assertEquals(Arrays.asList("a", "d"), items(adapter));
        // With the flag, the old single item is removed and both new ones are inserted, even
        // though "a" stays at index 0.
        assertEquals(Arrays.asList("removed 0+1", "inserted 0+2"), events);
    }

    /** A row's late items land after the pass that asked for them, unless the screen stopped first. */
    @Test
    public void sourcedRowReplacesLaterUnlessDropped() {
        SourcedListRow row = new SourcedListRow(new HeaderItem("row"), new CustomObjectAdapter(NONE));
        row.replaceAll(Arrays.asList("a", "b"));
        // The replacement is queued on the main looper, so the adapter is still empty until it
        // idles.
        assertEquals(0, row.getCustomObjectAdapter().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, row.indexOf("b"));

        row.replaceAll(Collections.emptyList());
        // Dropping the queued runnables discards the empty list, so the row keeps a and b and its
        // size stays 2.
        SourcedListRow.removeRunnables();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, row.getCustomObjectAdapter().size());
    }
}
