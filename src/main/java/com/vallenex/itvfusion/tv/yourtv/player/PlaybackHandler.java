/*
 * Schedules a delayed re-run of the parental check for the item currently playing.
 * startParentalRecheck works out the absolute time in milliseconds when the check should repeat,
 * turns it into a delay and posts one MSG_PARENTAL_RECHECK message carrying the playable.
 * handleMessage then passes that playable to the ParentalChecker. Scheduling removes any earlier
 * message first, so at most one recheck is pending at a time.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class PlaybackHandler extends Handler {
    private static final String TAG = "PlaybackHandler";
    private static final int MSG_PARENTAL_RECHECK = 9;
    /**
     * Held weakly so the handler does not keep the checker alive. If the checker is collected
     * before the message fires, the message is dropped.
     */
    private WeakReference<ParentalChecker> checker;

    public interface ParentalChecker {
        void onParentalCheck(CommonInfo commonInfo);
    }

    public PlaybackHandler(ParentalChecker checker) {
        this.checker = new WeakReference<>(checker);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_PARENTAL_RECHECK) {
            ParentalChecker checker = this.checker.get();
            if (checker == null) {
                return;
            }
            checker.onParentalCheck((CommonInfo) msg.obj);
        }
    }

    public void startParentalRecheck(CommonInfo playable, PlayMode mode) {
        long recheckTime = 0L;
        ItvSession session = ItvSession.getInstance();
        // This early return neither schedules nor cancels, so a recheck posted earlier stays
        // pending.
        if (session.getParental() == null || session.getEpg() == null || playable == null) {
            return;
        }
        if (playable.getType() == ItvObjectType.TV_SCHEDULE && mode == PlayMode.LIVE) {
            // For a live schedule item, the recheck happens when the current parental permission
            // expires.
            recheckTime = session.getParental().getPermissions(playable).getExpireTime();
            // For a running, restartable program without a playback URL, the time comes from
            // getRefreshInterval instead of the permission expiry.
            if (playable instanceof TvProgram && ((TvProgram) playable).isCurrentlyRunning() && ((TvProgram) playable).isRestartEnabled() && playable instanceof ItvTvAssetObject) {
                ItvTvAssetObject itvObject = (ItvTvAssetObject) playable;
                if (itvObject.getDefaultPlayableResource() == null || TextUtils.isEmpty(itvObject.getDefaultPlayableResource().getPlaybackUrl()))
                    recheckTime = getRefreshInterval((TvProgram) playable);
            }
        } else if (playable.getType() == ItvObjectType.TV_CHANNEL) {
            EpgDataManager epg = session.getEpg();
            TvChannel channel = epg.getChannelByUri(playable.getUri());
            if (channel == null) {
                return;
            }
            recheckTime = epg.getNextProgramStartTime(channel);
            long now = System.currentTimeMillis();
            // When no next start time is known and collectEpg returns true, the check retries in
            // 10 seconds; for example, now = 1,000,000 gives 1,010,000.
            if (recheckTime <= 0L && epg.collectEpg(channel, now)) {
                recheckTime = now + TimeUnit.SECONDS.toMillis(10L);
            }
        }
        // recheckTime is an absolute time. If it stays 0, as it does for other types, or lies in
        // the past, the delay is non-positive and any pending recheck is cancelled.
        long delay = recheckTime - System.currentTimeMillis();
        if (delay > 0L) {
            scheduleParentalRecheck(delay, playable);
        } else {
            cancelParentalCheck();
        }
    }

    /**
     * Returns an absolute time. Before the start it returns the start time, within the first
     * minute now + 10 s, within the first five minutes now + 30 s, and later the end time. For
     * example, a program that started 2 minutes ago gives diff = 120,000 < 300,000, so the result
     * is now + 30,000.
     */
    private long getRefreshInterval(TvProgram program) {
        long interval;
        long now = System.currentTimeMillis();
        long diff = (now - program.getStartDateTime());
        if (diff < 0L) {
            return program.getStartDateTime();
        } else if (diff < TimeUnit.MINUTES.toMillis(1L)) {
            interval = 10;
        } else if (diff < TimeUnit.MINUTES.toMillis(5L)) {
            interval = 30;
        } else {
            return program.getEndDateTime();
        }
        return now + TimeUnit.SECONDS.toMillis(interval);
    }

    private void scheduleParentalRecheck(long delay, CommonInfo playable) {
        // Clearing first ensures that only the newest playable is rechecked.
        cancelParentalCheck();
        ItvLog.i(TAG, "Scheduling parental recheck after " + (delay / 1000) + " seconds.");
        sendMessageDelayed(obtainMessage(MSG_PARENTAL_RECHECK, playable), delay);
    }

    public void cancelParentalCheck() {
        ItvLog.i(TAG, "cancelParentalCheck()");
        removeMessages(MSG_PARENTAL_RECHECK);
    }
}
