/*
 * Defines the listener that player implementations notify about playback. onInfo carries one of
 * the Code constants plus two extra integers, onError carries an error code with one argument, and
 * onPlayComplete is called once playback has stopped. Code is a source-only annotation that holds
 * the event constants. getEventTitle turns any of those constants into a readable label.
 * AdCallback declares no members of its own.
 */
package com.vallenex.android.playback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Interface used by MinervaPlayer to notify any view of aspects of playback
 */
public interface MinervaPlayerCallback {

    /**
     * With source retention this annotation only marks int parameters such as getEventTitle's, and
     * its nested constants are referenced as Code.NAME.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Code {
        /**
         * The values run from 0 to 16 with no gaps, and getEventTitle has one case per value, so a
         * new constant also needs a new case there or it is labelled as unknown.
         */
        int BUFFERING_START = 0;
        int BUFFERING_END = 1;
        // When first frame is found
        int RENDER_START = 2;
        int START = 3;
        int VIDEO_SIZE_CHANGED = 4;
        int PAUSE = 5;
        int RESUME = 6;
        int STOP = 7;
        int OPEN_FINISHED = 8;
        int PLAY_STATE_CHANGED = 9;
        int SEEK_COMPLETE = 10;
        int AUDIO_START = 11;
        int TUNE_FINISHED = 12;
        int NEW_SURFACE_NEEDED = 13;
        int PLAYBACK_RETRY_START = 14;
        int ENABLE_PLAYBACK_CONTROLS = 15;
        int DISABLE_PLAYBACK_CONTROLS = 16;
    }

    /**
     * Called when player has stopped playback
     */
    void onPlayComplete();

    /**
     * Dispatch enum code ID
     *
     * @param what
     * @param arg
     */
    void onInfo(final int what, final int arg, final int arg2);

    /**
     * Adds nothing to MinervaPlayerCallback, so any implementation of it must supply the same
     * three callbacks.
     */
    interface AdCallback extends MinervaPlayerCallback {
    }

    /**
     * Dispatch error codes for callback
     */
    void onError(final int what, int arg);

    /**
     * Returns the constant's own name prefixed with "Code.", for example 10 gives
     * "Code.SEEK_COMPLETE".
     */
    static String getEventTitle(@Code int code) {
        switch (code) {
            case Code.BUFFERING_START:
                return "Code.BUFFERING_START";
            case Code.BUFFERING_END:
                return "Code.BUFFERING_END";
            case Code.RENDER_START:
                return "Code.RENDER_START";
            case Code.START:
                return "Code.START";
            case Code.VIDEO_SIZE_CHANGED:
                return "Code.VIDEO_SIZE_CHANGED";
            case Code.PAUSE:
                return "Code.PAUSE";
            case Code.RESUME:
                return "Code.RESUME";
            case Code.STOP:
                return "Code.STOP";
            case Code.OPEN_FINISHED:
                return "Code.OPEN_FINISHED";
            case Code.PLAY_STATE_CHANGED:
                return "Code.PLAY_STATE_CHANGED";
            case Code.SEEK_COMPLETE:
                return "Code.SEEK_COMPLETE";
            case Code.AUDIO_START:
                return "Code.AUDIO_START";
            case Code.TUNE_FINISHED:
                return "Code.TUNE_FINISHED";
            case Code.NEW_SURFACE_NEEDED:
                return "Code.NEW_SURFACE_NEEDED";
            case Code.PLAYBACK_RETRY_START:
                return "Code.PLAYBACK_RETRY_START";
            case Code.ENABLE_PLAYBACK_CONTROLS:
                return "Code.ENABLE_PLAYBACK_CONTROLS";
            case Code.DISABLE_PLAYBACK_CONTROLS:
                return "Code.DISABLE_PLAYBACK_CONTROLS";
            // Any value outside 0 to 16 falls through to here, so 17 gives "Code.UNKNOWN-17".
            default:
                return "Code.UNKNOWN-" + code;
        }
    }
}
