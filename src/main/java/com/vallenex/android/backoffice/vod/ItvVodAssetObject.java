/*
 * Models one on-demand title parsed from a backend JSON object. parse reads price and rental data
 * into a PurchasableImpl, the genre through GenreFactory, the durations, flags, series and episode
 * numbering, and an optional nested trailer; the interface getters return these fields. Episode
 * navigation depends on a season given from outside through setSeason: neighbour looks this asset
 * up in that season's episode list. The Parcel constructor and writeToParcel share one field
 * order, and neither writes the season or series, so a copy read back from a parcel has neither
 * until they are set again.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvPlayableCommonObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An on-demand asset: a movie, or an episode of a series' season (then its neighbours in the season's episode list
 * are the next and previous episodes). It streams, may be bought or rented, and may have a trailer.
 */
public class ItvVodAssetObject extends ItvPlayableCommonObject implements VodAsset, Purchasable, Episodic, VideoDetails, VideoDetailsUnit, Genre {
    /**
     * Created only in parse; the price, rental and purchase getters delegate to it, so they need
     * parse to have run first.
     */
    private PurchasableImpl mPurchasable;
    private GenreUnit mGenre;
    private int mDuration;
    private int mEndCreditsDuration;
    private boolean mFavorite;
    private boolean mTrickplayAllowed;
    private String mSeriesUri;
    private String mYear;
    private String mAppId;
    private int mSeasonNumber;
    private int mEpisodeNumber;
    private String mEpisodeTitle;
    private ItvTrailerObject mTrailer;
    /**
     * Set only through setSeason; neighbour reads it, so while it is null hasNextEpisode and
     * hasPrevEpisode are false.
     */
    private ItvVodSeasonObject mSeason;
    private ItvVodSeriesObject mSeries;

    public ItvVodAssetObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ItvVodAssetObject(Parcel in) {
        super(in);
        mPurchasable = in.readParcelable(PurchasableImpl.class.getClassLoader());
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mDuration = in.readInt();
        mEndCreditsDuration = in.readInt();
        // writeToParcel writes the two flags as one two-element array, favorite then trickplay.
        // Parcel.readBooleanArray throws when the written length differs from this array's length,
        // so both sides must keep two entries in that order.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        mFavorite = flags[0];
        mTrickplayAllowed = flags[1];
        mSeriesUri = in.readString();
        mYear = in.readString();
        mAppId = in.readString();
        mSeasonNumber = in.readInt();
        mEpisodeNumber = in.readInt();
        mEpisodeTitle = in.readString();
        // A null trailer is written as a null parcelable and reads back as null, which keeps
        // hasTrailer false.
        mTrailer = in.readParcelable(ItvTrailerObject.class.getClassLoader());
    }

    @Override
    public void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        super.parse(parser, json, mapper);
        mPurchasable = new PurchasableImpl(mapper, parser, json);
        mGenre = GenreFactory.newUnit(parser, json);
        mDuration = mapper.valueFor(parser, json, "PlayableUnit.duration", 0);
        mEndCreditsDuration = mapper.valueFor(parser, json, "PlayableUnit.end_credits_duration", 0);
        mFavorite = mapper.valueFor(parser, json, "VodAssetUnit.favorite", false);
        // Trickplay defaults to allowed when the key is missing, while favorite defaults to false.
        mTrickplayAllowed = mapper.valueFor(parser, json, "VodAssetUnit.trickplay_allowed", true);
        mSeriesUri = mapper.valueFor(parser, json, "VodAssetUnit.series_uri", "");
        mYear = mapper.valueFor(parser, json, "TvProgramUnit.year", "");
        mAppId = mapper.valueFor(parser, json, "VodAssetUnit.app_id", "");
        mSeasonNumber = mapper.valueFor(parser, json, "EpisodicUnit.season_number", 0);
        mEpisodeNumber = mapper.valueFor(parser, json, "EpisodicUnit.episode_number", 0);
        mEpisodeTitle = mapper.valueFor(parser, json, "EpisodicUnit.episode_title", "");
        // A missing trailer yields the empty default object. Only a non-empty object becomes an
        // ItvTrailerObject, which is built and then parsed with the same mapper so its duration is
        // filled too.
        JSONObject trailer = mapper.valueFor(parser, json, "VodAssetUnit.trailer", new JSONObject());
        if (trailer.length() > 0) {
            mTrailer = new ItvTrailerObject(parser, trailer);
            mTrailer.parse(parser, trailer, mapper);
        }
    }

    /** The neighbour at the offset (+1 next, -1 previous) in the season's episodes that arrived. */
    private ItvVodAssetObject neighbour(int offset) {
        // No season, or a season whose episodes have not arrived yet, gives index -1 and so no
        // neighbour.
        List<ItvVodAssetObject> episodes = mSeason != null ? mSeason.getEpisodeList() : null;
        // indexOf finds this asset by equals.
        int index = episodes != null ? episodes.indexOf(this) : -1;
        // Both ends are bounds-checked. For example, with three episodes and this one at index 2,
        // offset +1 gives 3, which is not below 3, so the result is null; offset -1 gives the
        // episode at index 1.
        return index >= 0 && index + offset >= 0 && index + offset < episodes.size() ? episodes.get(index + offset) : null;
    }

    public boolean hasNextEpisode() {
        return neighbour(1) != null;
    }

    public boolean hasPrevEpisode() {
        return neighbour(-1) != null;
    }

    /** The episode at the offset from this one in its season; an error when there is none. */
    public Promise<CommonInfo> getAdjacentEpisode(int offset) {
        ItvVodAssetObject episode = neighbour(offset);
        // A missing neighbour becomes a failed promise carrying an IndexOutOfBoundsException that
        // names the offset and this asset's uri.
        return episode != null ? Promise.forValue(episode)
                : Promise.forError(new IndexOutOfBoundsException("No episode at " + offset + " from " + getUri()));
    }

    /** The asset plays in an app of its own (a resource of the APP protocol). */
    public boolean hasAppProtocolResource() {
        // Returns at the first resource whose protocol is APP; an empty resource list gives false.
        for (PlayableResource resource : getPlayableResources()) {
            if (resource.getPlayableProtocol() == PlayableResource.Protocol.APP) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app of the operator's library that plays the asset (its appId); until the library has come, an app of
     * that id whose name is the id.
     */
    public AppLibraryItem getAppForRedirection() {
        // The session data may be absent and the app list may not have its content yet; in either
        // case the loop runs over an empty list and falls through to a newly built app.
        SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        List<CommonInfo> apps = sessionData != null ? sessionData.getAppListPromise().getContent() : null;
        for (CommonInfo app : apps != null ? apps : new ArrayList<CommonInfo>()) {
            // Only AppLibraryItem entries count, matched by content id against this asset's app
            // id.
            if (app instanceof AppLibraryItem && mAppId.equals(app.getContentId())) {
                return (AppLibraryItem) app;
            }
        }
        try {
            // With no match, a new AppLibraryItem is built from JSON whose id and name are both
            // the app id. The checked JSONException from put is rethrown unchecked as
            // IllegalStateException.
            return new AppLibraryItem(new JSONObject().put("id", mAppId).put("name", mAppId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The asset names a third-party app that plays it. */
    @Override
    public boolean hasThirdPartyAppMatch() {
        // parse sets the app id to an empty string when its key is missing, so such assets report
        // no match.
        return !mAppId.isEmpty();
    }

    public boolean isTrickplayAllowed() {
        return mTrickplayAllowed;
    }

    public ItvVodSeasonObject getSeason() {
        return mSeason;
    }

    public void setSeason(ItvVodSeasonObject season) {
        mSeason = season;
    }

    public ItvVodSeriesObject getSeries() {
        return mSeries;
    }

    public void setSeries(ItvVodSeriesObject series) {
        mSeries = series;
    }

    @Override
    public boolean isFavorite() {
        return mFavorite;
    }

    @Override
    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
    }

    @Override
    public boolean hasTrailer() {
        // Having a trailer object is not enough: it must also be technically playable.
        // getTrailerPlayable returns the trailer either way, possibly null.
        return mTrailer != null && mTrailer.isTechnicallyPlayable();
    }

    @Override
    public Playable getTrailerPlayable() {
        return mTrailer;
    }

    @Override
    public String getSeriesUri() {
        return mSeriesUri;
    }

    @Override
    public String getYear() {
        return mYear;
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
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        mGenre = unit;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public int getEndCreditsDuration() {
        return mEndCreditsDuration;
    }

    @Override
    public double getPrice() {
        return mPurchasable.getPrice();
    }

    @Override
    public boolean isFree() {
        return mPurchasable.isFree();
    }

    @Override
    public boolean isPurchased() {
        return mPurchasable.isPurchased();
    }

    @Override
    public boolean isExpiredRent() {
        return mPurchasable.isExpiredRent();
    }

    @Override
    public int getRentHours() {
        return mPurchasable.getRentHours();
    }

    @Override
    public long getDueDate() {
        return mPurchasable.getDueDate();
    }

    @Override
    public String getPurchaseProofToken() {
        return mPurchasable.getPurchaseProofToken();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly, after the superclass's
        // own fields.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mPurchasable, flags);
        // The genre unit is wrapped in a GenreImpl, so the parcel always holds that class; the
        // constructor reads it back with GenreImpl's class loader.
        dest.writeParcelable(new GenreImpl(mGenre), flags);
        dest.writeInt(mDuration);
        dest.writeInt(mEndCreditsDuration);
        dest.writeBooleanArray(new boolean[]{mFavorite, mTrickplayAllowed});
        dest.writeString(mSeriesUri);
        dest.writeString(mYear);
        dest.writeString(mAppId);
        dest.writeInt(mSeasonNumber);
        dest.writeInt(mEpisodeNumber);
        dest.writeString(mEpisodeTitle);
        dest.writeParcelable(mTrailer, flags);
    }

    public static final Parcelable.Creator<ItvVodAssetObject> CREATOR = new Parcelable.Creator<ItvVodAssetObject>() {
        @Override
        public ItvVodAssetObject createFromParcel(Parcel in) {
            return new ItvVodAssetObject(in);
        }

        @Override
        public ItvVodAssetObject[] newArray(int size) {
            return new ItvVodAssetObject[size];
        }
    };
}
