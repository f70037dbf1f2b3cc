package com.vallenex.android;

/** Told by the application when the session it holds has to be let go. */
public interface SessionExpireListener {
    /** The session expired: the holder drops what it keeps of it and resyncs. */
    void release();

    /** The customer moved to another account: the holder logs out and keeps the user logged in. */
    void migrationRelease();
}
