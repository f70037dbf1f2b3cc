/*
 * Carries optional settings for starting playback and can be passed through an Android Parcel.
 * Setters store single flags or the request source, and most of them return the instance so calls
 * can be chained. The Parcel constructor and writeToParcel must keep one int followed by five
 * bytes in the same order, and CREATOR rebuilds instances through that constructor. The request
 * source also decides, through getFullScreenInfoForcedVisibility, whether the full-screen info is
 * forced shown, forced hidden or left alone.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExtraStartPlaybackParams implements Parcelable {

    public static final int PRS_OTHER = 0;
    public static final int PRS_DETAILS_SCREEN = 1;
    public static final int PRS_AUTO_PLAY_NEXT_CUTV = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface PlaybackRequestSource {
    }

    /**
     * Defaults to PRS_OTHER, so an instance built with the no-argument constructor forces no
     * full-screen info visibility.
     */
    private int playbackRequestSource = PRS_OTHER;
    private boolean dontBringPlaybackToFront;
    private boolean forcePlaybackRestart;
    private boolean ignoreBookmark;
    private boolean forceCallPrmContentSource;
    private boolean isNewPlaybackExpediteUpdate;

    public ExtraStartPlaybackParams() {
    }

    /**
     * Reads one int and then five bytes in exactly the order writeToParcel writes them; moving a
     * field in one method without the other would shift every later flag. Any non-zero byte is
     * read as true.
     */
    protected ExtraStartPlaybackParams(Parcel in) {
        playbackRequestSource = in.readInt();
        dontBringPlaybackToFront = in.readByte() != 0;
        forcePlaybackRestart = in.readByte() != 0;
        ignoreBookmark = in.readByte() != 0;
        forceCallPrmContentSource = in.readByte() != 0;
        isNewPlaybackExpediteUpdate = in.readByte() != 0;
    }


    public int getPlaybackRequestSource() {
        return playbackRequestSource;
    }

    public ExtraStartPlaybackParams setPlaybackRequestSource(int playbackRequestSource) {
        this.playbackRequestSource = playbackRequestSource;
        return this;
    }

    public boolean isDontBringPlaybackToFront() {
        return dontBringPlaybackToFront;
    }

    public ExtraStartPlaybackParams setDontBringPlaybackToFront(boolean dontBringPlaybackToFront) {
        this.dontBringPlaybackToFront = dontBringPlaybackToFront;
        return this;
    }

    public boolean isForcePlaybackRestart() {
        return forcePlaybackRestart;
    }

    /**
     * Unlike most other setters here, this one and setIgnoreBookmark return void, so they cannot
     * sit in a setter chain.
     */
    public void setForcePlaybackRestart(boolean forcePlaybackRestart) {
        this.forcePlaybackRestart = forcePlaybackRestart;
    }

    public boolean isIgnoreBookmark() {
        return ignoreBookmark;
    }

    public void setIgnoreBookmark(boolean ignoreBookmark) {
        this.ignoreBookmark = ignoreBookmark;
    }

    public boolean isForceCallPrmContentSource() {
        return forceCallPrmContentSource;
    }

    public ExtraStartPlaybackParams setForceCallPrmContentSource(boolean forceCallPrmContentSource) {
        this.forceCallPrmContentSource = forceCallPrmContentSource;
        return this;
    }

    public boolean isNewPlaybackExpediteUpdate() {
        return isNewPlaybackExpediteUpdate;
    }

    public ExtraStartPlaybackParams setNewPlaybackExpediteUpdate(boolean newPlaybackExpediteUpdate) {
        isNewPlaybackExpediteUpdate = newPlaybackExpediteUpdate;
        return this;
    }

    // null means no forced visibility
    public Boolean getFullScreenInfoForcedVisibility() {
        // Returns a boxed Boolean, so callers must check for null before unboxing. For example,
        // PRS_AUTO_PLAY_NEXT_CUTV gives false, PRS_DETAILS_SCREEN gives true, and PRS_OTHER or any
        // other int gives null.
        switch (playbackRequestSource) {
            case PRS_AUTO_PLAY_NEXT_CUTV:
                return false;

            case PRS_DETAILS_SCREEN:
                return true;
        }

        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as a byte, 1 or 0, after the source int; this is the order the
        // Parcel constructor reads back.
        dest.writeInt(playbackRequestSource);
        dest.writeByte((byte) (dontBringPlaybackToFront ? 1 : 0));
        dest.writeByte((byte) (forcePlaybackRestart ? 1 : 0));
        dest.writeByte((byte) (ignoreBookmark ? 1 : 0));
        dest.writeByte((byte) (forceCallPrmContentSource ? 1 : 0));
        dest.writeByte((byte) (isNewPlaybackExpediteUpdate ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExtraStartPlaybackParams> CREATOR = new Creator<ExtraStartPlaybackParams>() {
        @Override
        public ExtraStartPlaybackParams createFromParcel(Parcel in) {
            return new ExtraStartPlaybackParams(in);
        }

        @Override
        public ExtraStartPlaybackParams[] newArray(int size) {
            return new ExtraStartPlaybackParams[size];
        }
    };

}
