// Stand-in for the IMA SDK's AdMediaInfo (an ad service's SDK that can't be had): the ad's media file.
package com.google.ads.interactivemedia.v3.api.player;

/** The media file of an ad, which the app's VideoAdPlayer loads and plays. */
public class AdMediaInfo {
    private final String url;

    public AdMediaInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
