package com.vallenex.android;

import java.net.CookieManager;

/** Base of the app's HTTP communicators: the cookies they share with the web login. */
public abstract class AbsUrlCommunicator {

    /**
     * The process-wide cookie handler: the cookies of the app's own requests, and those of its WebViews,
     * cleared together.
     */
    public static class CompositeCookieManager extends CookieManager {
        public void removeAllCookies() {
            getCookieStore().removeAll();
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
        }
    }
}
