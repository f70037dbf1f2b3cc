package com.vallenex.android.playback;

import android.content.Context;

import com.vallenex.itvfusion.tv.yourtv.MediaPlayerImpl;

/**
 * The default player engine (PlaybackFragment, the TV input service): the app's MediaPlayer engine, over
 * android.media.MediaPlayer.
 */
public class MinervaPlayerImpl extends MediaPlayerImpl {
    public MinervaPlayerImpl(Context context) {
        super(context);
    }
}
