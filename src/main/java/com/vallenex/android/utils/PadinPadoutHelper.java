package com.vallenex.android.utils;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;

/**
 * Positions on a recording's timeline, which holds a pad-in before the program and a pad-out after
 * it. An instance works in ms on the player's timeline of length max; the static helpers work in
 * seconds on a content's position.
 */
public class PadinPadoutHelper {
    private long padin;
    private long padout;
    private long max;

    public PadinPadoutHelper(long padin, long padout, long max) {
        setValues(padin, padout, max);
    }

    public void setValues(long padin, long padout, long max) {
        this.padin = padin;
        this.padout = padout;
        this.max = max;
    }

    public long getPadin() {
        return padin;
    }

    public void setPadin(long padin) {
        this.padin = padin;
    }

    public long getPadout() {
        return padout;
    }

    public void setPadout(long padout) {
        this.padout = padout;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    /** The program's own length: the timeline less both pads, or the whole timeline when the pads do not fit in it. */
    public long getProgramDuration() {
        long duration = max - padin - padout;
        return duration > 0 ? duration : max;
    }

    /** How far the position is from the program's start (before it, during the pad-in, as well). */
    public long getCurrentTime(long position) {
        return Math.abs(position - padin);
    }

    /** "-" while the position is in the pad-in, before the program starts; else "". */
    public String getCurrentTimeSign(long position) {
        return position < padin ? "-" : "";
    }

    /** The content's pad-in in ms; 0 for content that is not playable. */
    public static long getPadinMs(CommonInfo info) {
        return info instanceof Playable ? ((Playable) info).getPadin() * 1000L : 0;
    }

    /** The progress into the program for a position on the padded timeline: the position less the pad-in, not below 0. */
    public static int getPositionForProgress(CommonInfo info, int position) {
        return info instanceof Playable ? Math.max(0, position - ((Playable) info).getPadin()) : position;
    }

    /**
     * As above, kept within the program's duration, for content that has pads; content without
     * pads gives the default value.
     */
    public static int getPositionForProgress(CommonInfo info, int position, int duration, int defaultValue) {
        if (!(info instanceof Playable) || ((Playable) info).getPadin() + ((Playable) info).getPadout() <= 0) {
            return defaultValue;
        }
        return Math.min(getPositionForProgress(info, position), duration);
    }

    /** Where the player starts by default: the program's start, after the resource's pad-in (s). */
    public static int getDefaultStartTime(PlayableResource resource) {
        return resource != null ? resource.getPadin() : 0;
    }

    /**
     * The player's start for a position into the program: moved past the resource's pad-in, and
     * no later than the program's end, so that playback never starts in the pad-out.
     */
    public static int getPlaybackStartPosition(CommonInfo video, PlayableResource resource, int position) {
        int padin = getDefaultStartTime(resource);
        int start = position + padin;
        if (video instanceof Playable && ((Playable) video).getDuration() > 0) {
            start = Math.min(start, padin + ((Playable) video).getDuration());
        }
        return start;
    }
}
