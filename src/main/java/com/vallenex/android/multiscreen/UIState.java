package com.vallenex.android.multiscreen;

import com.vallenex.android.TrackUtils;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;

/** What the screen showed before an emergency alert took it over, so that the alert's end brings it back. */
public class UIState {
    public boolean isPlayerMuted;
    public int lastDisplayedChild;
    public PlayMode lastPlayMode;
    public CommonInfo lastPlayable;
    public TrackUtils.ShowText showText;
}
