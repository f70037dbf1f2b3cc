/*
 * Models a guide program parsed from JSON: start and end in milliseconds, nine capability flags,
 * rating, year, asset data, genre and price. Catch-up, restart, network recording and playability
 * combine the program's own flags with the channel attached through setChannel and with the
 * current clock, so the answers change as time passes or a channel is set. The channel is null
 * until setChannel or parceling supplies it. The Parcel constructor reads fields in the exact
 * order writeToParcel writes them, with the flags packed in a nine-element boolean array whose
 * index order must match on both sides.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvPlayableCommonObject;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.TvAssetImpl;

import org.json.JSONObject;


/**
 * A program of the guide on a channel, from its start to its end (ms): what it allows (catch-up, restart, network
 * recording, pausing live) follows from its flags, its channel and the time.
 */
public class ItvProgramObject extends ItvPlayableCommonObject implements TvProgram, Genre {
    private TvChannel mChannel;
    private String mChannelId = "";
    private long mStartDateTime;
    private long mEndDateTime;
    private boolean mCatchupEnabled;
    private boolean mRestartEnabled;
    private boolean mNdvrEnabled;
    private boolean mNpltEnabled;
    private boolean mCatchupTrickplay;
    private boolean mRestartTrickplay;
    private boolean mNpltTrickplay;
    private boolean mHD;
    private boolean mRepeat;
    private String mRating = "";
    private String mYear = "";
    private TvAssetImpl mTvAsset;
    private Task mTask = Task.UNSCHEDULED;
    private GenreUnit mGenre = new GenreImpl((GenreUnit) null);
    private double mPrice;

    /**
     * An empty program gets an empty asset, so the series, season and program-id getters work
     * without parse.
     */
    public ItvProgramObject() {
        super(ItvObjectType.TV_SCHEDULE);
        mTvAsset = new TvAssetImpl(RESP_MAPPER, null, new JSONObject());
    }

    public ItvProgramObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }

    protected ItvProgramObject(Parcel in) {
        super(in);
        mChannel = in.readParcelable(ItvProgramObject.class.getClassLoader());
        mChannelId = in.readString();
        mStartDateTime = in.readLong();
        mEndDateTime = in.readLong();
        // The nine flags use indexes 0–8 in the order writeToParcel builds its array; adding a
        // flag means changing the size and both orders.
        boolean[] flags = new boolean[9];
        in.readBooleanArray(flags);
        mCatchupEnabled = flags[0];
        mRestartEnabled = flags[1];
        mNdvrEnabled = flags[2];
        mNpltEnabled = flags[3];
        mCatchupTrickplay = flags[4];
        mRestartTrickplay = flags[5];
        mNpltTrickplay = flags[6];
        mHD = flags[7];
        mRepeat = flags[8];
        mRating = in.readString();
        mYear = in.readString();
        mTvAsset = in.readParcelable(TvAssetImpl.class.getClassLoader());
        // The task is stored by name; valueOf throws IllegalArgumentException for a name that is
        // not a Task constant.
        mTask = Task.valueOf(in.readString());
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mPrice = in.readDouble();
    }

    @Override
    public void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        super.parse(parser, json, mapper);
        mChannelId = mapper.valueFor(parser, json, "TvProgramUnit.channel_id", "");
        mStartDateTime = mapper.valueFor(parser, json, "TvProgramUnit.start_date_time", 0L);
        mEndDateTime = mapper.valueFor(parser, json, "TvProgramUnit.end_date_time", 0L);
        // With no end given, the end comes from the duration in seconds: start S with duration
        // 1800 gives S + 1,800,000 ms, and with no duration either, the end equals the start.
        if (mEndDateTime == 0) {
            mEndDateTime = mStartDateTime + 1000L * mapper.valueFor(parser, json, "PlayableUnit.duration", 0);
        }
        mCatchupEnabled = mapper.valueFor(parser, json, "TvProgramUnit.catchup_enabled", false);
        mRestartEnabled = mapper.valueFor(parser, json, "TvProgramUnit.restart_enabled", false);
        mNdvrEnabled = mapper.valueFor(parser, json, "TvProgramUnit.ndvr_enabled", false);
        mNpltEnabled = mapper.valueFor(parser, json, "TvProgramUnit.nplt_enabled", false);
        mCatchupTrickplay = mapper.valueFor(parser, json, "TvProgramUnit.catchup_trickplay", false);
        mRestartTrickplay = mapper.valueFor(parser, json, "TvProgramUnit.restart_trickplay", false);
        mNpltTrickplay = mapper.valueFor(parser, json, "TvProgramUnit.nplt_trickplay", false);
        mHD = mapper.valueFor(parser, json, "TvProgramUnit.hd", false);
        mRepeat = mapper.valueFor(parser, json, "TvProgramUnit.repeat", false);
        mRating = mapper.valueFor(parser, json, "TvProgramUnit.rating", "");
        mYear = mapper.valueFor(parser, json, "TvProgramUnit.year", "");
        mTvAsset = new TvAssetImpl(mapper, parser, json);
        mGenre = GenreFactory.newUnit(parser, json);
        mPrice = mapper.valueFor(parser, json, "PurchasableUnit.price", 0.0);
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.TV_SCHEDULE;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // Without a channel, a program is never playable.
        return mChannel != null && mChannel.isTechnicallyPlayable();
    }

    @Override
    public TvChannel getChannel() {
        return mChannel;
    }

    @Override
    public void setChannel(TvChannel channel) {
        mChannel = channel;
        // A null channel keeps the stored id, so the id from JSON survives detaching.
        if (channel != null) {
            mChannelId = channel.getChannelId();
        }
    }

    @Override
    public String getChannelId() {
        return mChannelId;
    }

    @Override
    public TvChannelUnit.ChannelType getChannelType() {
        return mChannel != null ? mChannel.getChannelType() : TvChannelUnit.ChannelType.UNKNOWN;
    }

    @Override
    public long getStartDateTime() {
        return mStartDateTime;
    }

    @Override
    public long getEndDateTime() {
        return mEndDateTime;
    }

    /** Seconds from start to end. */
    @Override
    public int getDuration() {
        // Integer division drops leftover milliseconds: 90,500 ms gives 90.
        return (int) ((mEndDateTime - mStartDateTime) / 1000);
    }

    @Override
    public boolean isCurrentlyRunning() {
        long now = System.currentTimeMillis();
        // The start is inclusive and the end exclusive, so a program ending exactly now is not
        // running.
        return mStartDateTime <= now && now < mEndDateTime;
    }

    /** Catch-up: the program allows it, its channel keeps catch-up (when known), and it has begun by then. */
    @Override
    public boolean isCatchupEnabled(long now) {
        // The caller passes now, so a program that starts after that moment answers false even
        // when both flags allow catch-up.
        return mCatchupEnabled && (mChannel == null || mChannel.isCatchupEnabled()) && mStartDateTime <= now;
    }

    /** Restart: the program allows it and airs now. */
    @Override
    public boolean isRestartEnabled() {
        // Reads the clock through isCurrentlyRunning, so the answer turns false once the program
        // ends.
        return mRestartEnabled && isCurrentlyRunning();
    }

    /** Network recording: the program and its channel (when known) allow it. */
    @Override
    public boolean isNdvrEnabled() {
        return mNdvrEnabled && (mChannel == null || mChannel.isNDVREnabled());
    }

    @Override
    public boolean isCatchupTrickplayEnabled() {
        return mCatchupTrickplay;
    }

    @Override
    public boolean isRestartTrickplayEnabled() {
        return mRestartTrickplay;
    }

    @Override
    public boolean isNetworkPauseLtvEnabled() {
        return mNpltEnabled;
    }

    @Override
    public boolean isNetworkPauseLtvTrickplayEnabled() {
        return mNpltTrickplay;
    }

    @Override
    public boolean isHD() {
        return mHD;
    }

    @Override
    public boolean isRepeat() {
        return mRepeat;
    }

    @Override
    public String getRating() {
        return mRating;
    }

    @Override
    public String getYear() {
        return mYear;
    }

    @Override
    public Task isScheduled() {
        return mTask;
    }

    @Override
    public void scheduleForRecording(Task task) {
        mTask = task;
    }

    @Override
    public String getSeriesId() {
        return mTvAsset.getSeriesId();
    }

    /** The id of the season (else the series) that this program is an episode of; "" when it is none. */
    public String getEpisodeSeasonId() {
        // Prefers the season's content id, falls back to the series id when that is null or empty,
        // and gives "" when both are missing.
        CommonInfo season = getSeasonObject();
        String id = season != null ? season.getContentId() : null;
        if (id == null || id.isEmpty()) {
            id = getSeriesId();
        }
        return id != null ? id : "";
    }

    @Override
    public CommonInfo getSeasonObject() {
        return mTvAsset.getSeasonObject();
    }

    @Override
    public CommonInfo getMetadataObject() {
        return mTvAsset.getMetadataObject();
    }

    @Override
    public String getProgramId() {
        return mTvAsset.getProgramId();
    }

    @Override
    protected String getUniqueId() {
        String id = getContentId();
        // With no content id, channel id and start build the key, such as "ch1@3600000", so two
        // airings of one channel differ.
        return !id.isEmpty() ? id : mChannelId + "@" + mStartDateTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mChannel, flags);
        dest.writeString(mChannelId);
        dest.writeLong(mStartDateTime);
        dest.writeLong(mEndDateTime);
        // This order must match the indexes the Parcel constructor reads.
        dest.writeBooleanArray(new boolean[]{mCatchupEnabled, mRestartEnabled, mNdvrEnabled, mNpltEnabled,
                mCatchupTrickplay, mRestartTrickplay, mNpltTrickplay, mHD, mRepeat});
        dest.writeString(mRating);
        dest.writeString(mYear);
        dest.writeParcelable(mTvAsset, flags);
        dest.writeString(mTask.name());
        // The genre is written as a GenreImpl built from mGenre, which matches the GenreImpl class
        // loader used when reading back.
        dest.writeParcelable(new GenreImpl(mGenre), flags);
        dest.writeDouble(mPrice);
    }

    /** The price of a pay-per-view airing; 0 when it is not sold. */
    @Override
    public double getPrice() {
        return mPrice;
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        mGenre = unit;
    }

    public static final Parcelable.Creator<ItvProgramObject> CREATOR = new Parcelable.Creator<ItvProgramObject>() {
        @Override
        public ItvProgramObject createFromParcel(Parcel in) {
            return new ItvProgramObject(in);
        }

        @Override
        public ItvProgramObject[] newArray(int size) {
            return new ItvProgramObject[size];
        }
    };
}
