/*
 * Wraps a guide asset and lets the highlight being played override parts of it. The playable
 * resource and title fall back to the asset's own values while they are unset. The stripe name,
 * selected highlight name and stripe data are extra state that setters fill after construction.
 * writeToParcel and the Parcel constructor must write and read these fields in the same order,
 * after the superclass's own fields.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PlayableResource;

import org.json.JSONObject;

/**
 * A program of the smart-highlights stripes, playing one of its highlights: the highlight's stream, title and row
 * (stripe) and the highlight's data as chosen, in place of the program's own.
 */
public class ItvSmartHighlightObject extends ItvTvAssetObject {
    private PlayableResource mPlayableResource;
    private String mTitle;
    private String mStripeName;
    private String mSelectedHighlightName;
    private JSONObject mStripeSelectedData;

    public ItvSmartHighlightObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ItvSmartHighlightObject(Parcel in) {
        super(in);
        // Read in the order writeToParcel writes them. This class's loader is passed so the
        // parcelled resource's class can be resolved.
        mPlayableResource = in.readParcelable(ItvSmartHighlightObject.class.getClassLoader());
        mTitle = in.readString();
        mStripeName = in.readString();
        mSelectedHighlightName = in.readString();
        String data = in.readString();
        // The stripe data travels as JSON text. A null text stays null; any other text is turned
        // back into an object by jsonOrEmpty.
        mStripeSelectedData = data != null ? jsonOrEmpty(data) : null;
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        // Null means no highlight stream was set, so the program's own default resource is used.
        return mPlayableResource != null ? mPlayableResource : super.getDefaultPlayableResource();
    }

    public void setPlayableResource(PlayableResource resource) {
        mPlayableResource = resource;
    }

    @Override
    public String getTitle() {
        // Null means no highlight title was set, so the program's own title is shown.
        return mTitle != null ? mTitle : super.getTitle();
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getStripeName() {
        return mStripeName;
    }

    public void setStripeName(String stripeName) {
        mStripeName = stripeName;
    }

    public void setSelectedHighlightName(String name) {
        mSelectedHighlightName = name;
    }

    public JSONObject getStripeSelectedData() {
        return mStripeSelectedData;
    }

    public void setStripeSelectedData(JSONObject data) {
        mStripeSelectedData = data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mPlayableResource, flags);
        dest.writeString(mTitle);
        dest.writeString(mStripeName);
        dest.writeString(mSelectedHighlightName);
        // JSONObject is not parcelable, so its text is written, or null when unset; the Parcel
        // constructor reads it back from this position.
        dest.writeString(mStripeSelectedData != null ? mStripeSelectedData.toString() : null);
    }

    public static final Parcelable.Creator<ItvSmartHighlightObject> CREATOR = new Parcelable.Creator<ItvSmartHighlightObject>() {
        @Override
        public ItvSmartHighlightObject createFromParcel(Parcel in) {
            return new ItvSmartHighlightObject(in);
        }

        @Override
        public ItvSmartHighlightObject[] newArray(int size) {
            return new ItvSmartHighlightObject[size];
        }
    };
}
