// Stand-in for the TV input companion library's TvPlayer: the player a BaseTvInputService session hands its controls to.
package com.google.android.media.tv.companionlibrary;

import android.media.PlaybackParams;
import android.view.Surface;

public interface TvPlayer {
    void seekTo(long positionMs);

    void setPlaybackParams(PlaybackParams params);

    long getCurrentPosition();

    long getDuration();

    void setSurface(Surface surface);

    void setVolume(float volume);

    void pause();

    void play();

    void registerCallback(Callback callback);

    void unregisterCallback(Callback callback);

    /** Told of the player's state: each method does nothing unless overridden. */
    abstract class Callback {
        public void onStarted() {
        }

        public void onPaused() {
        }

        public void onResumed() {
        }

        public void onCompleted() {
        }

        public void onError(Exception error) {
        }
    }
}
