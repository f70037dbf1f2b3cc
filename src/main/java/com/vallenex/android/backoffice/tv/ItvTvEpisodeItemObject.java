/*
 * Holds one episode's numbers and title plus the airings that carry it. parse fills the numbers
 * and title from the mapper's EpisodicUnit keys. It fills the airings from the
 * EpisodeItemUnit.sources array, building each through ItvJSONParser.parse. getMainSource then
 * chooses among the airings using the current clock, so its answer can change between calls. The
 * list is parcelled with writeList and readList, before the other fields, in the same order both
 * ways.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvProgram;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An episode of a TV series' season, with the airings that show it (its sources, by time): the main one is the
 * first that has not ended, else the last.
 */
public class ItvTvEpisodeItemObject extends ItvCommonObject implements EpisodeItem, Episodic {
    /**
     * Final and never replaced: parse and the Parcel constructor fill it in place, and getSources
     * hands out this same list.
     */
    private final List<ItvSourcedProgramObject> mSources = new ArrayList<>();
    private int mSeasonNumber;
    private int mEpisodeNumber;
    private String mEpisodeTitle = "";

    public ItvTvEpisodeItemObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ItvTvEpisodeItemObject(Parcel in) {
        super(in);
        // readList appends into the still-empty list, and the class loader lets the airings' class
        // be found. The field order must match writeToParcel.
        in.readList(mSources, ItvSourcedProgramObject.class.getClassLoader());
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
        // Defaults to an empty array when the mapper finds nothing, so the loop runs zero times.
        JSONArray sources = mapper.valueFor(parser, json, "EpisodeItemUnit.sources", new JSONArray());
        // Cleared so that a second parse replaces the airings instead of adding to them.
        mSources.clear();
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            // Entries that are not objects are skipped. The others keep the array's order, and
            // getMainSource picks by that order.
            if (source != null) {
                try {
                    mSources.add(ItvJSONParser.parse(ItvSourcedProgramObject.class, source));
                } catch (InstantiationException ignored) {
                    // an airing that can't be read is left out
                }
            }
        }
    }

    public List<ItvSourcedProgramObject> getSources() {
        return mSources;
    }

    @Override
    public TvProgram getMainSource() {
        // Walks the airings in list order and returns the first whose end is after now. For
        // airings ending at 10:00, 12:00 and 14:00 with now at 11:00, it returns the 12:00 one. If
        // every airing has ended it returns the last in the list, and with no airings it returns
        // null.
        long now = System.currentTimeMillis();
        for (ItvSourcedProgramObject source : mSources) {
            if (source.getEndDateTime() > now) {
                return source;
            }
        }
        return mSources.isEmpty() ? null : mSources.get(mSources.size() - 1);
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
        dest.writeList(mSources);
        dest.writeInt(mSeasonNumber);
        dest.writeInt(mEpisodeNumber);
        dest.writeString(mEpisodeTitle);
    }

    public static final Parcelable.Creator<ItvTvEpisodeItemObject> CREATOR = new Parcelable.Creator<ItvTvEpisodeItemObject>() {
        @Override
        public ItvTvEpisodeItemObject createFromParcel(Parcel in) {
            return new ItvTvEpisodeItemObject(in);
        }

        @Override
        public ItvTvEpisodeItemObject[] newArray(int size) {
            return new ItvTvEpisodeItemObject[size];
        }
    };
}
