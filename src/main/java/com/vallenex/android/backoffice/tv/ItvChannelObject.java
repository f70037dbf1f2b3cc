/*
 * Models a lineup channel parsed from JSON through the response mapper. Its id, call sign,
 * numbers, type and catch-up and network-recording flags are delegated to a TvChannelImpl, while
 * the adult value, direct-play flag and images object are held here. parse fills these fields. The
 * Parcel constructor must read the same four fields in the same order that writeToParcel writes
 * them after the superclass's part.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvPlayableCommonObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.impl.TvChannelImpl;

import org.json.JSONObject;


/** A channel of the lineup: its number and features, its stream and its images. */
public class ItvChannelObject extends ItvPlayableCommonObject implements TvChannel {
    /**
     * Set only by parse and the Parcel constructor; every channel getter below reads through it.
     */
    private TvChannelImpl mChannel;
    private int mAdult;
    private boolean mPlayableDirectly;
    /**
     * Keyed by ImageUsage names; it starts empty, so getImage answers null before parse instead of
     * failing.
     */
    private JSONObject mImages = new JSONObject();

    public ItvChannelObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ItvChannelObject(Parcel in) {
        super(in);
        // The reads must follow writeToParcel's order: channel, adult, direct-play byte, images
        // text.
        mChannel = in.readParcelable(TvChannelImpl.class.getClassLoader());
        mAdult = in.readInt();
        mPlayableDirectly = in.readByte() != 0;
        mImages = jsonOrEmpty(in.readString());
    }

    @Override
    public void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        super.parse(parser, json, mapper);
        mChannel = new TvChannelImpl(mapper, parser, json);
        mAdult = mapper.valueFor(parser, json, "TvChannelUnit.adult", 0);
        mPlayableDirectly = mapper.valueFor(parser, json, "TvChannelUnit.playable_directly", false);
        mImages = mapper.valueFor(parser, json, "TvChannelUnit.images", new JSONObject());
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.TV_CHANNEL;
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.CH_LOGO;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // Either flag suffices: direct play makes the channel playable even when the superclass
        // says no.
        return mPlayableDirectly || super.isTechnicallyPlayable();
    }

    @Override
    public boolean isAdultOrRatingIsAdult() {
        // Only the value 1 marks the channel adult; any other value leaves the answer to the
        // superclass.
        return mAdult == 1 || super.isAdultOrRatingIsAdult();
    }

    @Override
    public int getAdult() {
        return mAdult;
    }

    /** The url of the image (images.CH_LOGO, DETAILS, S_DESC), or null. */
    @Override
    public String getImage(ImageUsage usage) {
        // optString gives "" for a missing key, which becomes null here, so a channel with no
        // S_DESC entry has a null thumbnail.
        String url = mImages.optString(usage.name());
        return url.isEmpty() ? null : url;
    }

    @Override
    public String getThumbnail() {
        return getImage(ImageUsage.S_DESC);
    }

    @Override
    public boolean isPlayableDirectly() {
        return mPlayableDirectly;
    }

    @Override
    public String getChannelId() {
        return mChannel.getChannelId();
    }

    @Override
    public String getCallSign() {
        return mChannel.getCallSign();
    }

    @Override
    public String getChannelNumber() {
        return mChannel.getChannelNumber();
    }

    @Override
    public int getChannelIntNumber() {
        return mChannel.getChannelIntNumber();
    }

    @Override
    public boolean isCatchupEnabled() {
        return mChannel.isCatchupEnabled();
    }

    @Override
    public boolean isNDVREnabled() {
        return mChannel.isNDVREnabled();
    }

    @Override
    public ChannelType getChannelType() {
        return mChannel.getChannelType();
    }

    /** Live: no duration, credits or pads. */
    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    protected String getUniqueId() {
        // The channel id serves as the unique id, so two objects of one channel are identified
        // alike.
        return getChannelId();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mChannel, flags);
        dest.writeInt(mAdult);
        dest.writeByte((byte) (mPlayableDirectly ? 1 : 0));
        // The images object is written as JSON text and parsed back by the Parcel constructor.
        dest.writeString(mImages.toString());
    }

    public static final Parcelable.Creator<ItvChannelObject> CREATOR = new Parcelable.Creator<ItvChannelObject>() {
        @Override
        public ItvChannelObject createFromParcel(Parcel in) {
            return new ItvChannelObject(in);
        }

        @Override
        public ItvChannelObject[] newArray(int size) {
            return new ItvChannelObject[size];
        }
    };
}
