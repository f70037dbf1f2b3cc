/*
 * Adapts a MinervaPlayer to the TV companion library's TvPlayer interface. Control calls are
 * forwarded to the player. The adapter registers itself as the player's listener and turns player
 * events into calls on every registered TvPlayer.Callback.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.media.PlaybackParams;
import android.view.Surface;

import com.google.android.media.tv.companionlibrary.TvPlayer;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.MinervaPlayerCallback;

import java.util.Map;
import java.util.WeakHashMap;

public class MinervaTvCompanionPlayer {
    private static final String TAG = "MinervaTvCompanionPlayer";

    protected static class CompanionTvPlayer implements TvPlayer, MinervaPlayerCallback {
        /**
         * Weak keys, so a callback that nothing else references can drop out without being
         * unregistered.
         */
        protected Map<Callback, Boolean> mCallbacks = new WeakHashMap<>();
        private final MinervaPlayer impl;

        private CompanionTvPlayer(MinervaPlayer impl) {
            this.impl = impl;
            // Listening starts at construction, so player events arriving before any callback is
            // registered reach no one.
            impl.addPlayerListener(this);
        }

        @Override
        public void seekTo(long timeMs) {
            impl.seekTo(timeMs);
        }

        @Override
        public void setPlaybackParams(PlaybackParams params) {
            // Not supported
        }

        @Override
        public long getCurrentPosition() {
            return impl.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return impl.getDuration();
        }

        @Override
        public void setSurface(Surface surface) {
            impl.setVideoSurface(surface);
        }

        @Override
        public void setVolume(float volume) {
            impl.setVolume(volume);
        }

        @Override
        public void pause() {
            impl.pause();
        }

        @Override
        public void play() {
            // play maps to resume on the player, not to a fresh start.
            impl.resume();
        }

        @Override
        public void registerCallback(Callback callback) {
            mCallbacks.put(callback, true);
        }

        @Override
        public void unregisterCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public void onError(int i, int i1) {
            for (Callback cb : mCallbacks.keySet()) {
                // Both integer codes are put into a RuntimeException message, because the callback
                // takes an exception.
                cb.onError(new RuntimeException("what: " + i + ", extra: " + i1));
            }
        }

        @Override
        public void onInfo(int what, int i1, int i2) {
            // Only codes 5, 6 and 2 are forwarded, as paused, resumed and started; any other code
            // is dropped.
            switch (what) {
                case 5:
                    for (Callback cb : mCallbacks.keySet()) {
                        cb.onPaused();
                    }
                    break;
                case 6:
                    for (Callback cb : mCallbacks.keySet()) {
                        cb.onResumed();
                    }
                    break;
                case 2:
                    for (Callback cb : mCallbacks.keySet()) {
                        cb.onStarted();
                    }
                    break;
            }
        }

        @Override
        public void onPlayComplete() {
            for (Callback cb : mCallbacks.keySet()) {
                cb.onCompleted();
            }
        }
    }

    /**
     * Each call wraps the player in a new adapter, which adds itself as one more listener.
     */
    public static TvPlayer createTvPlayer(MinervaPlayer impl) {
        return new CompanionTvPlayer(impl);
    }
}
