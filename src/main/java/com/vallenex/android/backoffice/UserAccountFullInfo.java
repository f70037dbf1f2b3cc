package com.vallenex.android.backoffice;

import org.json.JSONObject;

/** An account as the backend answers a request for its details, an update or an addition. */
public class UserAccountFullInfo extends UserAccountObject {
    public UserAccountFullInfo(JSONObject json) {
        super(json);
    }
}
