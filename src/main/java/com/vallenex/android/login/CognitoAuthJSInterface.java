package com.vallenex.android.login;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;

/**
 * The object the sign-in page's script reaches (as "AndroidJSInterface"): the page posts the credentials once the user
 * signed in, or an error. The page calls on the web view's own thread; the listener hears on the main thread.
 */
public class CognitoAuthJSInterface {
    private static final String TAG = "CognitoAuthJSInterface";

    /** Hears the sign-in's outcome. */
    public interface Listener {
        void updateCredentials(CognitoCredentials credentials);

        void onError(String message);
    }

    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CognitoAuthJSInterface(Listener listener) {
        this.listener = listener;
    }

    /** The credentials as JSON: {edgeEndPoint, token, providerId}; an incomplete answer is an error. */
    @JavascriptInterface
    public void postCredentials(String json) {
        try {
            CognitoCredentials credentials = CognitoCredentials.fromJson(json);
            mainHandler.post(() -> listener.updateCredentials(credentials));
        } catch (JSONException e) {
            ItvLog.w(TAG, "Credentials unreadable: " + e);
            postError(e.getMessage());
        }
    }

    @JavascriptInterface
    public void postError(String message) {
        mainHandler.post(() -> listener.onError(message));
    }
}
