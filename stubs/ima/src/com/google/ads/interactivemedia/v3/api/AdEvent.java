// Stand-in for the IMA SDK's AdEvent (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api;

/** What happens to the ads of a manager, which its event listeners hear. */
public interface AdEvent {
    AdEventType getType();

    Ad getAd();

    enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, STARTED, AD_PROGRESS, PAUSED, RESUMED, COMPLETED, ALL_ADS_COMPLETED,
        CONTENT_RESUME_REQUESTED, CLICKED, SKIPPED, SKIPPABLE_STATE_CHANGED, ICON_FALLBACK_IMAGE_CLOSED, AD_BREAK_FETCH_ERROR
    }

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
