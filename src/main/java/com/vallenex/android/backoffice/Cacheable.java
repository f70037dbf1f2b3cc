package com.vallenex.android.backoffice;

import com.vallenex.android.utils.async.Promise;

/** Content kept for a while after the backend gave it: whether a response of the time (ms) is stale now. */
public interface Cacheable {
    /** How long a response stays fresh by default. */
    long DEFAULT_LIFETIME_MILLIS = 10 * 60 * 1000L;

    /** Stale once the default lifetime has passed since the response. */
    Cacheable DEFAULT = responseTime -> responseTime + DEFAULT_LIFETIME_MILLIS <= System.currentTimeMillis();

    boolean isExpired(long responseTime);

    /** What has children that come through a paging promise: they are stale as the parent says, or dropped at once. */
    interface Parent<T> extends Cacheable {
        Promise<? extends T> getPagingPromise();

        void invalidateChildren();
    }
}
