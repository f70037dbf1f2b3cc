/*
 * Holds the fields that backend content objects share and fills them from a response through a
 * ResponseDataMapper. The nested DataMapper ties logical field keys such as "CommonInfoUnit.uri"
 * to response keys, and the one RESP_MAPPER instance is a mapper that callers can pass to parse.
 * An object is first built by a constructor; parse then reads the uri, type, children and source
 * type and hands the rest to a CommonInfoImpl, and most getters delegate to that unit, answering
 * empty or false while it is null. writeToParcel and the Parcel constructor carry the same six
 * fields in the same order.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * A content object of the backend as a stripe, a list or a details request gives it: its uri, type and common
 * info. Subclasses read the rest of their JSON in {@link #parse}, which runs after construction, so that field
 * initializers of subclasses do not undo it.
 */
public class ItvCommonObject extends ItvObject implements CommonInfo, Cloneable {
    /** The response keys of the content objects' fields: the one place that names them. */
    protected static class DataMapper extends BaseResponseDataMapper {
        @Override
        protected void initResponseMap(HashMap<String, String[]> map) {
            map.put("CommonInfoUnit.uri", new String[]{"uri"});
            map.put("CommonInfoUnit.content_type", new String[]{"contentType"});
            map.put("CommonInfoUnit.children", new String[]{"children"});
            // The response key "id" feeds both this field and
            // PlayableResource.resource_analytics_sub_object_id; the JSON handed to valueFor
            // decides which object's "id" is read.
            map.put("CommonInfoUnit.content_id", new String[]{"id"});
            map.put("CommonInfoUnit.title", new String[]{"title"});
            map.put("CommonInfoUnit.description", new String[]{"description"});
            map.put("CommonInfoUnit.analytics_object_id", new String[]{"analyticsObjectId"});
            map.put("CommonInfoUnit.analytics_sub_object_id", new String[]{"analyticsSubObjectId"});
            map.put("CommonInfoUnit.external_id", new String[]{"externalId"});
            map.put("CommonInfoUnit.external_source_type", new String[]{"externalSource"});
            map.put("CommonInfoUnit.legacy_id", new String[]{"legacyId"});
            map.put("CommonInfoUnit.restricted", new String[]{"isRestricted"});
            // CommonInfoUnit.adult and TvChannelUnit.adult read the same "adult" key, just as the
            // PlayableUnit and PurchasableUnit playable_id entries both read "playableId".
            map.put("CommonInfoUnit.adult", new String[]{"adult"});
            map.put("TvChannelUnit.channel_id", new String[]{"channelId"});
            map.put("TvChannelUnit.call_sign", new String[]{"callSign"});
            map.put("TvChannelUnit.channel_dot_number", new String[]{"dotNumber"});
            map.put("TvChannelUnit.channel_number", new String[]{"number"});
            map.put("TvChannelUnit.catchup_enabled", new String[]{"catchupEnabled"});
            map.put("TvChannelUnit.ndvr_enabled", new String[]{"ndvrEnabled"});
            map.put("TvChannelUnit.channel_type", new String[]{"channelType"});
            map.put("TvChannelUnit.adult", new String[]{"adult"});
            map.put("TvChannelUnit.playable_directly", new String[]{"isPlayableDirectly"});
            map.put("TvChannelUnit.images", new String[]{"images"});
            map.put("TvProgramUnit.channel_id", new String[]{"channelId"});
            map.put("TvProgramUnit.start_date_time", new String[]{"startDateTime"});
            map.put("TvProgramUnit.end_date_time", new String[]{"endDateTime"});
            map.put("TvProgramUnit.catchup_enabled", new String[]{"catchupEnabled"});
            map.put("TvProgramUnit.restart_enabled", new String[]{"restartEnabled"});
            map.put("TvProgramUnit.ndvr_enabled", new String[]{"ndvrEnabled"});
            map.put("TvProgramUnit.nplt_enabled", new String[]{"npltEnabled"});
            map.put("TvProgramUnit.catchup_trickplay", new String[]{"catchupTrickplay"});
            map.put("TvProgramUnit.restart_trickplay", new String[]{"restartTrickplay"});
            map.put("TvProgramUnit.nplt_trickplay", new String[]{"npltTrickplay"});
            map.put("TvProgramUnit.hd", new String[]{"hd"});
            map.put("TvProgramUnit.repeat", new String[]{"repeat"});
            map.put("TvProgramUnit.rating", new String[]{"rating"});
            map.put("TvProgramUnit.year", new String[]{"year"});
            map.put("TvProgramUnit.source", new String[]{"source"});
            map.put("EpisodicUnit.season_number", new String[]{"seasonNumber"});
            map.put("EpisodicUnit.episode_number", new String[]{"episodeNumber"});
            map.put("EpisodicUnit.episode_title", new String[]{"episodeTitle"});
            map.put("EpisodeItemUnit.sources", new String[]{"sources"});
            map.put("PlayableUnit.duration", new String[]{"duration"});
            map.put("PlayableUnit.end_credits_duration", new String[]{"endCreditsDuration"});
            map.put("PlayableUnit.position", new String[]{"position"});
            map.put("PlayableUnit.watched", new String[]{"watched"});
            map.put("VodAssetUnit.series_uri", new String[]{"seriesUri"});
            map.put("VodAssetUnit.favorite", new String[]{"favorite"});
            map.put("VodAssetUnit.trickplay_allowed", new String[]{"trickplayAllowed"});
            map.put("VodAssetUnit.trailer", new String[]{"trailer"});
            map.put("VodAssetUnit.app_id", new String[]{"appId"});
            map.put("SeasonUnit.suggested_index", new String[]{"suggIdx"});
            map.put("TvAssetUnit.episodic", new String[]{"episodic"});
            map.put("TvAssetUnit.series_id", new String[]{"seriesId"});
            map.put("TvAssetUnit.season_uri", new String[]{"seasonUri"});
            map.put("TvAssetUnit.metadata_id", new String[]{"programId"});
            map.put("PlayableUnit.playable_id", new String[]{"playableId"});
            map.put("PlayableUnit.multiple_playback_resources", new String[]{"resources"});
            map.put("PlayableResource.resource_playback_url", new String[]{"url"});
            map.put("PlayableResource.resource_protocol", new String[]{"protocolInfo"});
            map.put("PlayableResource.resource_encryption", new String[]{"encryption"});
            map.put("PlayableResource.resource_vast_url", new String[]{"vastUrl"});
            map.put("PlayableResource.resource_analytics_sub_object_id", new String[]{"id"});
            map.put("PlayableResource.resource_padin", new String[]{"padIn"});
            map.put("PlayableResource.resource_padout", new String[]{"padOut"});
            map.put("PlayableResource.resource_start_offset", new String[]{"startOffset"});
            map.put("PlayableResource.resource_end_offset", new String[]{"endOffset"});
            map.put("PurchasableUnit.price", new String[]{"price"});
            map.put("PurchasableUnit.purchased", new String[]{"purchased"});
            map.put("PurchasableUnit.purchased_browse", new String[]{"purchasedBrowse"});
            map.put("PurchasableUnit.rent_hours", new String[]{"rentHours"});
            map.put("PurchasableUnit.rent_days", new String[]{"rentDays"});
            map.put("PurchasableUnit.due_date", new String[]{"dueDate"});
            map.put("PurchasableUnit.playable_id", new String[]{"playableId"});
            map.put("PurchasableUnit.purchase_proof_token", new String[]{"purchaseProofToken"});
        }
    }

    /**
     * Built once when the class loads; the base constructor fills its map by calling
     * initResponseMap, so the map is complete before any parse uses it.
     */
    public static final ResponseDataMapper RESP_MAPPER = new DataMapper();

    private String mUri = "";
    /**
     * Null until a constructor or parse supplies a type.
     */
    private ItvObjectType mType;
    private String mChildren = "";
    /**
     * Starts as BACKOFFICE; parse and the Parcel constructor replace it with what
     * ExternalSourceType.parse returns.
     */
    private ExternalSourceType mExternalSourceType = ExternalSourceType.BACKOFFICE;
    /**
     * Null until parse, a setter or the Parcel constructor sets it; each getter that reads its
     * fields checks for null first.
     */
    private CommonInfoImpl mCommonInfo;
    private boolean mUseSeriesPoster;

    public ItvCommonObject() {
        super();
    }

    public ItvCommonObject(ItvObjectType type) {
        super();
        // A type given here survives parse unless the response's contentType yields a type of its
        // own.
        mType = type;
    }

    /** The object that {@link ItvJSONParser} then fills by {@link #parse}, once every constructor has run. */
    public ItvCommonObject(ItvJSONParser<?> parser, JSONObject json) {
        // Reads nothing from its arguments: the fields keep their defaults until parse runs.
        super();
    }

    protected ItvCommonObject(Parcel in) {
        super();
        // The reads must match writeToParcel's order: uri, type name, children, source type,
        // common info, then the flag byte; a null parcel leaves the defaults.
        if (in != null) {
            mUri = in.readString();
            mType = ItvObjectType.valueOfOpt(in.readString());
            mChildren = in.readString();
            mExternalSourceType = ExternalSourceType.parse(in.readString());
            mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
            // The flag travels as a byte, 1 for true and 0 for false.
            mUseSeriesPoster = in.readByte() != 0;
        }
    }

    /** Reads the object's fields from the response; a subclass reads its own after calling this. */
    public void parse(ItvJSONParser<?> parser, JSONObject json, ResponseDataMapper mapper) {
        // With a "" default the mapper turns a number into its text and a JSON object or array
        // into "", so a uri of 42 reads as "42".
        mUri = mapper.valueFor(parser, json, "CommonInfoUnit.uri", "");
        ItvObjectType type = ItvObjectType.valueOfOpt(mapper.valueFor(parser, json, "CommonInfoUnit.content_type", ""));
        // Only a type that valueOfOpt resolves replaces mType, so a missing contentType keeps the
        // type from the constructor.
        if (type != null) {
            mType = type;
        }
        // A "children" value that is an array rather than a uri string converts to null in the
        // mapper and so reads as "".
        mChildren = mapper.valueFor(parser, json, "CommonInfoUnit.children", "");
        mExternalSourceType = ExternalSourceType.parse(mapper.valueFor(parser, json, "CommonInfoUnit.external_source_type", ""));
        // A new CommonInfoImpl on each parse, read from the same mapper and JSON; it replaces any
        // unit set before.
        mCommonInfo = new CommonInfoImpl(mapper, parser, json);
    }

    /** The JSON object of the text, or an empty one when it is none. */
    protected static JSONObject jsonOrEmpty(String text) {
        try {
            // Never returns null: a null text gives an empty object, and text that is not a JSON
            // object, such as "[1]" or "abc", throws JSONException and gives one too.
            return text != null ? new JSONObject(text) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public CommonInfoImpl getCommonInfoUnit() {
        // The same object that getParentallyRestrictedUnit returns, so either setter replaces what
        // both getters return.
        return mCommonInfo;
    }

    public void setCommonInfo(CommonInfoImpl commonInfo) {
        mCommonInfo = commonInfo;
    }

    /** The uri of the object's children (a series' seasons, a category's items), or "". */
    public String getChildren() {
        return mChildren;
    }

    public void setExternalSourceType(ExternalSourceType type) {
        mExternalSourceType = type;
    }

    public boolean isUseSeriesPoster() {
        return mUseSeriesPoster;
    }

    @Override
    protected String getUniqueId() {
        // The uri identifies the object when it is non-empty; with a uri of "" and a content id of
        // "123" the result is "123".
        return mUri != null && !mUri.isEmpty() ? mUri : getContentId();
    }

    @Override
    public String getContentId() {
        // Content id, title and description come from the common info unit and are "" before it
        // exists.
        return mCommonInfo != null ? mCommonInfo.getContentId() : "";
    }

    @Override
    public String getTitle() {
        return mCommonInfo != null ? mCommonInfo.getTitle() : "";
    }

    @Override
    public String getDescription() {
        return mCommonInfo != null ? mCommonInfo.getDescription() : "";
    }

    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public void setUri(String uri) {
        mUri = uri;
    }

    @Override
    public ItvObjectType getType() {
        // May be null when no constructor gave a type and parse resolved none.
        return mType;
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public String getAnalyticsObjectId() {
        return mCommonInfo != null ? mCommonInfo.getAnalyticsObjectId() : "";
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mCommonInfo != null ? mCommonInfo.getAnalyticsSubObjectId() : "";
    }

    @Override
    public String getExternalId() {
        return mCommonInfo != null ? mCommonInfo.getExternalId() : "";
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return mExternalSourceType;
    }

    @Override
    public String getLegacyId() {
        return mCommonInfo != null ? mCommonInfo.getLegacyId() : "";
    }

    /** The part that decides the object's parental restriction (restricted, adult): its common info. */
    public CommonInfoImpl getParentallyRestrictedUnit() {
        return mCommonInfo;
    }

    public void setParentallyRestrictedUnit(CommonInfoImpl unit) {
        mCommonInfo = unit;
    }

    @Override
    public boolean isRestricted() {
        // Both restriction checks answer false when there is no common info unit.
        return mCommonInfo != null && mCommonInfo.isRestricted();
    }

    @Override
    public boolean isAdultOrRatingIsAdult() {
        return mCommonInfo != null && mCommonInfo.isAdult();
    }

    @Override
    public boolean isTechnicallyPlayable() {
        // A plain content object is never playable; only an override can say otherwise.
        return false;
    }

    @Override
    public void setUseSeriesPoster(boolean useSeriesPoster) {
        mUseSeriesPoster = useSeriesPoster;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUri);
        // A null type is written as a null string, which the Parcel constructor passes to
        // valueOfOpt.
        dest.writeString(mType != null ? mType.name() : null);
        dest.writeString(mChildren);
        // name() needs a non-null source type here.
        dest.writeString(mExternalSourceType.name());
        // A null unit is written as a null marker, and readParcelable gives null back for it.
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeByte((byte) (mUseSeriesPoster ? 1 : 0));
    }

    /**
     * Always rebuilds a base ItvCommonObject; a subclass that is parceled needs its own CREATOR,
     * as ItvCategoryObject has.
     */
    public static final Parcelable.Creator<ItvCommonObject> CREATOR = new Parcelable.Creator<ItvCommonObject>() {
        @Override
        public ItvCommonObject createFromParcel(Parcel in) {
            return new ItvCommonObject(in);
        }

        @Override
        public ItvCommonObject[] newArray(int size) {
            return new ItvCommonObject[size];
        }
    };
}
