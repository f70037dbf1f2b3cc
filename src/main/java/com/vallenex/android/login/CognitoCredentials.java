package com.vallenex.android.login;

import org.json.JSONException;
import org.json.JSONObject;

/** What the sign-in page hands over once the user signed in: the edge to log in to, the token and the provider. */
public class CognitoCredentials {
    private final String mnEdgeEndPoint;
    private final String mnToken;
    private final String mnProviderId;

    public CognitoCredentials(String edgeEndPoint, String token, String providerId) {
        this.mnEdgeEndPoint = edgeEndPoint;
        this.mnToken = token;
        this.mnProviderId = providerId;
    }

    /** The page's JSON: {edgeEndPoint, token, providerId}; all three are needed. */
    public static CognitoCredentials fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new CognitoCredentials(o.getString("edgeEndPoint"), o.getString("token"), o.getString("providerId"));
    }

    public String getMnEdgeEndPoint() {
        return mnEdgeEndPoint;
    }

    public String getMnToken() {
        return mnToken;
    }

    public String getMnProviderId() {
        return mnProviderId;
    }
}
