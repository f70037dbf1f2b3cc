/*
 * Records why playback was stopped and answers two questions from that reason: whether auto-play
 * may follow, and whether the stop is the finish-playback case. It is a plain object, not
 * Parcelable, and defaults to PSS_OTHER.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExtraStopPlaybackParams {

    public static final int PSS_OTHER = 1;
    public static final int PSS_STREAM_SAVER = 2;
    public static final int PSS_HDMI_UNPLUG = 3;
    public static final int PSS_TOP10 = 4;
    public static final int PSS_FINISH_PLAYBACK_ON_STOP = 5;


    @Retention(RetentionPolicy.SOURCE)
    public @interface PlaybackStopSource {
    }

    private int playbackStopSource = PSS_OTHER;

    public ExtraStopPlaybackParams() {
    }

    public ExtraStopPlaybackParams(int playbackStopSource) {
        this.playbackStopSource = playbackStopSource;
    }

    public int getPlaybackStopSource() {
        return playbackStopSource;
    }

    public ExtraStopPlaybackParams setPlaybackStopSource(int playbackStopSource) {
        this.playbackStopSource = playbackStopSource;
        return this;
    }

    /**
     * Returns false only for the four listed sources; PSS_OTHER and any unlisted int, such as 0 or
     * 9, fall through to true.
     */
    public boolean playbackStopSourceAllowAutoPlay() {
        switch (playbackStopSource) {
            case PSS_STREAM_SAVER:
            case PSS_HDMI_UNPLUG:
            case PSS_TOP10:
            case PSS_FINISH_PLAYBACK_ON_STOP:
                return false;
        }
        return true;
    }

    public boolean isFinishPlaybackStop() {
        return playbackStopSource == PSS_FINISH_PLAYBACK_ON_STOP;
    }
}
