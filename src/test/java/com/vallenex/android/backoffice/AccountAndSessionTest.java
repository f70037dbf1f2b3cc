/*
 * Builds user accounts, a customer and a session from hand-written backend JSON and checks what
 * their getters derive. Accounts are also written out with ItvList.toJSONArray, read back, updated
 * from the server and copied, to show which fields are kept on the device. UsersDataManager is run
 * several times over the same SharedPreferences to check that accounts written encrypted under the
 * sub_accounts key are read, kept on later starts and stay gone once removed. Customer services
 * map to ServicePackage features, and token validity depends on both tokens and refreshAfter.
 */
package com.vallenex.android.backoffice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.utils.CryptoUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The user accounts, the customer and the session that the backend's JSON becomes. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndSessionTest {

    @Test
    public void accountsAskForTheirPinAndKeepTheTypedPasswordWhenStored() throws Exception {
        // Three cases for requiresPin: a1 has a PIN and needs login, b2 needs login but has no
        // PIN, c3 has a PIN but does not need login; only a1 qualifies.
        JSONArray served = new JSONArray()
                .put(new JSONObject().put("accountId", "a1").put("name", "Ann").put("pin", "1234")
                        .put("isLoginRequired", true).put("isPrimaryAcc", true).put("urlUserAvatar", "avatar_3")
                        .put("preferredAudio", new JSONArray().put("eng").put("fra"))
                        .put("parentalData", new JSONObject().put("rating", "PG")))
                .put(new JSONObject().put("accountId", "b2").put("name", "Bob").put("isLoginRequired", true))
                .put(new JSONObject().put("accountId", "c3").put("name", "Cy").put("pin", "0000"));
        List<UserAccountObject> accounts = UserAccountObject.parseFromJSONArray(served, false);

        assertTrue(accounts.get(0).requiresPin());
        assertFalse("no PIN to ask for", accounts.get(1).requiresPin());
        assertFalse("login not required", accounts.get(2).requiresPin());
        assertArrayEquals(new String[]{"eng", "fra"}, accounts.get(0).getPreferredAudio());
        assertEquals("PG", accounts.get(0).getParentalData().optString("rating"));

        // The typed password and save preference are set on the device only, then the list goes
        // through JSON text and back to check they survive storage.
        accounts.get(1).setUserEnteredPassword("secret");
        accounts.get(1).setPasswordSavePreference(true);
        List<UserAccountObject> stored = UserAccountObject.parseFromJSONArray(
                new JSONArray(ItvList.toJSONArray(accounts).toString()), false);
        assertEquals("secret", stored.get(1).getUserEnteredPassword());
        assertTrue(stored.get(1).getPasswordSavePreference());
        assertTrue(stored.get(0).isPrimaryAcc());

        // The server's full info renames b2 but must not touch the device-only password.
        stored.get(1).updateFrom(new UserAccountFullInfo(new JSONObject().put("accountId", "b2").put("name", "Bobby")));
        assertEquals("Bobby", stored.get(1).getName());
        assertEquals("the server's update keeps what only the device holds", "secret", stored.get(1).getUserEnteredPassword());

        // A copy made with true is a template: id, name and primary flag are cleared, while the
        // PIN and avatar come from the source; a copy made with false keeps the id.
        UserAccountObject template = new UserAccountObject(accounts.get(0), true);
        assertEquals("", template.getAccountId());
        assertEquals("", template.getName());
        assertFalse(template.isPrimaryAcc());
        assertEquals("1234", template.getPIN());
        assertEquals("avatar_3", template.getUrlUserAvatar());
        assertEquals("a1", new UserAccountObject(accounts.get(0), false).getAccountId());
    }

    @Test
    public void accountsStoredByAnOlderVersionStayAfterTheUpgradeUntilRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray stored = new JSONArray().put(new JSONObject().put("accountId", "a1").put("name", "Ann"));
        // The accounts are written encrypted under the sub_accounts key, in the preferences file
        // named after the app's package.
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        CryptoUtils.putString(UsersDataManager.Companion.getSecret(context), editor, "sub_accounts", stored.toString());
        editor.apply();

        // Each UsersDataManager is new, so it sees only what the previous one left in the
        // preferences.
        UsersDataManager firstStart = new UsersDataManager(context);
        firstStart.initStoredAccounts();
        assertEquals("a1", firstStart.getAccounts().get(0).getAccountId());

        // A second start over the same preferences must still find a1 after the first start has
        // handled the sub_accounts entry.
        UsersDataManager nextStart = new UsersDataManager(context);
        nextStart.initStoredAccounts();
        assertEquals("moved to the new key", "a1", nextStart.getAccounts().get(0).getAccountId());

        // removeAccount reports true for a known id; a later manager finding no accounts shows
        // that the removal was saved and the sub_accounts entry does not restore it.
        assertTrue(nextStart.removeAccount("a1"));
        UsersDataManager afterRemoval = new UsersDataManager(context);
        afterRemoval.initStoredAccounts();
        assertFalse("the removed account does not come back", afterRemoval.areAccountsAvailable());
    }

    @Test
    public void theCustomersServicesGiveItsFeaturesAndTokensExpire() throws Exception {
        // The service names use different cases (catch_up, REMOTE_SCHEDULER) plus one unknown
        // name, Karaoke; refreshAfter is one minute ahead.
        CustomerResult customer = new CustomerResult(new JSONObject()
                .put("customerId", "cu1")
                .put("subscribedServices", new JSONArray()
                        .put(new JSONObject().put("id", "5").put("name", "catch_up"))
                        .put(new JSONObject().put("id", "9").put("name", "REMOTE_SCHEDULER"))
                        .put(new JSONObject().put("id", "11").put("name", "Karaoke")))
                .put("tokens", new JSONObject().put("ads", "t1"))
                .put("refreshAfter", System.currentTimeMillis() + 60_000));
        ServicePackage services = new ServicePackage(customer.getSubscribedServices());

        assertTrue("names match in any case", services.hasCatchUp());
        assertTrue(services.hasRemoteScheduler());
        assertFalse(services.hasRestartTV());
        // The id list keeps every served service in order, the unknown Karaoke included: 5, 9 and
        // 11 joined by commas.
        assertEquals("5,9,11", services.getSubscribedServicesIdList());
        // remove reports whether the feature was present, so a second removal returns false.
        assertTrue(services.remove(ServicePackage.Feature.CATCH_UP));
        assertFalse("only once", services.remove(ServicePackage.Feature.CATCH_UP));

        // Tokens are valid only while tokens exist and refreshAfter lies ahead; a past time or
        // reset tokens each make them invalid.
        assertTrue(customer.checkTokensValidity());
        customer.setRefreshAfter(System.currentTimeMillis() - 1);
        assertFalse("due for refresh", customer.checkTokensValidity());
        customer.setRefreshAfter(System.currentTimeMillis() + 60_000);
        customer.resetCustomerTokens();
        assertFalse("no tokens", customer.checkTokensValidity());
    }

    @Test
    public void theSessionNamesItsServicesAndAuthorizesWithItsToken() throws Exception {
        // One endpoint has an unknown id, nonsense, and the session must still be built from the
        // rest.
        SessionResult session = new SessionResult(new JSONObject()
                .put("token", "tok")
                .put("reverseEpg", 7)
                .put("endpoints", new JSONArray()
                        .put(new JSONObject().put("id", "rs").put("baseHttpsUrl", "http://backend.test/rs/"))
                        .put(new JSONObject().put("id", "analytics").put("baseHttpsUrl", "http://backend.test/an/")
                                .put("parameters", new JSONObject().put("frequency", 5)))
                        .put(new JSONObject().put("id", "nonsense").put("baseHttpsUrl", "http://x/"))));

        // Endpoints are looked up by EndPoint.Id; ids the backend did not list give null for both
        // the endpoint and its URL.
        assertEquals("http://backend.test/rs/", session.getEndPointUrl(EndPoint.Id.rs));
        assertEquals(5, session.getEndPoint(EndPoint.Id.analytics).getParameters().optInt("frequency"));
        assertNull("not offered", session.getEndPoint(EndPoint.Id.prm));
        assertNull(session.getEndPointUrl(EndPoint.Id.mscs));
        // The header value is the token prefixed with Bearer; without a token there is no header
        // map at all.
        assertEquals("Bearer tok", session.getAuthorizationHeader().get("Authorization"));
        assertEquals(7, session.getReverseEpg());
        assertNull("no token, no header", new SessionResult(new JSONObject()).getAuthorizationHeader());
    }
}
