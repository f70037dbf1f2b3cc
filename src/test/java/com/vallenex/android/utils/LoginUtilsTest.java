/*
 * Stores a login through ItvSession and LoginUtils, reads it back as the Bundle that
 * readStoredPrefs builds, then clears it and reads again. The writes happen in this order: the
 * session's login data, the login preferences with a device id, the last logged user, and then the
 * logged-in flag. readStoredPrefs builds its Bundle from those preferences, the session and the
 * given user list.
 */
package com.vallenex.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.vallenex.android.ItvSession;
import com.vallenex.android.UserMigrationType;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.devices.CasIdProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilsTest {

    /** What the next start's login screens read back from a login, and what a logout leaves of it. */
    @Test
    public void storedLoginRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ItvSession session = new ItvSession(context, DeviceFollowData.DeviceType.ANDROID_TV,
                EnumSet.noneOf(ServicePackage.Feature.class), false, new CasIdProvider(), null);
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        ItvSession.LoginData data = new ItvSession.LoginData("http://tv.example:8080", "demo", "secret", "living room",
                SessionDataManager.UsernameType.CUSTOMER_ID, true, null, UserMigrationType.NONE, false);
        // The account carries a password typed by the user, which readStoredPrefs includes only
        // when its last argument is true.
        UserAccountObject account = new UserAccountObject(new JSONObject().put("accountId", "a1").put("name", "Ann"));
        account.setUserEnteredPassword("typed");
        List<UserAccountObject> users = Collections.singletonList(account);

        session.saveLoginData(data);
        LoginUtils.updateLoginPreferences(prefs, data, "dev-1");
        // updateLastLoggedUser gets the session's own users, while readStoredPrefs gets the local
        // one-account list.
        LoginUtils.updateLastLoggedUser(prefs, session.getUsers(), account, data, false);
        LoginUtils.setLoggedIn(prefs, true);

        Bundle props = LoginUtils.readStoredPrefs(context, prefs, session, users, false);
        assertEquals("http://tv.example:8080", props.getString("server_url"));
        assertEquals("living room", props.getString("device_name"));
        // The last successful login is stored as the account's accountId.
        assertEquals("a1", props.getString("lastSuccessfulLogin"));
        assertTrue(props.getBoolean("auto_login"));
        // user_accounts holds the accounts as a JSON array string.
        JSONObject stored = new JSONArray(props.getString("user_accounts")).getJSONObject(0);
        assertEquals("a1", stored.getString("accountId"));
        assertFalse("a typed password is kept only when each password is saved", stored.has("userEnteredPassword"));
        assertEquals("typed", new JSONArray(LoginUtils.readStoredPrefs(context, prefs, session, users, true)
                .getString("user_accounts")).getJSONObject(0).getString("userEnteredPassword"));

        // After clearLogin with true, the logged-in flag, the last login, auto login and the
        // session's saved login data are gone, while the server URL remains.
        LoginUtils.clearLogin(session, true, prefs);
        // A null user list is accepted here.
        props = LoginUtils.readStoredPrefs(context, prefs, session, null, false);
        assertFalse(LoginUtils.getLoggedIn(prefs));
        assertNull(props.getString("lastSuccessfulLogin"));
        assertFalse("no account logs in by itself after a logout", props.getBoolean("auto_login"));
        assertNull("the login screens start empty", session.getSavedLoginData());
        assertEquals("the server stays for the next login", "http://tv.example:8080", props.getString("server_url"));
    }
}
