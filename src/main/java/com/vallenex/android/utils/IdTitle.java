package com.vallenex.android.utils;

/** An id with its display title, such as a device that holds a stream. */
public class IdTitle {
    public final String id;
    public final String title;

    public IdTitle(String id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
