/*
 * Holds a TV channel's id, call sign, display number, numeric number, catch-up and nDVR flags and
 * channel type, built by copying another TvChannelUnit, from mapped JSON, or from a Parcel. The
 * JSON constructor prefers the dotted channel number and derives the integer number from its
 * leading digits. isCatchupEnabled also depends on the current session, so it is checked anew on
 * each call.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannelUnit;

import org.json.JSONObject;

public class TvChannelImpl implements TvChannelUnit {

    private final String mChannelId;
    private final String mCallSign;
    private String mChannelNumber;
    private final int mChannelIntNumber;
    private final boolean mCatchupEnabled;
    private final boolean mNDVREnabled;
    private final ChannelType mChannelType;

    /**
     * Copies isCatchupEnabled(), which already includes the session check, so the copy stores
     * false when the session lacked catch-up TV at copy time.
     */
    public TvChannelImpl(TvChannelUnit tvChannelUnit) {
        mChannelId = tvChannelUnit.getChannelId();
        mCallSign = tvChannelUnit.getCallSign();
        mChannelNumber = tvChannelUnit.getChannelNumber();
        mChannelIntNumber = tvChannelUnit.getChannelIntNumber();
        mCatchupEnabled = tvChannelUnit.isCatchupEnabled();
        mNDVREnabled = tvChannelUnit.isNDVREnabled();
        mChannelType = tvChannelUnit.getChannelType();
    }

    public TvChannelImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> object, final JSONObject json) {
        mChannelId = mapper.valueFor(object, json, "TvChannelUnit.channel_id", "");
        mCallSign = mapper.valueFor(object, json, "TvChannelUnit.call_sign", "");
        // The dotted number is preferred; channel_number is used only when it is empty or missing.
        mChannelNumber = mapper.valueFor(object, json, "TvChannelUnit.channel_dot_number", "");

        if (mChannelNumber.isEmpty()) {
            mChannelNumber = mapper.valueFor(object, json, "TvChannelUnit.channel_number", "");
        }

        // Counts the leading ASCII digits of the display number; the scan stops at the first
        // non-digit such as a dot.
        int i = 0;
        int len = mChannelNumber.length();

        while(i < len) {
            char c = mChannelNumber.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }
            i++;
        }

        // Examples: "12.3" gives 12, "7" gives 7, and "A5" or "" gives 0. A digit run beyond int
        // range makes Integer.valueOf throw NumberFormatException.
        mChannelIntNumber = i > 0 ? Integer.valueOf(mChannelNumber.substring(0, i)) : 0;
        mCatchupEnabled = mapper.valueFor(object, json, "TvChannelUnit.catchup_enabled", false);
        mNDVREnabled = mapper.valueFor(object, json, "TvChannelUnit.ndvr_enabled", false);
        // A missing type falls back on ChannelType.UNKNOWN's string before parsing.
        mChannelType = ChannelType.parse(mapper.valueFor(object, json, "TvChannelUnit.channel_type", ChannelType.UNKNOWN.toString()));
    }

    /**
     * Reads in the same order writeToParcel writes; the channel type travels as its toString and
     * is parsed back with ChannelType.parse.
     */
    public TvChannelImpl(Parcel in) {
        mChannelId = in.readString();
        mCallSign = in.readString();
        mChannelNumber = in.readString();
        mChannelIntNumber = in.readInt();
        mCatchupEnabled = in.readByte() != 0;
        mNDVREnabled = in.readByte() != 0;
        mChannelType = ChannelType.parse(in.readString());
    }

    @Override
    public String getChannelId() {
        return mChannelId;
    }

    @Override
    public String getCallSign() {
        return mCallSign;
    }

    @Override
    public String getChannelNumber() {
        return mChannelNumber;
    }

    @Override
    public int getChannelIntNumber() {
        return mChannelIntNumber;
    }

    @Override
    public boolean isCatchupEnabled() {
        // True only when the channel flag is set and the current session data exists and reports
        // catch-up TV; null session data gives false.
        return mCatchupEnabled && (ItvSession.getInstance().getSessionData() != null && ItvSession.getInstance().getSessionData().hasCatchupTV());
    }

    @Override
    public boolean isNDVREnabled() {
        return mNDVREnabled;
    }

    @Override
    public ChannelType getChannelType() {
        return mChannelType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mChannelId);
        dest.writeString(mCallSign);
        dest.writeString(mChannelNumber);
        dest.writeInt(mChannelIntNumber);
        dest.writeByte((byte) (mCatchupEnabled ? 1 : 0));
        dest.writeByte((byte) (mNDVREnabled ? 1 : 0));
        dest.writeString(mChannelType.toString());
    }

    public static final Parcelable.Creator<TvChannelImpl> CREATOR = new Parcelable.Creator<TvChannelImpl>() {
        @Override
        public TvChannelImpl createFromParcel(Parcel in) {
            return new TvChannelImpl(in);
        }

        @Override
        public TvChannelImpl[] newArray(int size) {
            return new TvChannelImpl[size];
        }
    };
}
