// Stand-in for the IMA SDK's AdsManagerLoadedEvent (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api;

/** The loader's answer to a request that found an ad: its manager. */
public interface AdsManagerLoadedEvent {
    AdsManager getAdsManager();
}
