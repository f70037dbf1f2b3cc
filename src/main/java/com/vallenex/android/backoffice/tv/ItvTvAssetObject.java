package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;

import org.json.JSONObject;

/** The details of a program of the guide, with its season and episode when it is one. */
public class ItvTvAssetObject extends ItvProgramObject implements Episodic, VideoDetails, MultipleSources {
    private int mSeasonNumber;
    private int mEpisodeNumber;
    private String mEpisodeTitle = "";

    public ItvTvAssetObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ItvTvAssetObject(Parcel in) {
        super(in);
        mSeasonNumber = in.readInt();
        mEpisodeNumber = in.readInt();
        mEpisodeTitle = in.readString();
    }

    @Override
    public void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        super.parse(parser, json, mapper);
        mSeasonNumber = mapper.valueFor(parser, json, "EpisodicUnit.season_number", 0);
        mEpisodeNumber = mapper.valueFor(parser, json, "EpisodicUnit.episode_number", 0);
        mEpisodeTitle = mapper.valueFor(parser, json, "EpisodicUnit.episode_title", "");
    }

    @Override
    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    @Override
    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }

    @Override
    public String getEpisodeTitle() {
        return mEpisodeTitle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mSeasonNumber);
        dest.writeInt(mEpisodeNumber);
        dest.writeString(mEpisodeTitle);
    }

    public static final Parcelable.Creator<ItvTvAssetObject> CREATOR = new Parcelable.Creator<ItvTvAssetObject>() {
        @Override
        public ItvTvAssetObject createFromParcel(Parcel in) {
            return new ItvTvAssetObject(in);
        }

        @Override
        public ItvTvAssetObject[] newArray(int size) {
            return new ItvTvAssetObject[size];
        }
    };

    /** The other airings of the programme that its details list: a programme by itself knows none. */
    @Override
    public ItvSourcedProgramObject[] getSources() {
        return new ItvSourcedProgramObject[0];
    }
}
