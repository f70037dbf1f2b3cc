package com.vallenex.android.backoffice;

import android.text.TextUtils;

import com.vallenex.android.ItvList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A profile (account) of the customer, as the backend's account list gives it and as the app stores it: the
 * password that the user typed and the choice to save it are kept with it.
 */
public class UserAccountObject implements ItvList.JSONSerializable {
    private String accountId = "";
    private String name = "";
    private String pin = "";
    private String password = "";
    private boolean loginRequired;
    private boolean primaryAcc;
    private String legacyId = "";
    private String urlUserAvatar = "";
    private String[] preferredAudio = new String[0];
    private String[] preferredSubtitles = new String[0];
    private JSONObject parentalData = new JSONObject();
    private boolean recordPrivate;
    private boolean newlyCreated;
    private String userEnteredPassword = "";
    private boolean passwordSavePreference;

    public UserAccountObject() {
    }

    public UserAccountObject(JSONObject json) {
        accountId = json.optString("accountId");
        name = json.optString("name");
        pin = json.optString("pin");
        password = json.optString("password");
        loginRequired = json.optBoolean("isLoginRequired");
        primaryAcc = json.optBoolean("isPrimaryAcc");
        legacyId = json.optString("legacyId");
        urlUserAvatar = json.optString("urlUserAvatar");
        preferredAudio = strings(json.optJSONArray("preferredAudio"));
        preferredSubtitles = strings(json.optJSONArray("preferredSubtitles"));
        JSONObject parental = json.optJSONObject("parentalData");
        parentalData = parental != null ? parental : new JSONObject();
        recordPrivate = json.optBoolean("isRecordPrivate");
        userEnteredPassword = json.optString("userEnteredPassword");
        passwordSavePreference = json.optBoolean("passwordSavePreference");
    }

    /**
     * A copy of the account; asTemplate makes it the start of a new account instead: it keeps the PIN, avatar,
     * preferences and parental data, and drops the identity (id, legacy id, name, password, primary flag).
     */
    public UserAccountObject(UserAccountObject other, boolean asTemplate) {
        try {
            updateFrom(new UserAccountObject(other.toJSON()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        newlyCreated = other.newlyCreated;
        if (asTemplate) {
            accountId = "";
            legacyId = "";
            name = "";
            password = "";
            userEnteredPassword = "";
            primaryAcc = false;
        } else {
            userEnteredPassword = other.userEnteredPassword;
            passwordSavePreference = other.passwordSavePreference;
        }
    }

    private static String[] strings(JSONArray array) {
        String[] result = new String[array != null ? array.length() : 0];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    /** The accounts of the JSON array; migration: read from the key of an older version, in the same form. */
    public static List<UserAccountObject> parseFromJSONArray(JSONArray array, boolean migration) {
        List<UserAccountObject> accounts = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                accounts.add(new UserAccountObject(json));
            }
        }
        return accounts;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("accountId", accountId)
                .put("name", name)
                .put("pin", pin)
                .put("password", password)
                .put("isLoginRequired", loginRequired)
                .put("isPrimaryAcc", primaryAcc)
                .put("legacyId", legacyId)
                .put("urlUserAvatar", urlUserAvatar)
                .put("preferredAudio", new JSONArray(preferredAudio))
                .put("preferredSubtitles", new JSONArray(preferredSubtitles))
                .put("parentalData", parentalData)
                .put("isRecordPrivate", recordPrivate)
                .put("userEnteredPassword", userEnteredPassword)
                .put("passwordSavePreference", passwordSavePreference);
    }

    /** Takes the server's data of the account; what only this device holds (typed password, save choice) stays. */
    public void updateFrom(UserAccountObject other) {
        accountId = other.accountId;
        name = other.name;
        pin = other.pin;
        password = other.password;
        loginRequired = other.loginRequired;
        primaryAcc = other.primaryAcc;
        legacyId = other.legacyId;
        urlUserAvatar = other.urlUserAvatar;
        preferredAudio = other.preferredAudio;
        preferredSubtitles = other.preferredSubtitles;
        parentalData = other.parentalData;
        recordPrivate = other.recordPrivate;
    }

    /** Whether the profile asks for its PIN: login is required and it has a PIN. */
    public boolean requiresPin() {
        return loginRequired && !TextUtils.isEmpty(pin);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPIN() {
        return pin;
    }

    public void setPIN(String pin) {
        this.pin = pin;
    }

    public String getPassword() {
        return password;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public boolean isPrimaryAcc() {
        return primaryAcc;
    }

    public String getLegacyId() {
        return legacyId;
    }

    public String getUrlUserAvatar() {
        return urlUserAvatar;
    }

    public void setUrlUserAvatar(String urlUserAvatar) {
        this.urlUserAvatar = urlUserAvatar;
    }

    /** The first and the second language (null where none), the two slots that the player reads. */
    public String[] getPreferredAudio() {
        return Arrays.copyOf(preferredAudio, 2);
    }

    public String[] getPreferredSubtitles() {
        return Arrays.copyOf(preferredSubtitles, 2);
    }

    public JSONObject getParentalData() {
        return parentalData;
    }

    public boolean isRecordPrivate() {
        return recordPrivate;
    }

    public boolean isNewlyCreated() {
        return newlyCreated;
    }

    public void setIsNewlyCreated(boolean newlyCreated) {
        this.newlyCreated = newlyCreated;
    }

    public String getUserEnteredPassword() {
        return userEnteredPassword;
    }

    public void setUserEnteredPassword(String userEnteredPassword) {
        this.userEnteredPassword = userEnteredPassword;
    }

    public boolean getPasswordSavePreference() {
        return passwordSavePreference;
    }

    public void setPasswordSavePreference(boolean passwordSavePreference) {
        this.passwordSavePreference = passwordSavePreference;
    }
}
