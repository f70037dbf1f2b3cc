// Stand-in for the IMA SDK's AdsRequest (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

/** A request for the ads of a VAST ad tag URL. */
public interface AdsRequest {
    String getAdTagUrl();

    void setAdTagUrl(String url);

    ContentProgressProvider getContentProgressProvider();

    void setContentProgressProvider(ContentProgressProvider provider);
}
