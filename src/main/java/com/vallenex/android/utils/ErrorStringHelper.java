package com.vallenex.android.utils;

import android.content.Context;

/** Error texts from resources; the app's context stands in when the caller has none (a detached fragment). */
public final class ErrorStringHelper {
    private static Context appContext;

    private ErrorStringHelper() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getString(Context context, int resId) {
        Context c = context != null ? context : appContext;
        return c != null ? c.getString(resId) : "";
    }
}
