package com.vallenex.android.interfaces;

/** A series content that has seasons. */
public interface Seasoned extends CommonInfo {
}
