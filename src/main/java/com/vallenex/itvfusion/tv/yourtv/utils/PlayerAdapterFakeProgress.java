/*
 * Maps between real player positions and a displayed timeline that adds padding around a live
 * program. Schedule padding comes from a Playable item and resource padding from the
 * PlayableResource, both converted from seconds to milliseconds, with -1 meaning unset after
 * reset. In LIVE mode, when the item has restart TV or network pause live TV, positions and
 * duration are shifted by schedule padding only. Otherwise no shift applies, and the pad getters
 * prefer resource padding over schedule padding.
 */
package com.vallenex.itvfusion.tv.yourtv.utils;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.utils.PlaybackUtils;

public class PlayerAdapterFakeProgress {

    private boolean hasRestartTv;
    private boolean hasNPLT;

    private long schedulePadinMs;
    private long schedulePadoutMs;
    private long prmPadinMs;
    private long prmPadoutMs;

    private PlayMode playMode;

    public PlayerAdapterFakeProgress() {
        reset();
    }

    public void init(CommonInfo commonInfo, PlayableResource playableResource, PlayMode mode) {
        setCommonInfo(commonInfo);
        if (playableResource != null) {
            // Seconds become milliseconds, for example 120 gives 120,000.
            prmPadinMs = playableResource.getPadin() * 1000;
            prmPadoutMs = playableResource.getPadout() * 1000;
        }
        playMode = mode;
    }

    public void setCommonInfo(CommonInfo commonInfo) {
        if (commonInfo instanceof Playable) {
            schedulePadinMs = ((Playable)commonInfo).getPadin() * 1000;
            schedulePadoutMs = ((Playable)commonInfo).getPadout() * 1000;
        }
        hasRestartTv = PlaybackUtils.hasRestartTv(commonInfo);
        hasNPLT = PlaybackUtils.hasNetworkPauseLiveTv(commonInfo);
    }

    public void setScheduledPadinPadout(long padinMs, long padoutMs) {
        schedulePadinMs = padinMs;
        schedulePadoutMs = padoutMs;
    }

    public long getSchedulePadinMs() {
        return schedulePadinMs;
    }

    public long getSchedulePadoutMs() {
        return schedulePadoutMs;
    }

    /**
     * -1 marks each padding as unset, and the getters turn an unset value into 0.
     */
    public void reset() {
        schedulePadinMs = -1;
        schedulePadoutMs = -1;
        prmPadinMs = -1;
        prmPadoutMs = -1;
        playMode = PlayMode.UNKNOWN;
    }

    /**
     * In the padded live mode only schedule padding counts. Otherwise resource padding wins, then
     * schedule padding, then 0.
     */
    public long getPadin() {
        if (canShowFakePadinPadout()) {
            if (schedulePadinMs != -1)
                return schedulePadinMs;
        } else {
            if (prmPadinMs != -1)
                return prmPadinMs;
            if (schedulePadinMs != -1)
                return schedulePadinMs;
        }
        return 0;
    }

    public long getPadout() {
        if (canShowFakePadinPadout()) {
            if (schedulePadoutMs != -1)
                return schedulePadoutMs;
        } else {
            if (prmPadoutMs != -1)
                return prmPadoutMs;
            if (schedulePadoutMs != -1)
                return schedulePadoutMs;
        }

        return 0;
    }

    /**
     * For example, a duration of 3,600,000 with padin 60,000 and padout 120,000 is shown as
     * 3,780,000.
     */
    public long getFakeProgressDuration(long duration) {
        if (canShowFakePadinPadout()) {
            duration += getPadin() + getPadout();
        }
        return duration;
    }

    /**
     * Shifts by padin only, for example real position 10,000 with padin 60,000 is shown as 70,000.
     */
    public long getFakeProgressPosition(long progress) {
        if (canShowFakePadinPadout()) {
            return progress + getPadin();
        }
        return progress;
    }

    /**
     * Reverses the display shift, so seeking to a shown 70,000 with padin 60,000 gives a real
     * 10,000.
     */
    public long getRealSeekPosition(long seekToPosition) {
        if (canShowFakePadinPadout()) {
            return seekToPosition - getPadin();
        }
        return seekToPosition;
    }

    private boolean canShowFakePadinPadout() {
        return playMode == PlayMode.LIVE && (hasRestartTv || hasNPLT);
    }
}
