package com.vallenex.android.backoffice.vod;

import android.graphics.Bitmap;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;

/**
 * What plays next when a playback ends (binge): an episode of the series goes on with it (consecutive), other
 * content is a recommendation; the panel shows its poster once loaded.
 */
public class BingeObject {
    private final CommonInfo playableObject;
    private Bitmap bitmap;

    public BingeObject(CommonInfo playableObject) {
        this.playableObject = playableObject;
    }

    public CommonInfo getPlayableObject() {
        return playableObject;
    }

    /** An episode of a series: playing on continues the series. */
    public boolean isConsecutive() {
        return playableObject instanceof Episodic && ((Episodic) playableObject).getEpisodeNumber() > 0;
    }

    /** The panel shows when there is something to play next. */
    public boolean isVisible() {
        return playableObject != null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
