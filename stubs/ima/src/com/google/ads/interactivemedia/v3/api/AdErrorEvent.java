// Stand-in for the IMA SDK's AdErrorEvent (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api;

/** An error of the loader or the manager, which their error listeners hear. */
public interface AdErrorEvent {
    AdError getError();

    interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
