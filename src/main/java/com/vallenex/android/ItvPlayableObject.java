/*
 * Makes a snapshot of a Playable for analytics: content getters and setUri, setUseSeriesPoster
 * forward to the source, while position, watched mark and playback duration are the copy's own.
 * Copying a copy takes that copy's source, so a copy always wraps the original rather than a chain
 * of copies. The duration is in whole seconds, set either by stopPlayback from the creation time
 * or by setWatchedDuration; whichever is called last wins. Parcelling writes the source, position,
 * watched flag, duration and start time, and the Parcel constructor reads them in the same order.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;

import java.util.List;

/**
 * A copy of what plays, for analytics: the playable, its position when the copy was taken (or set), and how long it
 * played, counted from the copy until {@link #stopPlayback()} or as set.
 */
public class ItvPlayableObject implements PlayableCopy {
    private final Playable mSource;
    private int mPosition;
    private boolean mWatched;
    private final long mStartMillis;
    private int mPlaybackDuration;

    public ItvPlayableObject(Playable playable) {
        // Unwraps one level so getters reach the original in one hop; position and watched below
        // still come from the given copy.
        mSource = playable instanceof ItvPlayableObject ? ((ItvPlayableObject) playable).mSource : playable;
        mPosition = playable.getPosition();
        mWatched = playable.isWatched();
        // elapsedRealtime counts from boot and is not moved by wall-clock changes, so the measured
        // duration stays correct if the user changes the time.
        mStartMillis = SystemClock.elapsedRealtime();
    }

    protected ItvPlayableObject(Parcel in) {
        // Reads in the same order writeToParcel writes.
        mSource = in.readParcelable(ItvPlayableObject.class.getClassLoader());
        mPosition = in.readInt();
        mWatched = in.readByte() != 0;
        mPlaybackDuration = in.readInt();
        mStartMillis = in.readLong();
    }

    /** The copy of the playable, or null for none. */
    public static ItvPlayableObject from(Playable playable) {
        return playable != null ? new ItvPlayableObject(playable) : null;
    }

    /** The playback ends now: its duration is the time since the copy was taken. */
    public void stopPlayback() {
        // Integer division drops the remainder: started at 10000 ms and stopped at 73500 ms gives
        // 63500 / 1000 = 63 s. Each call measures again from the same start.
        mPlaybackDuration = (int) ((SystemClock.elapsedRealtime() - mStartMillis) / 1000);
    }

    /** How long it was watched, in ms. */
    public void setWatchedDuration(int watchedMillis) {
        // Truncated to whole seconds: 90999 ms gives 90 s.
        mPlaybackDuration = watchedMillis / 1000;
    }

    /** A channel that streams straight from its url has no tune-in delay to wait for. */
    public boolean isIgnoreTuneInDelay() {
        // False for any source that is not a TvChannel.
        return mSource instanceof TvChannel && ((TvChannel) mSource).isPlayableDirectly();
    }

    @Override
    public int getPlaybackDuration() {
        // Whole seconds, zero until stopPlayback or setWatchedDuration is called.
        return mPlaybackDuration;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public void setPosition(int position) {
        mPosition = position;
    }

    @Override
    public boolean isWatched() {
        return mWatched;
    }

    @Override
    public void setIsWatched(boolean watched) {
        mWatched = watched;
    }

    @Override
    public int getDuration() {
        return mSource.getDuration();
    }

    @Override
    public int getEndCreditsDuration() {
        return mSource.getEndCreditsDuration();
    }

    @Override
    public int getPadin() {
        return mSource.getPadin();
    }

    @Override
    public int getPadout() {
        return mSource.getPadout();
    }

    @Override
    public String getPlayableId() {
        return mSource.getPlayableId();
    }

    @Override
    public List<PlayableResource> getPlayableResources() {
        return mSource.getPlayableResources();
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        return mSource.getDefaultPlayableResource();
    }

    @Override
    public String getContentId() {
        return mSource.getContentId();
    }

    @Override
    public String getTitle() {
        return mSource.getTitle();
    }

    @Override
    public String getDescription() {
        return mSource.getDescription();
    }

    @Override
    public String getUri() {
        return mSource.getUri();
    }

    @Override
    public void setUri(String uri) {
        // Changes the source itself, so the original playable and other copies of it see the new
        // uri.
        mSource.setUri(uri);
    }

    @Override
    public ItvObjectType getType() {
        return mSource.getType();
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return mSource.getDefaultImageUsage();
    }

    @Override
    public String getAnalyticsObjectId() {
        return mSource.getAnalyticsObjectId();
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mSource.getAnalyticsSubObjectId();
    }

    @Override
    public String getExternalId() {
        return mSource.getExternalId();
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return mSource.getExternalSourceType();
    }

    @Override
    public String getLegacyId() {
        return mSource.getLegacyId();
    }

    @Override
    public boolean isRestricted() {
        return mSource.isRestricted();
    }

    @Override
    public boolean isAdultOrRatingIsAdult() {
        return mSource.isAdultOrRatingIsAdult();
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return mSource.isTechnicallyPlayable();
    }

    @Override
    public void setUseSeriesPoster(boolean useSeriesPoster) {
        mSource.setUseSeriesPoster(useSeriesPoster);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The source can be written because Playable is a Parcelable type; its CREATOR restores it
        // in the Parcel constructor.
        dest.writeParcelable(mSource, flags);
        dest.writeInt(mPosition);
        dest.writeByte((byte) (mWatched ? 1 : 0));
        dest.writeInt(mPlaybackDuration);
        dest.writeLong(mStartMillis);
    }

    /**
     * Used by Parcel.readParcelable to rebuild a copy through the Parcel constructor.
     */
    public static final Parcelable.Creator<ItvPlayableObject> CREATOR = new Parcelable.Creator<ItvPlayableObject>() {
        @Override
        public ItvPlayableObject createFromParcel(Parcel in) {
            return new ItvPlayableObject(in);
        }

        @Override
        public ItvPlayableObject[] newArray(int size) {
            return new ItvPlayableObject[size];
        }
    };
}
