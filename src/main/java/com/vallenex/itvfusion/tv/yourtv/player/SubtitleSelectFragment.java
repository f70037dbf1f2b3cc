package com.vallenex.itvfusion.tv.yourtv.player;

import com.vallenex.android.playback.Track;

/**
 * The choice of the audio or subtitle track of the playback, opened from the audio and subtitles
 * options.
 */
public class SubtitleSelectFragment extends BaseSelectionFragment {

    public static SubtitleSelectFragment newInstance(Track[] tracks, int currentIdx,
                                                     TrackSelectedListener trackSelectedListener, int trackType) {
        SubtitleSelectFragment fragment = new SubtitleSelectFragment();
        fragment.tracks = tracks;
        fragment.currentIdx = currentIdx;
        fragment.trackSelectedListener = trackSelectedListener;
        fragment.trackType = trackType;
        return fragment;
    }
}
