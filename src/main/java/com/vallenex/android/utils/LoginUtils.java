package com.vallenex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.vallenex.android.R;

/** The login state kept in the login preferences, and the device facts that the login screens show. */
public final class LoginUtils {
    private static final String KEY_LOGGED_IN = "loggedIn";
    private static final String KEY_LAST_LOGGED_ACCOUNT_ID = "lastLoggedAccountId";
    private static final String KEY_AUTO_LOGIN_LAST_LOGGED_ACCOUNT = "autoLoginLastLoggedAccount";

    private LoginUtils() {
    }

    public static boolean getLoggedIn(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_LOGGED_IN, false);
    }

    public static void setLoggedIn(SharedPreferences prefs, boolean loggedIn) {
        prefs.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    public static String getLastLoggedAccountId(SharedPreferences prefs) {
        return prefs.getString(KEY_LAST_LOGGED_ACCOUNT_ID, null);
    }

    /** A null id forgets the last logged account. */
    public static void setLastLoggedAccountId(SharedPreferences prefs, String accountId) {
        if (accountId == null) {
            prefs.edit().remove(KEY_LAST_LOGGED_ACCOUNT_ID).apply();
        } else {
            prefs.edit().putString(KEY_LAST_LOGGED_ACCOUNT_ID, accountId).apply();
        }
    }

    public static void clearLastLoggedUser(SharedPreferences prefs) {
        prefs.edit().remove(KEY_LAST_LOGGED_ACCOUNT_ID).remove(KEY_AUTO_LOGIN_LAST_LOGGED_ACCOUNT).apply();
    }

    /** Whether the last logged account logs in again by itself. */
    public static boolean isAutoLoginLastLoggedAccount(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_AUTO_LOGIN_LAST_LOGGED_ACCOUNT, false);
    }

    /** The device id as the screens label it. */
    public static String getFormattedDeviceId(Context context, String deviceId) {
        return context.getString(R.string.login_lbl_device_id, deviceId);
    }

    /** Whether the build names its server, so that the user is not asked for one. */
    public static boolean hasPredefinedServer(Context context) {
        return !TextUtils.isEmpty(context.getString(R.string.predefined_server));
    }

    public static String getVerisonName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The name the user gave the device, else its model. */
    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }
}
