/*
 * Caches guide programs per lineup index in day-long chunks keyed by whole UTC days since the
 * epoch. For each chunk it keeps three arrays sized to the lineup: the program lists, a collected
 * flag, and the second of the last failure. The chunk getters create and hand out these live
 * arrays for filling, and setEpgBeingRequestedFor marks chunks as asked for. isEpgCollected and
 * isEpgBeingRequestedFor read the marks back after clipping each window to the manager's
 * minTime..maxTime. The program queries each rebuild a channel's list by merging its chunks in key
 * order, and every method that touches the maps is synchronized on this object.
 */
package com.vallenex.android.backoffice.tv;

import androidx.core.util.Pair;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The guide's programs kept in chunks of a day (UTC) per channel, within the guide's window (the manager's
 * minTime..maxTime). A chunk is collected once asked, even when the request failed; a failure is kept as the time
 * it happened, and the chunk is asked again once EXCEPTION_RETRY_SECONDS have passed. Subclasses give the work
 * that collects a window.
 */
public abstract class DailyEpgCacheProvider implements EpgCacheProvider {
    protected static final String TAG = "DailyEpgCacheProvider";
    /**
     * Keys come from floorDiv with this length, which ignores time zones, so a chunk runs from one
     * UTC midnight to the next.
     */
    private static final long CHUNK_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * A failed chunk still counts as collected until its failure is this many seconds old; after
     * that, isEpgCollected clears it so it is asked for again.
     */
    private static final long EXCEPTION_RETRY_SECONDS = 60;

    protected final ItvEdgeManager edgeManager;
    /**
     * Held weakly, so the cache does not keep the manager alive; once it is gone, minTime and
     * maxTime read 0, and any window starting at or after 0 clips to nothing.
     */
    private final WeakReference<EpgDataManager> manager;
    private final TvChannel[] lineup;
    /** [0]: the channel's guide ends before maxTime; [1]: it starts after minTime. */
    protected final boolean[][] endOfEpgReached;
    /**
     * Per chunk key, one list per lineup index, null until filled.
     */
    private final Map<Long, ItvList<TvProgram>[]> epg = new HashMap<>();
    /**
     * Per chunk key, whether each channel's chunk has been collected; this is set after a failure
     * too.
     */
    private final Map<Long, boolean[]> collected = new HashMap<>();
    /**
     * Per chunk key, the second each channel's request last failed; 0 means no failure.
     */
    private final Map<Long, long[]> exceptions = new HashMap<>();
    /**
     * Holds "index@key" marks for asked chunks; a mark is removed only when isEpgCollected retries
     * a failed chunk.
     */
    private final Set<String> requested = new HashSet<>();

    /**
     * Orders programs by start alone; Collections.sort is stable, so programs with equal starts
     * keep their order.
     */
    private static final Comparator<TvProgram> BY_START = (a, b) -> Long.compare(a.getStartDateTime(), b.getStartDateTime());

    protected DailyEpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager manager, TvChannel[] lineup) {
        this.edgeManager = edgeManager;
        this.manager = new WeakReference<>(manager);
        this.lineup = lineup;
        // Two rows, one for each end of the guide, each with one flag per lineup index.
        this.endOfEpgReached = new boolean[2][lineup.length];
    }

    protected EpgDataManager getDataManager() {
        return manager.get();
    }

    protected TvChannel[] getChannelLineup() {
        return lineup;
    }

    protected long getMinTime() {
        EpgDataManager m = manager.get();
        return m != null ? m.minTime : 0;
    }

    protected long getMaxTime() {
        EpgDataManager m = manager.get();
        return m != null ? m.maxTime : 0;
    }

    protected int findChannel(TvChannel channel) {
        return EpgDataManager.Companion.findChannel(channel, lineup);
    }

    protected TvChannel getChannel(int channelNum) {
        // Gives null for any index outside the lineup instead of throwing.
        return channelNum >= 0 && channelNum < lineup.length ? lineup[channelNum] : null;
    }

    // ---------------------------------------------------------------- chunks

    protected long getChunkKeyByTime(long time) {
        // floorDiv rounds down for negative times as well: 90,000,000 ms (25 h) gives key 1, and
        // -1 ms gives key -1, not 0.
        return Math.floorDiv(time, CHUNK_MILLIS);
    }

    protected Pair<Long, Long> getChunkFrameTimestamp(long time) {
        long key = getChunkKeyByTime(time);
        // The start is inclusive and the end exclusive: key 1 gives 86,400,000..172,800,000.
        return new Pair<>(key * CHUNK_MILLIS, (key + 1) * CHUNK_MILLIS);
    }

    /** The time so many hours later (or earlier, negative). */
    protected long getOffsetChunkStamp(long stamp, int hours) {
        return stamp + TimeUnit.HOURS.toMillis(hours);
    }

    protected long getNowSeconds() {
        // Uses seconds, the same unit as the failure array and EXCEPTION_RETRY_SECONDS.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    @SuppressWarnings("unchecked")
    protected synchronized ItvList<TvProgram>[] getEpgForChunk(long key) {
        // Creates the array on first use and returns the stored one, so the caller's writes land
        // in the cache.
        ItvList<TvProgram>[] lists = epg.get(key);
        if (lists == null) {
            lists = new ItvList[lineup.length];
            epg.put(key, lists);
        }
        return lists;
    }

    protected synchronized boolean[] getEpgCollectedForChunk(long key) {
        boolean[] flags = collected.get(key);
        if (flags == null) {
            flags = new boolean[lineup.length];
            collected.put(key, flags);
        }
        return flags;
    }

    protected synchronized long[] getExceptionsForChunk(long key) {
        long[] times = exceptions.get(key);
        if (times == null) {
            times = new long[lineup.length];
            exceptions.put(key, times);
        }
        return times;
    }

    protected void setExceptionExpireTime(long[] exceptionTimes, int channelNum, long nowSeconds) {
        // Stores the failure moment; isEpgCollected measures the retry delay from this value.
        exceptionTimes[channelNum] = nowSeconds;
    }

    /** The window's chunks within the guide's window, first to last key; none when it lies outside. */
    private long[] chunkRange(long start, int spanSeconds) {
        // Clips the window to the guide's window.
        long from = Math.max(start, getMinTime());
        long to = Math.min(start + TimeUnit.SECONDS.toMillis(spanSeconds), getMaxTime());
        if (from >= to) {
            return null;
        }
        // The end is exclusive, so to - 1 keeps a window that ends exactly at midnight from
        // reaching the next day: start 0 with span 86,400 s gives keys 0..0.
        return new long[]{getChunkKeyByTime(from), getChunkKeyByTime(to - 1)};
    }

    @Override
    public synchronized boolean isEpgCollected(int channelIndex, long start, int spanSeconds) {
        // An index outside the lineup counts as collected, so nothing is asked for it.
        if (channelIndex < 0 || channelIndex >= lineup.length) {
            return true;
        }
        long[] range = chunkRange(start, spanSeconds);
        if (range == null) {
            return true;
        }
        for (long key = range[0]; key <= range[1]; key++) {
            boolean[] flags = collected.get(key);
            if (flags == null || !flags[channelIndex]) {
                return false;
            }
            long[] failed = exceptions.get(key);
            // A failure at second 1000 keeps the chunk collected at 1059; at 1060, the flag,
            // failure time and request mark are cleared, so the next request goes out.
            if (failed != null && failed[channelIndex] != 0
                    && getNowSeconds() - failed[channelIndex] >= EXCEPTION_RETRY_SECONDS) {
                flags[channelIndex] = false;
                failed[channelIndex] = 0;
                requested.remove(requestKey(channelIndex, key));
                // Returns at the first expired chunk; later chunks are checked on a later call.
                return false;
            }
        }
        return true;
    }

    private static String requestKey(int channelIndex, long key) {
        // Channel 3 with chunk 19000 gives "3@19000".
        return channelIndex + "@" + key;
    }

    @Override
    public synchronized boolean isEpgBeingRequestedFor(int channelIndex, long start, int spanSeconds) {
        long[] range = chunkRange(start, spanSeconds);
        if (range == null) {
            // An empty clipped window is reported as not being requested, while isEpgCollected
            // reports it as collected.
            return false;
        }
        for (long key = range[0]; key <= range[1]; key++) {
            // A chunk counts as covered when it was asked for or is already collected, and the
            // window is in flight only if every chunk is covered. Reading through
            // getEpgCollectedForChunk adds an empty flag array for a chunk not seen before.
            if (!requested.contains(requestKey(channelIndex, key)) && !getEpgCollectedForChunk(key)[channelIndex]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void setEpgBeingRequestedFor(int channelIndex, long start, int spanSeconds) {
        long[] range = chunkRange(start, spanSeconds);
        if (range != null) {
            for (long key = range[0]; key <= range[1]; key++) {
                requested.add(requestKey(channelIndex, key));
            }
        }
    }

    // ---------------------------------------------------------------- programs

    /** Sorts the programs and drops those that overlap the one before them (or have no length). */
    protected void validateEpg(TvChannel channel, ItvList<? extends TvProgram> programs) {
        // Sorting first lets the overlap test compare only with the last kept program: of
        // 10:00–11:00, 10:30–11:30 and 11:00–12:00, the second is dropped.
        Collections.sort(programs, BY_START);
        long lastEnd = Long.MIN_VALUE;
        // i advances only when a program is kept, because remove shifts the next program into slot
        // i.
        for (int i = 0; i < programs.size(); ) {
            TvProgram program = programs.get(i);
            if (program.getEndDateTime() <= program.getStartDateTime() || program.getStartDateTime() < lastEnd) {
                programs.remove(i);
            } else {
                lastEnd = program.getEndDateTime();
                i++;
            }
        }
    }

    protected void setChannelForProgram(List<? extends TvProgram> programs, TvChannel channel) {
        for (TvProgram program : programs) {
            program.setChannel(channel);
        }
    }

    @Override
    public synchronized ItvList<TvProgram> getChannelEpg(int channelNum) {
        ItvList<TvProgram> all = new ItvList<>();
        if (channelNum < 0 || channelNum >= lineup.length) {
            return all;
        }
        // Sorting the keys merges the chunks in time order.
        List<Long> keys = new ArrayList<>(epg.keySet());
        Collections.sort(keys);
        for (long key : keys) {
            ItvList<TvProgram> list = epg.get(key)[channelNum];
            if (list != null) {
                for (TvProgram program : list) {
                    // A program over midnight comes in both days' answers: it is kept once.
                    if (all.isEmpty() || all.get(all.size() - 1).getStartDateTime() < program.getStartDateTime()) {
                        all.add(program);
                    }
                }
            }
        }
        return all;
    }

    @Override
    public List<TvProgram> getCollectedEpg(int channelIndex, long start, int spanSeconds) {
        return getTimeSpan(channelIndex, start, spanSeconds);
    }

    @Override
    public ItvList<TvProgram> getTimeSpan(int channelNum, long start, int timeSpanSeconds) {
        // The end is exclusive, and programs are kept by overlap: for a window of 10:00 plus 3600
        // s, 9:30–10:15 is kept and 11:00–12:00 is dropped.
        long end = start + TimeUnit.SECONDS.toMillis(timeSpanSeconds);
        ItvList<TvProgram> window = new ItvList<>();
        for (TvProgram program : getChannelEpg(channelNum)) {
            if (program.getEndDateTime() > start && program.getStartDateTime() < end) {
                window.add(program);
            }
        }
        return window;
    }

    @Override
    public long getLastProgramStartTime(int channelNum) {
        ItvList<TvProgram> all = getChannelEpg(channelNum);
        return all.isEmpty() ? 0 : all.get(all.size() - 1).getStartDateTime();
    }

    @Override
    public long getNextProgramStartTime(TvChannel channel) {
        long now = System.currentTimeMillis();
        // getChannelEpg gives an empty list for an index outside the lineup, so such a channel
        // yields 0; the list is sorted, so the first later start is the earliest.
        for (TvProgram program : getChannelEpg(findChannel(channel))) {
            if (program.getStartDateTime() > now) {
                return program.getStartDateTime();
            }
        }
        return 0L;
    }

    @Override
    public long getNextEpgUpdateTime(long currentTime) {
        long next = Long.MAX_VALUE;
        // Only each channel's first future program is counted; the result stays Long.MAX_VALUE
        // when no channel has one.
        for (int i = 0; i < lineup.length; i++) {
            for (TvProgram program : getChannelEpg(i)) {
                if (program.getStartDateTime() > currentTime) {
                    next = Math.min(next, program.getStartDateTime());
                    break;
                }
            }
        }
        return next;
    }

    @Override
    public synchronized boolean isEndOfEpgReached(int channelNum) {
        return channelNum >= 0 && channelNum < lineup.length && (endOfEpgReached[0][channelNum] || endOfEpgReached[1][channelNum]);
    }

    @Override
    public synchronized boolean setSchedule(TvProgram schedule) {
        int channelNum = -1;
        for (int i = 0; i < lineup.length; i++) {
            // Matches by channel id and takes the first match in the lineup.
            if (lineup[i].getChannelId().equals(schedule.getChannelId())) {
                channelNum = i;
                break;
            }
        }
        if (channelNum < 0) {
            return false;
        }
        // Chunks are searched in map order, and only the first program with the same uri is
        // replaced.
        for (ItvList<TvProgram>[] lists : epg.values()) {
            ItvList<TvProgram> list = lists[channelNum];
            if (list == null) {
                continue;
            }
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getUri().equals(schedule.getUri())) {
                    list.set(i, schedule);
                    return true;
                }
            }
        }
        return false;
    }
}
