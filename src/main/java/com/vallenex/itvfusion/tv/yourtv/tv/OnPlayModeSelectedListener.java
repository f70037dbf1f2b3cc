package com.vallenex.itvfusion.tv.yourtv.tv;

import com.vallenex.android.interfaces.PlayMode;

/** Told how the user chose to play the guide's selected program (live, from the start, catch-up...). */
public interface OnPlayModeSelectedListener {
    void onPlayModeSelected(PlayMode mode);
}
