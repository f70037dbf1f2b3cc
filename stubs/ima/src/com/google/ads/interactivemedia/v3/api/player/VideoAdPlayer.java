// Stand-in for the IMA SDK's VideoAdPlayer (an ad service's SDK that can't be had): the app's player of ads.
package com.google.ads.interactivemedia.v3.api.player;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;

/**
 * The app's player, which plays the ads' media files as the ads manager asks (load, play, pause, stop) and tells the
 * manager through its callbacks what the media does.
 */
public interface VideoAdPlayer {
    int getVolume();

    void loadAd(AdMediaInfo info, AdPodInfo podInfo);

    void playAd(AdMediaInfo info);

    void pauseAd(AdMediaInfo info);

    void stopAd(AdMediaInfo info);

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    void release();

    VideoProgressUpdate getAdProgress();

    /** What the player tells the ads manager about the ad's media. */
    interface VideoAdPlayerCallback {
        void onPlay(AdMediaInfo info);

        void onPause(AdMediaInfo info);

        void onResume(AdMediaInfo info);

        void onAdProgress(AdMediaInfo info, VideoProgressUpdate progress);

        void onEnded(AdMediaInfo info);

        void onError(AdMediaInfo info);

        /** The content (not an ad) played to its end. */
        void onContentComplete();
    }
}
