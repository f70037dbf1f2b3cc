// Stand-in (merged into leanback 1.0.0's PlaybackTransportControlGlue by stubs/leanback/LeanbackPatch.java): the
// member of the patched leanback that player/PlaybackFragment reads through its VideoPlayerGlue.
package androidx.leanback.media;

import android.content.Context;

abstract class PlaybackTransportControlGluePatch<T extends PlayerAdapter> extends PlaybackTransportControlGlue<T> {

    PlaybackTransportControlGluePatch(Context context, T impl) {
        super(context, impl);
    }

    /** The position the user's last seek moved to. */
    public long getLastUserPosition() {
        return mPlaybackSeekUiClient.mLastUserPosition;
    }
}
