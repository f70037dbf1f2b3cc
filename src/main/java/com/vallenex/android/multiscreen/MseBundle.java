package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.CommonInfo;

/** Content another screen pushed to this one: what to play, from where (seconds), who sent it and its command id. */
public class MseBundle {
    public final CommonInfo playback;
    public final int position;
    public final ItvScreenDevice commandSource;
    public final int commandId;

    public MseBundle(CommonInfo playback, int position, ItvScreenDevice commandSource, int commandId) {
        this.playback = playback;
        this.position = position;
        this.commandSource = commandSource;
        this.commandId = commandId;
    }
}
