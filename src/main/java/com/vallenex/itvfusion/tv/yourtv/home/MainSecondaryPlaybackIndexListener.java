package com.vallenex.itvfusion.tv.yourtv.home;

/**
 * A page told which of SingleActivity's views (main 0, secondary 1, playback 2) is now shown.
 */
public interface MainSecondaryPlaybackIndexListener {
    void onIndexViewChanged(int displayedChild);
}
