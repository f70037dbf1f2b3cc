package com.vallenex.android;

import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.configurables.StripeItemParent;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.HopelessFuture;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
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

    /** Fetches pages and joins them. */
    public interface PageFactory<T> {
        /** The page: pageSize items from the page's first index (the count of items left out so far goes along). */
        Promise<T> getNextPagePromise(PagerPromise<T> pager, int page, int pageSize, T currentContent,
                                      AtomicInteger skippedItemsCount);

        T accumulate(T pageData, T collected);

        int size(T data);

        /** What the content depends on, for content asked at that time; content asked under another state is stale. */
        Object getState(long lastRequestedTime);

        /** Told after each page, with the content so far. */
        default void contentUpdated(T content, PagerPromise<T> pagerPromise) {
        }
    }

    /**
     * A factory whose pages come from a suspend function, run on the network pipeline. suspendGetPage is declared
     * here with its Continuation, so that Kotlin factories override it as a suspend function and may take the
     * content and count as nullable or not.
     */
    public abstract static class SuspendPageFactory<T> implements PageFactory<T> {
        protected final ItvSession session;
        protected final Cacheable.Parent<?> parentObject;
        private Long state;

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

        public abstract Object suspendGetPage(int page, int pageSize, T currentContent, AtomicInteger skippedItemsCount,
                                              Continuation<? super T> continuation);

        @Override
        public Promise<T> getNextPagePromise(PagerPromise<T> pager, int page, int pageSize, T currentContent,
                                             AtomicInteger skippedItemsCount) {
            return session.getBus().network.makePromise(() -> Promise.forValue(BuildersKt.runBlocking(
                    EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> suspendGetPage(page, pageSize, currentContent, skippedItemsCount, continuation))));
        }

        /** A new state each time the parent's children expired since the request. */
        @Override
        public synchronized Object getState(long lastRequestedTime) {
            if (state == null || parentObject.isExpired(lastRequestedTime)) {
                state = System.currentTimeMillis();
            }
            return state;
        }
    }

    /** A factory of a parent's items, which parental control filters while it is locked. */
    public abstract static class BasePageFactory<T> extends SuspendPageFactory<T> {
        public BasePageFactory(ItvSession session, Cacheable.Parent<?> parentObject) {
            super(session, parentObject);
        }

        public boolean getFilterRestricted() {
            ParentalControlManager parental = session.getParental();
            return parental != null && parental.isLocked();
        }

        /** What the items depend on besides the parent: the parental lock. */
        public Object getBaseState() {
            return getFilterRestricted();
        }

        @Override
        public synchronized Object getState(long lastRequestedTime) {
            return getBaseState() + "/" + super.getState(lastRequestedTime);
        }
    }

    /** The items of a category (its uri, a collection), asked page by page and added after one another. */
    public static class CategoryPageFactory extends BasePageFactory<List<CommonInfo>> {
        public CategoryPageFactory(ItvSession session, ItvParentObject parentObject) {
            super(session, parentObject);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Object suspendGetPage(int page, int pageSize, List<CommonInfo> currentContent,
                                     AtomicInteger skippedItemsCount, Continuation<? super List<CommonInfo>> continuation) {
            return PagerPages.categoryPage(session, (ItvParentObject) parentObject, getFilterRestricted(), page, pageSize,
                    (Continuation) continuation);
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
    }

    /**
     * One page of a category's items (its collection): Kotlin callers call it as the suspend function
     * suspendGetPage(session, parent, filterRestricted, page, pageSize).
     */
    public static final SuspendGetPage suspendGetPage = new SuspendGetPage();

    /**
     * The items of a category as the poster grid ("see all") pages them: each page a VodFilterResult without
     * filters, added after one another. The category's kind says where they come from (PagerPages.gopPage).
     */
    public static class CategoryGOPPageFactory extends BasePageFactory<VodFilterResult> {
        public CategoryGOPPageFactory(ItvSession session, ItvParentObject category) {
            super(session, category);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Object suspendGetPage(int page, int pageSize, VodFilterResult currentContent,
                                     AtomicInteger skippedItemsCount, Continuation<? super VodFilterResult> continuation) {
            return PagerPages.gopPage(session, (ItvParentObject) parentObject, getFilterRestricted(), page, pageSize,
                    (Continuation) continuation);
        }

        /** The titles of both, the count and filters of the newer page, the filter groups of the first. */
        @Override
        public VodFilterResult accumulate(VodFilterResult pageData, VodFilterResult collected) {
            List<CommonInfo> all = new ArrayList<>(collected.getFilteredVodList());
            all.addAll(pageData.getFilteredVodList());
            return new VodFilterResult(all, pageData.getMatchingVodCount(), pageData.getActiveVodFilters(),
                    collected.getFilterGroups());
        }

        @Override
        public int size(VodFilterResult data) {
            return data.getFilteredVodList().size();
        }
    }

    /** The operator's apps in the grid. */
    public static class AppItemGOPPageFactory extends CategoryGOPPageFactory {
        public AppItemGOPPageFactory(ItvSession session, ItvParentObject appLibraryRoot) {
            super(session, appLibraryRoot);
        }
    }

    /** The items of a mixed stripe in the grid. */
    public static class MixedStripeGOPPagerFactory extends CategoryGOPPageFactory {
        public MixedStripeGOPPagerFactory(ItvSession session, StripeItemParent parent) {
            super(session, parent);
        }
    }

    /**
     * The filtered catalogue of a filter stripe: the titles with any of the applied filters, which the screen
     * changes in place (the content is stale once they differ from those it was asked with). The first page also
     * brings the filter groups.
     */
    public static class VodFilterPageFactory extends CategoryGOPPageFactory {
        private final List<VodFilterItem> appliedFilters;

        public VodFilterPageFactory(ItvSession session, ItvParentObject category, List<VodFilterItem> appliedFilters) {
            super(session, category);
            this.appliedFilters = appliedFilters;
        }

        private synchronized List<String> getTags() {
            List<String> tags = new ArrayList<>();
            for (VodFilterItem item : appliedFilters) {
                tags.add(item.getId());
            }
            return tags;
        }

        @Override
        public Object getBaseState() {
            return super.getBaseState() + "/" + getTags();
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Object suspendGetPage(int page, int pageSize, VodFilterResult currentContent,
                                     AtomicInteger skippedItemsCount, Continuation<? super VodFilterResult> continuation) {
            return PagerPages.filterPage(session, (ItvParentObject) parentObject, getFilterRestricted(), getTags(), page,
                    pageSize, (Continuation) continuation);
        }
    }

    /** A factory that never has a page: the content is empty. */
    public static <T> PageFactory<T> emptyPageFactory() {
        return new PageFactory<T>() {
            @Override
            public Promise<T> getNextPagePromise(PagerPromise<T> pager, int page, int pageSize, T currentContent,
                                                 AtomicInteger skippedItemsCount) {
                @SuppressWarnings("unchecked") T empty = (T) new ArrayList<>();
                return Promise.forValue(empty);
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

    /** What came is stale: what it depends on (the factory's state) changed since it was asked. */
    public synchronized boolean isExpired() {
        if (responseTime == 0) {
            return false;
        }
        Object state = factory.getState(requestTime);
        return state != null ? !state.equals(requestState) : requestState != null;
    }

    // ---------------------------------------------------------------- loading

    @Override
    public Promise<T> subscribe(Pipeline.Priority priority, Callback<? super T> callback) {
        checkInvalidate();
        super.subscribe(priority, callback);
        startIfIdle(priority);
        return this;
    }

    @Override
    public Promise<T> subscribeRecurring(Callback<? super T> callback) {
        checkInvalidate();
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
        synchronized (this) {
            maxHitIndex = Math.max(maxHitIndex, index);
        }
        loadPageOfHit();
    }

    /** The next page when the furthest hit item is near the end; a hit while a page loads counts once it came. */
    private void loadPageOfHit() {
        int next;
        synchronized (this) {
            if (loading || endPageFetched || content == null) {
                return;
            }
            int available = allowPageNormalization ? getFirstItemIndex(requestedPageNumber + 1) : factory.size(content);
            if (maxHitIndex < available - minRemainingItems) {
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
            if (page == 0 || current == null) {
                requestTime = System.currentTimeMillis();
                requestState = factory.getState(requestTime);
            }
        }
        factory.getNextPagePromise(this, page, getPageSize(page), current, skippedItemsCount).subscribe(priority,
                new Callback<T>() {
                    @Override
                    protected void onArrival(T pageData) {
                        T all;
                        synchronized (PagerPromise.this) {
                            if (gen != generation) {
                                return;
                            }
                            all = page == 0 || current == null ? pageData : factory.accumulate(pageData, current);
                            content = all;
                            requestedPageNumber = page;
                            endPageFetched = isEndOfPageReached(factory.size(pageData), getPageSize(page), page);
                            responseTime = System.currentTimeMillis();
                            loading = false;
                        }
                        sendResult(new Present<>(all));
                        factory.contentUpdated(all, PagerPromise.this);
                        loadPageOfHit();
                    }

                    @Override
                    protected void onError(Exception cause) {
                        ItvLog.w(TAG, "page " + page + " of " + getTag() + " failed: " + cause);
                        synchronized (PagerPromise.this) {
                            if (gen != generation) {
                                return;
                            }
                            loading = false;
                        }
                        sendResult(new HopelessFuture<>(cause));
                    }
                });
    }

    /** Each page replaces the content delivered before it: the recurring subscribers get every one. */
    @Override
    protected void sendResult(Future<T> future) {
        super.forgetResult(Amnesia.FULL);
        super.sendResult(future);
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
