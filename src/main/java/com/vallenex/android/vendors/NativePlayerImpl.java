package com.vallenex.android.vendors;

import android.content.Context;

import com.vallenex.itvfusion.tv.yourtv.MediaPlayerImpl;

/**
 * The platform's native engine, which PlaybackFragment picks for multicast and encrypted HLS streams: the app's
 * MediaPlayer engine, a class of its own so that the fragment can tell it from the default one.
 */
public class NativePlayerImpl extends MediaPlayerImpl {
    public NativePlayerImpl(Context context) {
        super(context);
    }
}
