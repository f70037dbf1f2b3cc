package com.vallenex.android.interfaces;

/** Content offered by several sources (channels, catch-up, on demand). */
public interface MultipleSources {
    CommonInfo[] getSources();
}
