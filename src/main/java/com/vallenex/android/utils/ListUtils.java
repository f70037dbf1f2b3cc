package com.vallenex.android.utils;

import com.vallenex.android.interfaces.CommonInfo;

import java.util.Collection;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    /** The index of the first item with the uri, or -1. */
    public static int indexOfUri(List<? extends CommonInfo> items, String uri) {
        if (items != null && uri != null) {
            for (int i = 0; i < items.size(); i++) {
                CommonInfo item = items.get(i);
                if (item != null && uri.equals(item.getUri())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** A long folded into an int, as Long.hashCode does. */
    public static int getLongHash(long value) {
        return Long.hashCode(value);
    }
}
