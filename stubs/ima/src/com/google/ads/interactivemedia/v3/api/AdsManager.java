// Stand-in for the IMA SDK's AdsManager (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api;

/**
 * Plays the loaded ad through the app's VideoAdPlayer: init loads its media, start plays it; what the player reports
 * reaches the event listeners as ad events, a failure of the media the error listeners.
 */
public interface AdsManager {
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdEventListener(AdEvent.AdEventListener listener);

    Ad getCurrentAd();

    void init(AdsRenderingSettings settings);

    void start();

    void pause();

    void resume();

    /** Moves the focus to the ad's own controls (this stand-in shows none). */
    void focus();

    /** Drops the ad break: the ad stops and no more events come. */
    void discardAdBreak();

    void destroy();
}
