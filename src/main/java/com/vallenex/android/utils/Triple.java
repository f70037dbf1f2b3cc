/*
 * Holds three values of independent types in public final fields; of is a shorthand for the
 * constructor that infers the types.
 */
package com.vallenex.android.utils;

/** Three values held together. */
public class Triple<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triple<A, B, C> of(A first, B second, C third) {
        return new Triple<>(first, second, third);
    }
}
