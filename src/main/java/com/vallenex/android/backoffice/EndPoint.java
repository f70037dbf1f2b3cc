package com.vallenex.android.backoffice;

import org.json.JSONObject;

/** A service of the backend that the session names: its base url and its parameters. */
public class EndPoint {
    /** The services, by the id the session gives them. */
    public enum Id {
        rs, analytics, mscs, prm, prmv4, edge, imagesvc, epgCache, recommendations, widevine
    }

    private final String mBaseHttpsUrl;
    private final JSONObject mParameters;

    public EndPoint(JSONObject json) {
        mBaseHttpsUrl = json.optString("baseHttpsUrl");
        JSONObject parameters = json.optJSONObject("parameters");
        mParameters = parameters != null ? parameters : new JSONObject();
    }

    public String getBaseHttpsUrl() {
        return mBaseHttpsUrl;
    }

    public JSONObject getParameters() {
        return mParameters;
    }
}
