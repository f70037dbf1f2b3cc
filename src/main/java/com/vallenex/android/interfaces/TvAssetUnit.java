package com.vallenex.android.interfaces;

import android.os.Parcelable;

/** The data of a TV asset: its series, its season and the metadata object that describes it. */
public interface TvAssetUnit extends Parcelable {
    String getSeriesId();

    CommonInfo getSeasonObject();

    CommonInfo getMetadataObject();

    String getProgramId();
}
