package com.vallenex.android;

import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.HopelessFuture;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * A promise of a list that comes in pages: the first page when someone subscribes, the next one when an item
 * near the end of what came is hit (itemHit), each added to what came before. Every page delivers the whole
 * content so far. Its factory fetches a page and says how pages add up; the content expires with what the
 * factory's parent says.
 */
public class PagerPromise<T> extends Promise<T> {
    private static final String TAG = "PagerPromise";
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final int DEFAULT_MIN_REMAINING_ITEMS = 5;

    /**
     * Fetches pages and joins them. suspendGetPage is a suspend function for Kotlin factories (its
     * Continuation is the coroutine's), declared here so that they may take the counts as nullable or not.
     */
    public interface PageFactory<T> {
        Object suspendGetPage(int page, int pageSize, T currentContent, AtomicInteger skippedItemsCount,
                              Continuation<? super T> continuation);

        T accumulate(T pageData, T collected);

        int size(T data);

        /** Told after each page, with the content so far. */
        void contentUpdated(T content, PagerPromise<T> pagerPromise);

        boolean isExpired(long responseTime);

        /** What the content depends on, as of the last request; content fetched under another state is stale. */
        Object getState(long lastRequestedTime);
    }

    /** A factory of a parent (a stripe, a category): its content expires when the parent says so. */
    public abstract static class SuspendPageFactory<T> implements PageFactory<T> {
        protected final ItvSession session;
        protected final Cacheable.Parent<?> parentObject;

        public SuspendPageFactory(ItvSession session, Cacheable.Parent<?> parentObject) {
            this.session = session;
            this.parentObject = parentObject;
        }

        public ItvSession getSession() {
            return session;
        }

        public Cacheable.Parent<?> getParentObject() {
            return parentObject;
        }

        @Override
        public void contentUpdated(T content, PagerPromise<T> pagerPromise) {
        }

        @Override
        public boolean isExpired(long responseTime) {
            return parentObject.isExpired(responseTime);
        }

        @Override
        public Object getState(long lastRequestedTime) {
            return null;
        }
    }

    /** A factory of lists: pages are added after one another. */
    public abstract static class BasePageFactory extends SuspendPageFactory<List<CommonInfo>> {
        public BasePageFactory(ItvSession session, Cacheable.Parent<?> parentObject) {
            super(session, parentObject);
        }

        @Override
        public List<CommonInfo> accumulate(List<CommonInfo> pageData, List<CommonInfo> collected) {
            List<CommonInfo> all = new ArrayList<>(collected.size() + pageData.size());
            all.addAll(collected);
            all.addAll(pageData);
            return all;
        }

        @Override
        public int size(List<CommonInfo> data) {
            return data.size();
        }

        /** Items that parental control hides are left out while it is locked. */
        public boolean getFilterRestricted() {
            ParentalControlManager parental = session.getParental();
            return parental != null && parental.isLocked();
        }

        /** The parent's state when a page was asked for: the parental lock, which decides what the pages hold. */
        public Object getBaseState() {
            return getFilterRestricted();
        }

        @Override
        public Object getState(long lastRequestedTime) {
            return getBaseState();
        }
    }

    /** The items of a category (a stripe's uri): its collection asked page by page. */
    public static class CategoryPageFactory extends BasePageFactory {
        public CategoryPageFactory(ItvSession session, ItvParentObject parentObject) {
            super(session, parentObject);
        }

        @Override
        public Object suspendGetPage(int page, int pageSize, List<CommonInfo> currentContent,
                                     AtomicInteger skippedItemsCount, Continuation<? super List<CommonInfo>> continuation) {
            return PagerPages.categoryPage(session, (ItvParentObject) parentObject, getFilterRestricted(), page, pageSize,
                    continuation);
        }
    }

    /** A factory that never has a page: the content is empty. */
    public static <T> PageFactory<T> emptyPageFactory() {
        return new PageFactory<T>() {
            @Override
            public Object suspendGetPage(int page, int pageSize, T currentContent, AtomicInteger skippedItemsCount,
                                         Continuation<? super T> continuation) {
                @SuppressWarnings("unchecked") T empty = (T) new ArrayList<>();
                return empty;
            }

            @Override
            public T accumulate(T pageData, T collected) {
                return collected;
            }

            @Override
            public int size(T data) {
                return 0;
            }

            @Override
            public void contentUpdated(T content, PagerPromise<T> pagerPromise) {
            }

            @Override
            public boolean isExpired(long responseTime) {
                return false;
            }

            @Override
            public Object getState(long lastRequestedTime) {
                return null;
            }
        };
    }

    protected final ItvSession session;
    private final PageFactory<T> factory;
    private final AtomicInteger skippedItemsCount = new AtomicInteger();
    private int pageSize = DEFAULT_PAGE_SIZE;
    private int minRemainingItems = DEFAULT_MIN_REMAINING_ITEMS;
    private boolean allowPageNormalization = true;

    private T content;
    private int requestedPageNumber = -1;
    private int maxHitIndex = -1;
    private boolean endPageFetched;
    private boolean loading;
    private int generation;
    private long requestTime;
    private long responseTime;
    private Object requestState;

    public PagerPromise(ItvSession session, PageFactory<T> factory) {
        this.session = session;
        this.factory = factory;
    }

    // ---------------------------------------------------------------- paging settings

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** The size of a page; with normalization on, later pages are as large as the first. */
    public int getPageSize(int page) {
        return pageSize;
    }

    /** Where a page starts in the content. */
    public int getFirstItemIndex(int page) {
        return page * pageSize;
    }

    public void setMinRemainingItems(int minRemainingItems) {
        this.minRemainingItems = minRemainingItems;
    }

    /** Off, a short page is taken as it is: the next page is asked where the content ends, not where the page would. */
    public void setAllowPageNormalization(boolean allow) {
        this.allowPageNormalization = allow;
    }

    // ---------------------------------------------------------------- state

    public synchronized T getContent() {
        return content;
    }

    public synchronized int getRequestedPageNumber() {
        return requestedPageNumber;
    }

    public synchronized int getMaxHitIndex() {
        return maxHitIndex;
    }

    /** The last page has come: there is no further one to ask. */
    public synchronized boolean isEndPageFetched() {
        return endPageFetched;
    }

    /** As isEndPageFetched: the content is complete. */
    public synchronized boolean isEndPageReached() {
        return endPageFetched;
    }

    /** A page shorter than asked is the last one. */
    public boolean isEndOfPageReached(int valueSize, int pageSize, int pageNum) {
        return valueSize < pageSize;
    }

    /** What came is stale: the factory's parent says so, or what it depends on changed since it was asked. */
    public synchronized boolean isExpired() {
        if (responseTime == 0) {
            return false;
        }
        Object state = factory.getState(requestTime);
        return factory.isExpired(responseTime) || (state != null ? !state.equals(requestState) : requestState != null);
    }

    // ---------------------------------------------------------------- loading

    @Override
    public Promise<T> subscribe(Pipeline.Priority priority, Callback<? super T> callback) {
        super.subscribe(priority, callback);
        startIfIdle(priority);
        return this;
    }

    @Override
    public Promise<T> subscribeRecurring(Callback<? super T> callback) {
        super.subscribeRecurring(callback);
        startIfIdle(Pipeline.Priority.MEDIUM);
        return this;
    }

    @Override
    public void poke() {
        startIfIdle(Pipeline.Priority.MEDIUM);
    }

    private void startIfIdle(Pipeline.Priority priority) {
        synchronized (this) {
            if (content != null || loading || isFinished()) {
                return;
            }
        }
        loadPage(0, priority);
    }

    /** An item was shown: near the end of the content, the next page is asked. */
    public void itemHit(int index) {
        itemHit(index, getContent());
    }

    public void itemHit(int index, T currentContent) {
        int next;
        synchronized (this) {
            maxHitIndex = Math.max(maxHitIndex, index);
            if (loading || endPageFetched || content == null) {
                return;
            }
            int available = allowPageNormalization ? getFirstItemIndex(requestedPageNumber + 1) : factory.size(content);
            if (index < available - minRemainingItems) {
                return;
            }
            next = requestedPageNumber + 1;
        }
        loadPage(next, Pipeline.Priority.MEDIUM);
    }

    private void loadPage(int page, Pipeline.Priority priority) {
        final int gen;
        final T current;
        synchronized (this) {
            if (loading) {
                return;
            }
            loading = true;
            gen = generation;
            current = content;
            requestTime = System.currentTimeMillis();
            requestState = factory.getState(requestTime);
        }
        session.getBus().network.submit(new Pipeline.Task<>(() -> {
            try {
                T pageData = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, continuation) -> factory.suspendGetPage(page, getPageSize(page), current, skippedItemsCount,
                                continuation));
                T all;
                synchronized (this) {
                    if (gen != generation) {
                        return null;
                    }
                    all = page == 0 || current == null ? pageData : factory.accumulate(pageData, current);
                    content = all;
                    requestedPageNumber = page;
                    endPageFetched = isEndOfPageReached(factory.size(pageData), getPageSize(page), page);
                    responseTime = System.currentTimeMillis();
                    loading = false;
                }
                sendResult(new Present<>(all));
                factory.contentUpdated(all, this);
            } catch (Exception e) {
                ItvLog.w(TAG, "page " + page + " of " + getTag() + " failed: " + e);
                synchronized (this) {
                    if (gen != generation) {
                        return null;
                    }
                    loading = false;
                }
                sendResult(new HopelessFuture<>(e));
            }
            return null;
        }, priority));
    }

    /** Starts again from the first page. */
    public synchronized void resetPaging() {
        generation++;
        content = null;
        requestedPageNumber = -1;
        maxHitIndex = -1;
        endPageFetched = false;
        loading = false;
        responseTime = 0;
        skippedItemsCount.set(0);
    }

    @Override
    public void forgetResult(Amnesia mode) {
        boolean full;
        synchronized (this) {
            full = mode == Amnesia.FULL || (getFuture() instanceof HopelessFuture);
        }
        super.forgetResult(mode);
        if (full) {
            resetPaging();
        }
    }

    @Override
    public Promise<T> refresh(Pipeline.Priority urgency) {
        forgetResult(Amnesia.FULL);
        loadPage(0, urgency);
        return this;
    }

    /** Stale content is fetched again from the first page; true when that happened. */
    @Override
    public boolean checkRefresh() {
        if (isExpired()) {
            refresh(Pipeline.Priority.MEDIUM);
            return true;
        }
        return false;
    }

    /** Stale content is forgotten (the next subscription fetches it again); true when that happened. */
    public boolean checkInvalidate() {
        if (isExpired()) {
            forgetResult(Amnesia.FULL);
            return true;
        }
        return false;
    }
}
