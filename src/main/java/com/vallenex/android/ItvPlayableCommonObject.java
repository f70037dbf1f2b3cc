/*
 * Gives a playable content object its play data: parse builds a PlayableImpl from the same mapper,
 * parser and JSON, and the playable id and resources come from it. Position and watched mark are
 * kept here, read from the mapper's PlayableUnit keys and settable by the player. Parcelling
 * writes the parent's state, then the playable, position and watched flag, and the Parcel
 * constructor must read them back in that order.
 */
package com.vallenex.android;

import android.os.Parcel;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.PlayableImpl;

import org.json.JSONObject;

import java.util.List;

/**
 * A content object that plays (channel, program, trailer, on-demand asset): its resources, and the position (s) and
 * watched mark of the user. No end credits or pads unless a subclass has them.
 */
public abstract class ItvPlayableCommonObject extends ItvCommonObject implements Playable {
    /**
     * Built from an empty JSON object with no parser, so mPlayable is never null before parse
     * replaces it, as for objects made from a type alone.
     */
    private PlayableImpl mPlayable = new PlayableImpl(RESP_MAPPER, null, new JSONObject());
    private int mPosition;
    private boolean mWatched;

    protected ItvPlayableCommonObject(ItvObjectType type) {
        super(type);
    }

    /**
     * For ItvCommonObject instances, ItvJSONParser.parse calls parse with RESP_MAPPER after this
     * constructor returns.
     */
    protected ItvPlayableCommonObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ItvPlayableCommonObject(Parcel in) {
        super(in);
        // Reads in the order writeToParcel writes; a change to either side must be made to both.
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        mPosition = in.readInt();
        mWatched = in.readByte() != 0;
    }

    @Override
    public void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        super.parse(parser, json, mapper);
        // A new PlayableImpl per parse, so a second parse replaces the resources rather than
        // adding to them.
        mPlayable = new PlayableImpl(mapper, parser, json);
        mPosition = mapper.valueFor(parser, json, "PlayableUnit.position", 0);
        mWatched = mapper.valueFor(parser, json, "PlayableUnit.watched", false);
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // Playable exactly when the playable has a default resource.
        return getDefaultPlayableResource() != null;
    }

    @Override
    public String getPlayableId() {
        return mPlayable.getPlayableId();
    }

    @Override
    public List<PlayableResource> getPlayableResources() {
        return mPlayable.getPlayableResources();
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        return mPlayable.getDefaultPlayableResource();
    }

    /**
     * End credits and pads are zero here; subclasses that have them override these.
     */
    @Override
    public int getEndCreditsDuration() {
        return 0;
    }

    @Override
    public int getPadin() {
        return 0;
    }

    @Override
    public int getPadout() {
        return 0;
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
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeInt(mPosition);
        // The flag goes out as 1 or 0 and is read back as != 0.
        dest.writeByte((byte) (mWatched ? 1 : 0));
    }
}
