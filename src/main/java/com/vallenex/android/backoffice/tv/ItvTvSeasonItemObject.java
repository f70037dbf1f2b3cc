package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/** A season of a series of the guide, as its series lists it; its episodes are its children. */
public class ItvTvSeasonItemObject extends ItvCommonObject {
    public ItvTvSeasonItemObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ItvTvSeasonItemObject(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ItvTvSeasonItemObject> CREATOR = new Parcelable.Creator<ItvTvSeasonItemObject>() {
        @Override
        public ItvTvSeasonItemObject createFromParcel(Parcel in) {
            return new ItvTvSeasonItemObject(in);
        }

        @Override
        public ItvTvSeasonItemObject[] newArray(int size) {
            return new ItvTvSeasonItemObject[size];
        }
    };
}
