/*
 * Presents an episode item's main airing as its details. getSource and getYear each call
 * getMainSource afresh, so the airing they use follows the current time. Nothing extra is
 * parcelled; the inherited fields carry all the state.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;

import org.json.JSONObject;

/** The details of an episode of a TV series: what its main airing offers, with the year. */
public class ItvTvEpisodeObject extends ItvTvEpisodeItemObject implements TvEpisode, VideoDetails {
    public ItvTvEpisodeObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ItvTvEpisodeObject(Parcel in) {
        super(in);
    }

    @Override
    public TvProgram getSource() {
        // Null when the episode has no airings.
        return getMainSource();
    }

    @Override
    public String getYear() {
        TvProgram source = getMainSource();
        // With no airing, the year is the empty string rather than null.
        return source != null ? source.getYear() : "";
    }

    public static final Parcelable.Creator<ItvTvEpisodeObject> CREATOR = new Parcelable.Creator<ItvTvEpisodeObject>() {
        @Override
        public ItvTvEpisodeObject createFromParcel(Parcel in) {
            return new ItvTvEpisodeObject(in);
        }

        @Override
        public ItvTvEpisodeObject[] newArray(int size) {
            return new ItvTvEpisodeObject[size];
        }
    };
}
