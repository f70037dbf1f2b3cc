package com.vallenex.android.interfaces;

/** How a content is played. */
public enum PlayMode {
    UNKNOWN, LIVE, CUTV, RESTART_TV, NPLT, RECORDING, VOD, TRAILER;

    /**
     * The usual mode for the content: a channel or a running program plays live, an ended
     * program as catch-up, a recording as a recording, an on-demand asset as VOD.
     */
    public static PlayMode getDefault(CommonInfo info) {
        if (info instanceof TvChannel) {
            return LIVE;
        }
        if (info instanceof TvRecording) {
            return RECORDING;
        }
        if (info instanceof VodAsset) {
            return VOD;
        }
        if (info instanceof TvProgram) {
            TvProgram program = (TvProgram) info;
            if (program.isCurrentlyRunning()) {
                return LIVE;
            }
            return program.getEndDateTime() < System.currentTimeMillis() ? CUTV : UNKNOWN;
        }
        return UNKNOWN;
    }
}
