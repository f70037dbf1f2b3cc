/*
 * Tests two sign-ins that need no typed password, run against a local BackendServer through a real
 * ItvSession: an assisted-login code and an operator's OAuth sign-in page. Before each test a
 * server starts and a new session is built on its address, and after each test both are shut down.
 * Each test plays the customer's browser with plain GETs through get(), then signs in through
 * login(), which wraps LoggedInSession.login with LoginData built by data() for this test's
 * server.
 */
package com.vallenex.android;

import static com.vallenex.android.LoggedInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallenex.android.backoffice.GetCodeResult;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opbackend.BackendServer;

/**
 * The sign-ins without a typed password, as the login screens reach them through the session: an assisted-login
 * code that the customer activates on the web from another device, and the operator's sign-in page (the provider
 * that the login wizard opens in its web view).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvSessionTest.App.class)
public class SignInTest {
    private int port;
    private String server;
    private ItvSession session;

    @Before
    public void startServer() throws Exception {
        // The port that start() returns, not the 0 passed in, is what the server URL and stop()
        // use.
        port = BackendServer.start(0);
        server = "http://127.0.0.1:" + port;
        // A new session for each test, so no sign-in from one test carries into the next.
        session = new ItvSession(RuntimeEnvironment.getApplication(), DeviceFollowData.DeviceType.ANDROID_TV,
                EnumSet.noneOf(ServicePackage.Feature.class), false, new CasIdProvider(), null);
    }

    @After
    public void stopServer() {
        // This runs after every test, including a failed one, so the next test gets a new server
        // and session.
        session.shutdown();
        BackendServer.stop(port);
    }

    @Test
    public void anAssistedCodeLogsInOnlyOnceTheCustomerActivatedItOnTheWeb() throws Exception {
        GetCodeResult code = await(session.provisionAssistedGetCode(server));
        assertFalse(code.getActivationCode().isEmpty());
        // The password is left open at the end, so the two requests below can add a wrong password
        // and then the right one.
        String activate = server + "/activate?code=" + code.getActivationCode() + "&username=demo&password=";
        // A wrong password gets 401, so the code stays unactivated.
        assertEquals(401, (int) get(activate + "wrong").first);
        try {
            login(code.getRawResult(), "", "");
            fail("logged in with a code that is not activated");
        } catch (ExecutionException e) {
            // await reports the failed login as an ExecutionException, and its cause must be the
            // edge communication error.
            assertTrue(e.getCause() instanceof EdgeCommException);
        }
        // Resets the session between the failed attempt and the successful one.
        session.forgetHome(Promise.Amnesia.FULL);

        // With the right password the same code is activated, and only now does the login give
        // customer cust-1.
        assertEquals(200, (int) get(activate + "demo123").first);
        assertEquals("cust-1", login(code.getRawResult(), "", "").sessionData.getCustomerId());
    }

    @Test
    public void theOperatorsSignInPageHandsOverATokenThatLogsIn() throws Exception {
        // No credentials, username or password; the operator name chosen below decides which
        // providers come back, and exactly one is expected.
        ItvSession.LoginData data = data(null, "", "", SessionDataManager.UsernameType.UNDEFINED);
        data.setOperator("yourtv");
        List<ItvEdgeManager.OAuthProvider> providers = await(session.promiseOAuthProvidersM11(data));
        assertEquals(1, providers.size());

        // The username and password go in the query as the filled-in page would send them; only
        // the body (second) is used.
        String page = get(providers.get(0).getLoginPageUrl() + "?username=demo&password=demo123").second;
        // Captures the argument of the page's postCredentials(...) call; the greedy .* runs to the
        // last ");" on that line.
        Matcher posted = Pattern.compile("postCredentials\\((.*)\\);").matcher(page);
        // The page is the failure message, so a missing call shows what was served instead.
        assertTrue(page, posted.find());
        // The argument is a quoted JSON string, so it is parsed twice: nextValue() unquotes it
        // into a String, which JSONObject then reads as an object with token and providerId.
        JSONObject credentials = new JSONObject((String) new org.json.JSONTokener(posted.group(1)).nextValue());
        // The token goes in the username slot and the providerId in the password slot, with no
        // credentials map.
        assertEquals("cust-1", login(null, credentials.getString("token"), credentials.getString("providerId"))
                .sessionData.getCustomerId());
    }

    private ItvSession.LoginData data(Map<String, Object> credentials, String username, String password,
                                      SessionDataManager.UsernameType type) {
        // Every login in these tests targets this test's server with the same client name and
        // fixed flags; only credentials, username, password and type change.
        ItvSession.LoginData data = new ItvSession.LoginData(server, username, password, "test", type, false, null,
                UserMigrationType.NONE, false);
        // The credentials map is set on the field after construction because the constructor does
        // not take it.
        data.loginCredentials = credentials;
        return data;
    }

    private ManagerHolder login(Map<String, Object> credentials, String username, String password) throws Exception {
        // Both flows log in with the COGNITO username type: the assisted code travels in the
        // credentials map, the provider token in username and password.
        return LoggedInSession.login(session, data(credentials, username, password, SessionDataManager.UsernameType.COGNITO));
    }

    /** The status and the body of a GET, as the customer's browser on another device makes it. */
    private static androidx.core.util.Pair<Integer, String> get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            // getInputStream throws for error statuses, so 4xx and 5xx bodies are read from the
            // error stream, which can be null when there is no body.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The null check also covers a missing error stream, leaving the body empty;
                // read() returns -1 at the end, which stops the loop.
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8.
                return new androidx.core.util.Pair<>(status, out.toString("UTF-8"));
            }
        } finally {
            // The connection is released even when reading the body fails.
            connection.disconnect();
        }
    }
}
