package com.vallenex.android.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Small function types shared by the app, with the helpers that use them. */
public final class Functions {
    private Functions() {
    }

    /** A function of one argument: R apply(A). */
    public interface F1<R, A> {
        R apply(A arg);
    }

    /** A function of an array of arguments: R apply(A[]). */
    public interface FN<R, A> {
        R apply(A[] args);
    }

    public interface Consumer<T> {
        void accept(T value);
    }

    public interface Predicate<T> {
        boolean test(T value);
    }

    /** Null-safe equality. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The items, in order, for which the function answers true. */
    public static <T> List<T> filter(F1<Boolean, T> keep, Collection<T> items) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (Boolean.TRUE.equals(keep.apply(item))) {
                result.add(item);
            }
        }
        return result;
    }
}
