package com.vallenex.itvfusion.tv.yourtv.login.cognito;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.login.CognitoAuthJSInterface;
import com.vallenex.android.login.CognitoCredentials;
import com.vallenex.android.login.CustomWebViewClient;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fragment which handles authorization using AWS Cognito.
 * Loads the login page in the Android WebView. The credentials reported back through the
 * JavaScript interface are then used for logging into the ItvSession.
 */
public class CognitoAuthFragment extends Fragment implements CognitoAuthJSInterface.Listener {

    /**
     * Tag used for logging in this class.
     */
    public static final String TAG = "CognitoAuthFragment";

    private static final String ARG_LOGIN_URL = "args.login_url";
    private static final String ARG_LOGOUT = "args.logout";

    public CognitoCredentials credentials;


    public CognitoAuthFragment() {
        // no-op
    }

    /**
     * Creates an instance of the CognitoAuthFragment with given arguments
     *
     * @param loginUrl The login URL which has to be loaded in the Android WebView
     * @param isLogout Passed on to the login call
     * @return The instance of the CognitoAuthFragment
     */
    public static CognitoAuthFragment newInstance(String loginUrl, boolean isLogout) {
        CognitoAuthFragment fragment = new CognitoAuthFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_URL, loginUrl);
        args.putBoolean(ARG_LOGOUT, isLogout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without arguments the URL stays empty, so no user agent is set. getString can still
        // return null when the key is absent; TextUtils.isEmpty treats that the same way.
        String loginUrl = "";
        if (getArguments() != null) {
            loginUrl = getArguments().getString(ARG_LOGIN_URL);
        }
        View rootView = inflater.inflate(R.layout.cognito_auth, container, false);
        WebView webView = rootView.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (shouldSetUserAgent(loginUrl)) {
            ItvLog.d(TAG, "onCreateView, set Webview user-agent=Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Mobile Safari/537.36");
            webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Mobile Safari/537.36");
        }
        // The page script reaches this fragment under the name "AndroidJSInterface". Results come
        // back through updateCredentials or onError.
        webView.addJavascriptInterface(new CognitoAuthJSInterface(this), "AndroidJSInterface");
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The WebView starts fully transparent, and nothing in this class raises its alpha again.
        webView.setAlpha(0);
        webView.setInitialScale(
                getResources().getInteger(R.integer.login_webview_initial_scale_percent));

        // Cookies are cleared before loadUrl so the login page does not see cookies from an
        // earlier session. This only happens when the process-wide CookieHandler is the
        // CompositeCookieManager.
        if (CookieHandler.getDefault() instanceof AbsUrlCommunicator.CompositeCookieManager) {
            ((AbsUrlCommunicator.CompositeCookieManager) CookieHandler.getDefault()).removeAllCookies();
        }
        webView.loadUrl(loginUrl);

        webView.requestFocus();

        return rootView;
    }

    @Override
    public void updateCredentials(CognitoCredentials credentials) {
        // The field must be set before login(), which reads it.
        this.credentials = credentials;
        login();
    }

    @Override
    public void onError(String message) {
        ((SingleActivity) getActivity()).showErrorFragment(
                message,
                null, SessionDataManager.UsernameType.COGNITO);
    }

    /**
     * Performs logging into the ItvSession using the credentials parsed during the auth
     */
    private void login() {
        // If the fragment is detached, the credentials are kept but no login is attempted.
        if (getActivity() == null) {
            return;
        }
        ItvSession itvSession = ItvSession.getInstance();
        ItvSession.LoginData loginData = ((SingleActivity) getActivity()).generateLoginData(
                credentials.getMnEdgeEndPoint(),
                credentials.getMnToken(),
                credentials.getMnProviderId(),
                SessionDataManager.UsernameType.COGNITO);
        // The token and provider are saved before the login call starts.
        itvSession.saveLastLoggedCredentials(credentials.getMnToken(), credentials.getMnProviderId());
        itvSession.saveLoginData(loginData);
        // ARG_LOGOUT is read again here and is false if it was never put.
        Bundle args = getArguments();
        ((SingleActivity) getActivity()).login(
                loginData, null, false, args.getBoolean(ARG_LOGOUT)
        );
    }

    /**
     * Check if URL's host is google URL, if it is, should set Webview user agent to mobile one
     *
     * @param url login URL
     * @return whether to set user agent
     */
    private boolean shouldSetUserAgent(String url) {
        // A null, empty or malformed URL gives false. A malformed URL is only printed. The check
        // is a substring match on the host, so "accounts.google.com" matches.
        if (!TextUtils.isEmpty(url)) {
            URL inputUrl;
            try {
                inputUrl = new URL(url);
                String host = inputUrl.getHost();
                ItvLog.d(TAG, "shouldSetUserAgent, host=" + host);
                if (host != null && host.contains("google.com")) {
                    return true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
