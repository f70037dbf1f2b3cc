package com.vallenex.android.backoffice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** The backend's session: its token, the services it offers (endpoints) and the limits it sets. */
public class SessionResult {
    private final String mToken;
    private final Map<EndPoint.Id, EndPoint> mEndPoints = new EnumMap<>(EndPoint.Id.class);
    private int mReverseEpg;
    private final int mFutureEpg;
    private final int mQuotaWarningThreshold;
    private final int mLimitAutoPlayEpisodesCount;
    private final long mLimitAutoPlayTime;
    private final boolean mSystemEnabledPPV;
    private final String mServerVersion;
    private String mImagesCacheTimestamp;

    public SessionResult(JSONObject json) {
        mToken = json.optString("token");
        JSONArray endPoints = json.optJSONArray("endpoints");
        for (int i = 0; endPoints != null && i < endPoints.length(); i++) {
            JSONObject endPoint = endPoints.optJSONObject(i);
            EndPoint.Id id = endPoint != null ? id(endPoint.optString("id")) : null;
            if (id != null) {
                mEndPoints.put(id, new EndPoint(endPoint));
            }
        }
        mReverseEpg = json.optInt("reverseEpg");
        mFutureEpg = json.optInt("futureEpg");
        mQuotaWarningThreshold = json.optInt("quotaWarningThreshold");
        mLimitAutoPlayEpisodesCount = json.optInt("limitAutoPlayEpisodesCount");
        mLimitAutoPlayTime = json.optLong("limitAutoPlayTime");
        mSystemEnabledPPV = json.optBoolean("systemEnabledPPV");
        mServerVersion = json.optString("serverVersion");
        mImagesCacheTimestamp = json.optString("imagesCacheTimestamp");
    }

    private static EndPoint.Id id(String name) {
        for (EndPoint.Id id : EndPoint.Id.values()) {
            if (id.name().equals(name)) {
                return id;
            }
        }
        return null;
    }

    /** The service, or null when the session does not offer it. */
    public EndPoint getEndPoint(EndPoint.Id id) {
        return mEndPoints.get(id);
    }

    /** The base url of the service, or null when the session does not offer it. */
    public String getEndPointUrl(EndPoint.Id id) {
        EndPoint endPoint = mEndPoints.get(id);
        return endPoint != null ? endPoint.getBaseHttpsUrl() : null;
    }

    /** The header that authorizes a request of the session, or null without a token. */
    public Map<String, String> getAuthorizationHeader() {
        if (mToken.isEmpty()) {
            return null;
        }
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + mToken);
        return header;
    }

    /** Days of past guide (and catch-up). */
    public int getReverseEpg() {
        return mReverseEpg;
    }

    public void setReverseEpg(int days) {
        mReverseEpg = days;
    }

    /** Days of future guide. */
    public int getFutureEpg() {
        return mFutureEpg;
    }

    /** Recording quota use (%) from which new recordings are refused. */
    public int getQuotaWarningThreshold() {
        return mQuotaWarningThreshold;
    }

    /** Episodes that play on by themselves; 0 off, -1 no limit. */
    public int getLimitAutoPlayEpisodesCount() {
        return mLimitAutoPlayEpisodesCount;
    }

    /** Seconds of playing on by itself; 0 off, -1 no limit. */
    public long getLimitAutoPlayTime() {
        return mLimitAutoPlayTime;
    }

    public boolean getSystemEnabledPPV() {
        return mSystemEnabledPPV;
    }

    public String getServerVersion() {
        return mServerVersion;
    }

    public String getImagesCacheTimestamp() {
        return mImagesCacheTimestamp;
    }

    public void setImagesCacheTimestamp(String timestamp) {
        mImagesCacheTimestamp = timestamp;
    }
}
