/*
 * Holds the parameters of one request to open a playback, so they can be passed along and copied.
 * Only position and infoFinal can change after construction. The copy constructor copies every
 * field but shares the objects they reference.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;

/**
 * Keeps data associated with the "request" to open a playback.
 */
public class PlayRequestData {

    private CommonInfo info;
    private PlayMode mode;
    private int position;
    private int direction;
    private boolean allowRestricted;
    private ExtraStartPlaybackParams extraStartPlaybackParams;
    /**
     * Starts as null and is set later through setInfoFinal; the copy constructor carries it over.
     */
    private CommonInfo infoFinal = null;
    private PlaybackOrigin playbackOrigin;

    public PlayRequestData(CommonInfo info, PlayMode mode, int position, int direction, boolean allowRestricted, ExtraStartPlaybackParams extraStartPlaybackParams, PlaybackOrigin playbackOrigin) {
        this.info = info;
        this.mode = mode;
        this.position = position;
        this.direction = direction;
        this.allowRestricted = allowRestricted;
        this.extraStartPlaybackParams = extraStartPlaybackParams;
        this.playbackOrigin = playbackOrigin;
    }

    /**
     * A shallow copy: info, extraStartPlaybackParams and the other objects are shared. Changing
     * position or infoFinal on the copy leaves the source unchanged.
     */
    public PlayRequestData(PlayRequestData requestData) {
        this.info = requestData.info;
        this.mode = requestData.mode;
        this.position = requestData.position;
        this.direction = requestData.direction;
        this.allowRestricted = requestData.allowRestricted;
        this.extraStartPlaybackParams = requestData.extraStartPlaybackParams;
        this.infoFinal = requestData.infoFinal;
        this.playbackOrigin = requestData.playbackOrigin;
    }

    public CommonInfo getInfo() {
        return info;
    }

    public PlayMode getMode() {
        return mode;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isAllowRestricted() {
        return allowRestricted;
    }

    public ExtraStartPlaybackParams getExtraStartPlaybackParams() {
        return extraStartPlaybackParams;
    }

    public CommonInfo getInfoFinal() {
        return infoFinal;
    }

    public void setInfoFinal(CommonInfo infoFinal) {
        this.infoFinal = infoFinal;
    }

    public PlaybackOrigin getPlaybackOrigin() {
        return playbackOrigin;
    }

    @Override
    public String toString() {
        // Lists only mode, position, origin and content, in that order. For example, position 30
        // gives " (mode: …) (position: 30) (origin: …) (content: …)". Direction, allowRestricted,
        // the extra params and infoFinal are left out.
        String dump;
        dump = " (mode: " + mode + ")";
        dump += " (position: " + position + ")";
        dump += " (origin: " + playbackOrigin + ")";
        dump += " (content: " + info + ")";
        return dump;
    }
}
