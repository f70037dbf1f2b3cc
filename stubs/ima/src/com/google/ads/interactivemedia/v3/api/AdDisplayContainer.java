// Stand-in for the IMA SDK's AdDisplayContainer (an ad service's SDK that can't be had).
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/** Where ads show: the app's view over the video, and the app's player that plays them. */
public interface AdDisplayContainer {
    ViewGroup getAdContainer();

    VideoAdPlayer getPlayer();
}
