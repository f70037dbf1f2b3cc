// Stand-in for the IMA SDK's ContentProgressProvider (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api.player;

/** The app's content position, which an ads request carries (for ads within the content). */
public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
