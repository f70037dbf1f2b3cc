// Stand-in for the IMA SDK's AdsLoader (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api;

/**
 * Fetches the VAST answer of a request: its listeners get an ads manager when it holds a linear ad with a media
 * file, an ad error when the fetch fails or it holds no such ad.
 */
public interface AdsLoader {
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdsLoadedListener(AdsLoadedListener listener);

    void requestAds(AdsRequest request);

    void release();

    interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
