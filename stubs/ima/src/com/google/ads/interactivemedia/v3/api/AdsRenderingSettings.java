// Stand-in for the IMA SDK's AdsRenderingSettings (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api;

/** How a manager shows its ads: whether its skip button takes the focus once it shows. */
public interface AdsRenderingSettings {
    void setFocusSkipButtonWhenAvailable(boolean focus);
}
