package com.vallenex.android.interfaces;

/** A per-session manager held once per class; cleanup() releases it when the session ends. */
public interface Singleton {
    /** The class under which the instance is held. */
    Class<? extends Singleton> hashClass();

    void cleanup();
}
