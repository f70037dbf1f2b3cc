package com.vallenex.android.backoffice;

import org.json.JSONObject;

/** The customer's postal address, as the customer's record holds it. */
public class UserAddress {
    private final JSONObject mFields;

    public UserAddress(JSONObject fields) {
        mFields = fields;
    }
}
