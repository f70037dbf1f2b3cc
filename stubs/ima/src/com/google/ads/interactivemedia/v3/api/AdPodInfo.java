// Stand-in for the IMA SDK's AdPodInfo (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api;

/** The ad break an ad belongs to. */
public interface AdPodInfo {
    int getTotalAds();
}
