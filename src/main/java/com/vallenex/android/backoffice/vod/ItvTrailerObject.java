/*
 * Holds a playable item of the TRAILER type that adds only its duration to what
 * ItvPlayableCommonObject parses and parcels. After the JSON constructor, parse must run to fill
 * the duration, which stays 0 until then. The parcel constructor reads it back after the
 * superclass's fields, in the order writeToParcel writes it.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.ItvPlayableCommonObject;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;


/** The trailer of a content: what it streams from and how long it lasts (s). None: no resources. */
public class ItvTrailerObject extends ItvPlayableCommonObject {
    private int mDuration;

    public ItvTrailerObject() {
        super(ItvObjectType.TRAILER);
    }

    public ItvTrailerObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ItvTrailerObject(Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel writes it after the superclass's fields;
        // swapping the order would misread the parcel.
        mDuration = in.readInt();
    }

    @Override
    public void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        super.parse(parser, json, mapper);
        // A missing duration key leaves 0 rather than failing.
        mDuration = mapper.valueFor(parser, json, "PlayableUnit.duration", 0);
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mDuration);
    }

    public static final Parcelable.Creator<ItvTrailerObject> CREATOR = new Parcelable.Creator<ItvTrailerObject>() {
        @Override
        public ItvTrailerObject createFromParcel(Parcel in) {
            return new ItvTrailerObject(in);
        }

        @Override
        public ItvTrailerObject[] newArray(int size) {
            return new ItvTrailerObject[size];
        }
    };
}
