/*
 * Describes one playable stream (protocol, URL, encryption, padding, offsets, PCA flag and ad VAST
 * URL) and builds it from explicit values, from a mapped JSON response, or from a Parcel. The JSON
 * constructor strips a "_PCA" suffix from the protocol and passes the URL through
 * updateProtocolForPlaybackUrl. The received URL stays fixed in mPlaybackResourceUrl, while an
 * override set by setPlaybackUrl or updatePlaybackUrlIfHasAds wins in getPlaybackUrl. Header
 * params and protocol data are mutable maps that the Parcel does not carry, and writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PRMManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayableResourceImpl implements PlayableResource {
    private static final String TAG = PlayableResourceImpl.class.getSimpleName();

    /**
     * Tri-state flag: null means the response had no encryption field, and isEncrypted then falls
     * back on global server settings.
     */
    private final Boolean mEncrypted;
    private final Protocol mProtocol;
    protected final String mPlaybackResourceUrl;
    /**
     * Override URL, null until set, so getPlaybackUrl falls back on the received URL; it is not
     * written to the Parcel.
     */
    protected String mPlaybackUrl;
    private String mAnalyticsSubobjectId;
    private final String mEncryptionType;
    private int mPadin;
    private int mPadout;
    private final int mStartOffset;
    private final int mEndOffset;
    private final boolean mIsPCA;
    private final String mIdentifierUrl;
    private String mVastUrl;
    /**
     * Created only by the value constructors; the JSON and Parcel constructors leave it null,
     * which is why every accessor creates it lazily.
     */
    private HashMap<String, String> mHeaderParams;
    private Map<String, Object> mProtocolData;

    /**
     * Delegates with zero start and end offsets and with the playback URL reused as the identifier
     * URL.
     */
    public PlayableResourceImpl(Boolean encrypted, Protocol protocol, String playbackUrl, String analyticsSubObjectId, String encryptionType, int padin, int padout, boolean isPCA) {
        this(encrypted, protocol, playbackUrl, analyticsSubObjectId, encryptionType, padin, padout, 0, 0, isPCA, playbackUrl);
    }

    public PlayableResourceImpl(Boolean encrypted, Protocol protocol, String playbackUrl, String analyticsSubObjectId, String encryptionType, int padin, int padout, int startOffset, int endOffset, boolean isPCA, String identifierUrl) {
        // Delegates with an empty VAST URL.
        this(encrypted, protocol, playbackUrl, analyticsSubObjectId, encryptionType, padin, padout, startOffset, endOffset, isPCA, identifierUrl, "");
    }

    /**
     * Stores playbackUrl as given, without the IGMP rewrite that the JSON constructor applies.
     */
    public PlayableResourceImpl(Boolean encrypted, Protocol protocol, String playbackUrl, String analyticsSubObjectId, String encryptionType,
                                int padin, int padout, int startOffset, int endOffset, boolean isPca, String identifierUrl, String vastUrl) {
        mEncrypted = encrypted;
        mProtocol = protocol;
        mPlaybackResourceUrl = playbackUrl;
        mAnalyticsSubobjectId = analyticsSubObjectId;
        mEncryptionType = encryptionType;
        mPadin = padin;
        mPadout = padout;
        mStartOffset = startOffset;
        mEndOffset = endOffset;
        mIsPCA = isPca;
        mIdentifierUrl = identifierUrl;
        mVastUrl = vastUrl;
        mHeaderParams = new HashMap<>();
    }

    public PlayableResourceImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> object, final JSONObject json) {
        // Example: "DASH_PCA" sets mIsPCA and passes "DASH" to Protocol.from; a value without the
        // suffix is passed unchanged.
        String resourceProtocol = mapper.valueFor(object, json, "PlayableResource.resource_protocol", "");
        mIsPCA = resourceProtocol.endsWith("_PCA");
        mProtocol = Protocol.from(mIsPCA ? resourceProtocol.substring(0, resourceProtocol.indexOf("_PCA")) : resourceProtocol);

        // The has check is needed because the "None" default would otherwise turn a missing field
        // into false instead of null; any value other than "None" means encrypted.
        if (mapper.has(object, json, "PlayableResource.resource_encryption")) {
            mEncrypted = !mapper.valueFor(object, json, "PlayableResource.resource_encryption", "None").equals("None");
        } else {
            mEncrypted = null;
        }
        // The identifier URL below is taken after this rewrite, so it matches the stored playback
        // URL.
        mPlaybackResourceUrl = updateProtocolForPlaybackUrl(mProtocol, mapper.valueFor(object, json, "PlayableResource.resource_playback_url", ""));

        mIdentifierUrl = mPlaybackResourceUrl;
        mVastUrl = mapper.valueFor(object, json, "PlayableResource.resource_vast_url", "");

        mAnalyticsSubobjectId = mapper.valueFor(object, json, "PlayableResource.resource_analytics_sub_object_id", "");
        // Defaults to "None" when the field is missing, even though mEncrypted is then null.
        mEncryptionType = mapper.valueFor(object, json, "PlayableResource.resource_encryption", "None");
        mPadin = mapper.valueFor(object, json, "PlayableResource.resource_padin", 0);
        mPadout = mapper.valueFor(object, json, "PlayableResource.resource_padout", 0);

        mStartOffset = mapper.valueFor(object, json, "PlayableResource.resource_start_offset", 0);
        mEndOffset = mapper.valueFor(object, json, "PlayableResource.resource_end_offset", 0);
    }

    public static String updateProtocolForPlaybackUrl(Protocol protocol, String playbackUrl) {
        switch (protocol) {
            case IGMP:
            case IGMPV3:
                return "udp://" + playbackUrl.replaceFirst(".*://", "");
            default:
                return playbackUrl;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Byte.MIN_VALUE restores null, 0
     * restores false and any other byte restores true. The protocol is stored by ordinal, so the
     * enum order must match on both sides.
     */
    protected PlayableResourceImpl(Parcel in) {
        byte tmpMEncrypted = in.readByte();
        mEncrypted = tmpMEncrypted == Byte.MIN_VALUE ? null : tmpMEncrypted == (byte) 0 ? false : true;
        mProtocol = Protocol.values()[in.readInt()];
        mPlaybackResourceUrl = in.readString();
        mAnalyticsSubobjectId = in.readString();
        mEncryptionType = in.readString();
        mPadin = in.readInt();
        mPadout = in.readInt();
        mStartOffset = in.readInt();
        mEndOffset = in.readInt();
        mIsPCA = in.readByte() != 0;
        mIdentifierUrl = in.readString();
        mVastUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Encodes the tri-state flag as Byte.MIN_VALUE for null, 1 for true and 0 for false.
        dest.writeByte((byte) (mEncrypted == null ? Byte.MIN_VALUE : mEncrypted ? 1 : 0));
        dest.writeInt(mProtocol.ordinal());
        dest.writeString(mPlaybackResourceUrl);
        dest.writeString(mAnalyticsSubobjectId);
        dest.writeString(mEncryptionType);
        dest.writeInt(mPadin);
        dest.writeInt(mPadout);
        dest.writeInt(mStartOffset);
        dest.writeInt(mEndOffset);
        dest.writeByte((byte) (mIsPCA ? 1 : 0));
        dest.writeString(mIdentifierUrl);
        dest.writeString(mVastUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public HashMap<String, String> getHeaderParams() {
        if (mHeaderParams == null) {
            mHeaderParams = new HashMap<>();
        }
        return mHeaderParams;
    }

    @Override
    public void addHeaderParam(final String key, final String value) {
        if (mHeaderParams == null) {
            mHeaderParams = new HashMap<>();
        }

        // A null or empty key or value is silently dropped; an existing key is overwritten.
        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(key)) {
            mHeaderParams.put(key, value);
        }
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mAnalyticsSubobjectId != null ? mAnalyticsSubobjectId : "";
    }

    @Override
    public String getPlaybackUrl() {
        // The override wins whenever it is non-null, even if it is empty.
        return mPlaybackUrl != null ? mPlaybackUrl : mPlaybackResourceUrl;
    }

    @Override
    public void setPlaybackUrl(final String playbackUrl) {
        mPlaybackUrl = playbackUrl;
    }

    @Override
    public String getOriginalPlaybackUrl() {
        return mPlaybackResourceUrl;
    }

    @Override
    public void updatePlaybackUrlIfHasAds(final ItvSession session, final Playable playable, final boolean needReplaceArgs) {
        String url = getOriginalPlaybackUrl();
        if (!(playable instanceof OfflineAssetObject)) {
            try {
                url = PRMManager.replacePlaceholders(url, getPlaybackUrl(), session, playable, needReplaceArgs);
            } catch (EdgeCommException | IOException e) {
                ItvLog.w(TAG, "Can't replace placeholders in playback URL query parameters.", e);
            }
        }
        mPlaybackUrl = url;

        ItvLog.d(TAG, "updatePlaybackUrlIfHasAds(), playbackUrl=%s", url);
    }

    @Override
    public boolean isEncrypted() {
        // An explicit flag is returned as is. Otherwise DASH counts as encrypted when
        // ItvEdgeManager.WIDEVINE_BASE_URL is set, and any other protocol counts as encrypted when
        // ItvEdgeManager.CAS_SERVER is set.
        return mEncrypted != null ? mEncrypted : getPlayableProtocol() == PlayableResource.Protocol.DASH ?
                ItvEdgeManager.WIDEVINE_BASE_URL != null : ItvEdgeManager.CAS_SERVER != null;
    }

    @Override
    public Protocol getPlayableProtocol() {
        return mProtocol;
    }

    @Override
    public boolean hasPlaybackUrl() {
        // Checks the effective URL, so an empty override makes this false even when a received URL
        // exists.
        return !getPlaybackUrl().isEmpty();
    }

    @Override
    public Boolean getEncrypted() {
        return mEncrypted;
    }

    @Override
    public String getEncryptionType() {
        return mEncryptionType;
    }

    @Override
    public int getPadin() {
        return mPadin;
    }

    public void setPadin(int padin) {
        mPadin = padin;
    }

    @Override
    public int getPadout() {
        return mPadout;
    }

    public void setPadout(int padout) {
        mPadout = padout;
    }

    @Override
    public boolean isPCA() {
        return mIsPCA;
    }

    @Override
    public int getStartOffset() {
        return mStartOffset;
    }

    @Override
    public int getEndOffset() {
        return mEndOffset;
    }

    @Override
    public String getIdentifierUrl() {
        return mIdentifierUrl;
    }

    @Override
    public String getVastUrl() {
        return mVastUrl;
    }

    @Override
    public void clearVastUrl() {
        mVastUrl = "";
    }

    @Override
    public void setProtocolData(String key, Object data) {
        // Created lazily and never written to the Parcel, so protocol data is lost across
        // parceling.
        if (mProtocolData == null) {
            mProtocolData = new HashMap<>();
        }

        mProtocolData.put(key, data);
    }

    @Override
    public Object getProtocolData(String key) {
        // Returns null both when nothing was ever set and when the key is absent.
        return mProtocolData == null ? null : mProtocolData.get(key);
    }

    @Override
    public void setAnalyticsSubobjectId(final String analyticsSubobjectId) {
        mAnalyticsSubobjectId = analyticsSubobjectId;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public static final Parcelable.Creator<PlayableResourceImpl> CREATOR = new Parcelable.Creator<PlayableResourceImpl>() {
        @Override
        public PlayableResourceImpl createFromParcel(Parcel in) {
            return new PlayableResourceImpl(in);
        }

        @Override
        public PlayableResourceImpl[] newArray(int size) {
            return new PlayableResourceImpl[size];
        }
    };
}
