/*
 * Builds runnables that fill the daily guide cache for one channel. Each runnable walks the
 * requested span chunk by chunk, clipped to the cache's time window. It fetches every chunk not
 * yet marked collected from the edge manager on whatever thread runs it, and stores the result in
 * that chunk's slot for the channel. The runnable starts no thread of its own, so its caller
 * blocks until every chunk has been handled, and the data manager is notified at most once per
 * run.
 */
package com.vallenex.android.backoffice.tv;

import androidx.core.util.Pair;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;

/**
 * The guide's cache collected by plain (blocking) work: each day of the window that is not collected yet is
 * asked for the channel, one after another, and the manager is told when something came.
 */
public class LinearEpgCacheProvider extends DailyEpgCacheProvider {

    public LinearEpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager manager, TvChannel[] lineup) {
        super(edgeManager, manager, lineup);
    }

    @Override
    public Runnable getChannelBrowseRunnable(TvChannel channel, long start, int spanSeconds, Class<? extends TvProgram> clazz) {
        return () -> {
            int channelNum = findChannel(channel);
            // A channel that is not in the lineup has no slot in the chunk arrays, so nothing is
            // fetched for it.
            if (channelNum < 0) {
                return;
            }
            boolean updated = false;
            // The int is promoted to long before the multiplication, so large spans do not
            // overflow; for example, 86400 s gives 86,400,000 ms.
            long end = start + spanSeconds * 1000L;
            // The span is clipped to the cache window, so a span lying wholly outside it runs no
            // iteration.
            for (long time = Math.max(start, getMinTime()); time < Math.min(end, getMaxTime()); ) {
                Pair<Long, Long> frame = getChunkFrameTimestamp(time);
                long key = getChunkKeyByTime(time);
                if (!getEpgCollectedForChunk(key)[channelNum]) {
                    ItvList<TvProgram> programs = new ItvList<>();
                    try {
                        // The request is the chunk's frame cut to the window, so the first and
                        // last chunks may ask for less than a full frame.
                        long from = Math.max(frame.first, getMinTime());
                        long to = Math.min(frame.second, getMaxTime());
                        programs.parseFromJSONArray(edgeManager.getTimeFrame(from, to, channel), clazz);
                        validateEpg(channel, programs);
                        setChannelForProgram(programs, channel);
                        updated = true;
                    } catch (Exception e) {
                        ItvLog.w(TAG, "guide of " + channel.getChannelId() + " not collected: " + e);
                        // On any failure, an exception expiry is recorded for this channel's slot,
                        // starting from the current time in seconds.
                        setExceptionExpireTime(getExceptionsForChunk(key), channelNum, getNowSeconds());
                    }
                    // The list is stored and the slot marked collected whether or not the fetch
                    // worked. A failed chunk is therefore not fetched again by this loop, and its
                    // slot holds the list as it stood.
                    getEpgForChunk(key)[channelNum] = programs;
                    getEpgCollectedForChunk(key)[channelNum] = true;
                }
                // Jumps to the frame's end, which starts the next chunk. getChunkFrameTimestamp
                // must return an end later than time, or the loop would not advance.
                time = frame.second;
            }
            EpgDataManager manager = getDataManager();
            // Notifies once per run, and only if at least one chunk was fetched without error.
            if (updated && manager != null) {
                manager.notifyForUpdate(channel);
            }
        };
    }
}
