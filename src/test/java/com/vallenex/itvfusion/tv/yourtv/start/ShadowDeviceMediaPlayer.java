package com.vallenex.itvfusion.tv.yourtv.start;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's media player where Robolectric's differs: start() on a player that plays already does nothing (a
 * device's goes on where it is; Robolectric's went back to where it last started, paused or sought).
 */
@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void start() {
        if (getState() != State.STARTED) {
            super.start();
        }
    }
}
