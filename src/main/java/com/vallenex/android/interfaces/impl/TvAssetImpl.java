/*
 * Links a TV asset to its series, its season and its program metadata, built by copying another
 * TvAssetUnit, from mapped JSON, or from a Parcel. The season object is built from its URI at
 * parse time. The metadata object is built lazily on the first getMetadataObject call from the
 * program-info URL plus the metadata id, and is typed EPISODE when a season exists and MOVIE
 * otherwise.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAssetUnit;
import com.vallenex.android.utils.KTUtils;

import org.json.JSONObject;

public class TvAssetImpl implements TvAssetUnit, Parcelable {
    private final String mSeriesId;
    private final CommonInfo mSeasonObject;
    private String mMetadataId;
    private CommonInfo mMetadataObject;

    public TvAssetImpl(final TvAssetUnit tvAssetUnit) {
        mSeriesId = tvAssetUnit.getSeriesId();
        mSeasonObject = tvAssetUnit.getSeasonObject();
        mMetadataId = tvAssetUnit.getProgramId();
        mMetadataObject = tvAssetUnit.getMetadataObject();
    }

    public TvAssetImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> object, final JSONObject json) {
        // A series id is kept only for episodic assets; otherwise it stays empty even if the field
        // is present.
        if (mapper.valueFor(object, json, "TvAssetUnit.episodic", false)) {
            mSeriesId = mapper.valueFor(object, json, "TvAssetUnit.series_id", "");
        } else {
            mSeriesId = "";
        }
        String seasonUri = mapper.valueFor(object, json, "TvAssetUnit.season_uri", "");
        // An empty or missing season URI leaves the season null, which later makes the lazily
        // built metadata a MOVIE.
        if (!seasonUri.isEmpty()) {
            mSeasonObject = new ItvCommonObject(ItvObjectType.SEASON);
            mSeasonObject.setUri(seasonUri);
        } else {
            mSeasonObject = null;
        }
        // The metadata object stays null here so getMetadataObject can build it on demand.
        mMetadataId = mapper.valueFor(object, json, "TvAssetUnit.metadata_id", "");
    }

    protected TvAssetImpl(Parcel in) {
        mSeriesId = in.readString();
        // Uses CommonInfoImpl's class loader to unparcel the nested objects, and reads in the same
        // order writeToParcel writes.
        mSeasonObject = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mMetadataId = in.readString();
        mMetadataObject = in.readParcelable(CommonInfoImpl.class.getClassLoader());
    }

    @Override
    public String getSeriesId() {
        return mSeriesId;
    }

    @Override
    public CommonInfo getSeasonObject() {
        return mSeasonObject;
    }

    @Override
    public CommonInfo getMetadataObject() {
        if (mMetadataObject == null) {
            // Built once and cached. The URI is the program-info URL with the metadata id
            // appended, passed through KTUtils.encodeSDKCollectionQuery; an empty id still
            // produces an object.
            mMetadataObject = new ItvCommonObject(mSeasonObject != null ? ItvObjectType.EPISODE : ItvObjectType.MOVIE);
            mMetadataObject.setUri(KTUtils.encodeSDKCollectionQuery(ItvEdgeManager.getPROGRAM_INFO_URL() + mMetadataId));
        }
        return mMetadataObject;
    }

    @Override
    public String getProgramId() {
        return mMetadataId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSeriesId);
        dest.writeParcelable(mSeasonObject, flags);
        dest.writeString(mMetadataId);
        // Writes null when getMetadataObject was never called, so the receiver builds the object
        // lazily again.
        dest.writeParcelable(mMetadataObject, flags);
    }

    public static final Creator<TvAssetImpl> CREATOR = new Creator<TvAssetImpl>() {
        @Override
        public TvAssetImpl createFromParcel(Parcel in) {
            return new TvAssetImpl(in);
        }

        @Override
        public TvAssetImpl[] newArray(int size) {
            return new TvAssetImpl[size];
        }
    };

}
