package com.vallenex.android.playback;

import com.vallenex.android.R;
import com.vallenex.android.STBOverrides;

/**
 * How fast-forward and rewind move: by thumbnail steps, with the seek bar's pictures and the rewind and
 * fast-forward keys acting as left and right (true), or at a playback speed (false). The build's setting
 * (R.bool.seek_forward_rewind_use_thumbnails) decides.
 */
public final class ConfigSeekForwardRewind {
    private ConfigSeekForwardRewind() {
    }

    public static boolean useThumbnails() {
        return STBOverrides.getBoolean(R.bool.seek_forward_rewind_use_thumbnails);
    }
}
