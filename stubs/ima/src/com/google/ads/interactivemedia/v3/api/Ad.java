// Stand-in for the IMA SDK's Ad (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api;

/** An ad of the VAST answer. */
public interface Ad {
    String getCreativeId();

    AdPodInfo getAdPodInfo();
}
