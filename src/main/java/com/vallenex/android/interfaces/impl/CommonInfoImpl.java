/*
 * Holds the fields common to content objects, filled either from a backend JSON response through a
 * ResponseDataMapper or from a Parcel. The mapper resolves logical keys such as
 * CommonInfoUnit.title to whatever the response calls them, and it supplies a default when the
 * field is absent. The Parcel constructor must read in exactly the order writeToParcel writes,
 * since the parcel carries no field names.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/** The data that every content object has: ids, texts and restrictions, read from a backend response. */
public class CommonInfoImpl implements Parcelable {
    /**
     * All fields are final, so an instance never changes after construction.
     */
    private final String mContentId;
    private final String mTitle;
    private final String mDescription;
    private final String mAnalyticsObjectId;
    private final String mAnalyticsSubObjectId;
    private final String mExternalId;
    private final String mLegacyId;
    private final boolean mRestricted;
    private final boolean mAdult;

    /**
     * Each default also fixes the type that valueFor returns: "" asks for a String, and false asks
     * for a Boolean that unboxes into the field. A response without a title, for example, gives a
     * title of "" rather than null.
     */
    public CommonInfoImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> object, final JSONObject json) {
        mContentId = mapper.valueFor(object, json, "CommonInfoUnit.content_id", "");
        mTitle = mapper.valueFor(object, json, "CommonInfoUnit.title", "");
        mDescription = mapper.valueFor(object, json, "CommonInfoUnit.description", "");
        mAnalyticsObjectId = mapper.valueFor(object, json, "CommonInfoUnit.analytics_object_id", "");
        mAnalyticsSubObjectId = mapper.valueFor(object, json, "CommonInfoUnit.analytics_sub_object_id", "");
        mExternalId = mapper.valueFor(object, json, "CommonInfoUnit.external_id", "");
        mLegacyId = mapper.valueFor(object, json, "CommonInfoUnit.legacy_id", "");
        mRestricted = mapper.valueFor(object, json, "CommonInfoUnit.restricted", false);
        mAdult = mapper.valueFor(object, json, "CommonInfoUnit.adult", false);
    }

    /**
     * Reads seven strings and then two bytes, the same order writeToParcel uses; moving one read
     * shifts every later field. A byte of 0 is false and any other value is true.
     */
    protected CommonInfoImpl(Parcel in) {
        mContentId = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        mAnalyticsObjectId = in.readString();
        mAnalyticsSubObjectId = in.readString();
        mExternalId = in.readString();
        mLegacyId = in.readString();
        mRestricted = in.readByte() != 0;
        mAdult = in.readByte() != 0;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAnalyticsObjectId() {
        return mAnalyticsObjectId;
    }

    public String getAnalyticsSubObjectId() {
        return mAnalyticsSubObjectId;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public String getLegacyId() {
        return mLegacyId;
    }

    public boolean isRestricted() {
        return mRestricted;
    }

    public boolean isAdult() {
        return mAdult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mContentId);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mAnalyticsObjectId);
        dest.writeString(mAnalyticsSubObjectId);
        dest.writeString(mExternalId);
        dest.writeString(mLegacyId);
        dest.writeByte((byte) (mRestricted ? 1 : 0));
        dest.writeByte((byte) (mAdult ? 1 : 0));
    }

    /**
     * Android finds this static CREATOR to rebuild instances from a parcel, and it calls newArray
     * for typed arrays.
     */
    public static final Creator<CommonInfoImpl> CREATOR = new Creator<CommonInfoImpl>() {
        @Override
        public CommonInfoImpl createFromParcel(Parcel in) {
            return new CommonInfoImpl(in);
        }

        @Override
        public CommonInfoImpl[] newArray(int size) {
            return new CommonInfoImpl[size];
        }
    };
}
