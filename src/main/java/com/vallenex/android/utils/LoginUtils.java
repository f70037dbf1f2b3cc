package com.vallenex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.pushnotifications.PushNotifications;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The login state kept in the login preferences, and the device facts that the login screens show. */
public final class LoginUtils {
    private static final String KEY_LOGGED_IN = "loggedIn";
    private static final String KEY_LAST_LOGGED_ACCOUNT_ID = "lastLoggedAccountId";
    private static final String KEY_AUTO_LOGIN_LAST_LOGGED_ACCOUNT = "autoLoginLastLoggedAccount";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_FULL_SERVER_URL = "full_server_url";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_MAC_LOGIN_FOR_OTT = "use_mac_login_for_ott";
    private static final String KEY_LAST_SUCCESSFUL_LOGIN = "lastSuccessfulLogin";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_USER_ACCOUNTS = "user_accounts";
    private static final String KEY_USER_ENTERED_PASSWORD = "userEnteredPassword";

    /** The avatars a profile can take, by the id that the account stores; the order is the one the picker shows. */
    public static final Map<String, Integer> AVATARS = avatars(false);
    /** The same avatars as they look on a selected card. */
    public static final Map<String, Integer> AVATARS_SELECTED = avatars(true);
    /** The same avatars where the current profile is shown beside other content. */
    public static final Map<String, Integer> AVATARS_PROFILE = AVATARS;

    private LoginUtils() {
    }

    private static Map<String, Integer> avatars(boolean selected) {
        int[] normal = {R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3, R.drawable.avatar_4,
                R.drawable.avatar_5, R.drawable.avatar_6};
        int[] focused = {R.drawable.avatar_1_selected, R.drawable.avatar_2_selected, R.drawable.avatar_3_selected,
                R.drawable.avatar_4_selected, R.drawable.avatar_5_selected, R.drawable.avatar_6_selected};
        Map<String, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < normal.length; i++) {
            map.put("avatar-" + (i + 1), selected ? focused[i] : normal[i]);
        }
        return Collections.unmodifiableMap(map);
    }

    /** The drawable of the avatar id in the set; an unknown or missing id gets the default avatar. */
    public static int getImageResource(String avatarId, Map<String, Integer> avatars) {
        Integer res = avatarId != null ? avatars.get(avatarId) : null;
        return res != null ? res : R.drawable.log_in_avatar_00;
    }

    /**
     * What the login screens start from, as the arguments of the account list: the server (the
     * build's own when it names one), the device, the last account that logged in and whether it
     * logs in again by itself, and the profiles (the given list, else the session's), with the
     * passwords typed on this device only when each password is kept.
     */
    public static Bundle readStoredPrefs(Context context, SharedPreferences prefs, ItvSession session,
                                         List<UserAccountObject> users, boolean saveEachPassword) {
        Bundle props = new Bundle();
        props.putString(KEY_SERVER_URL, hasPredefinedServer(context)
                ? context.getString(R.string.predefined_server) : prefs.getString(KEY_SERVER_URL, ""));
        props.putString(KEY_FULL_SERVER_URL, prefs.getString(KEY_FULL_SERVER_URL, null));
        props.putString(KEY_DEVICE_NAME, prefs.getString(KEY_DEVICE_NAME, getDeviceName(context)));
        props.putBoolean(KEY_MAC_LOGIN_FOR_OTT, prefs.getBoolean(KEY_MAC_LOGIN_FOR_OTT, false));
        props.putString(KEY_LAST_SUCCESSFUL_LOGIN, prefs.getString(KEY_LAST_SUCCESSFUL_LOGIN, null));
        props.putBoolean(KEY_AUTO_LOGIN, prefs.getBoolean(KEY_AUTO_LOGIN, false));
        List<UserAccountObject> accounts = users;
        if (accounts == null && session != null && session.getUsers() != null) {
            accounts = session.getUsers().getAccounts();
        }
        try {
            JSONArray json = ItvList.toJSONArray(accounts);
            for (int i = 0; !saveEachPassword && i < json.length(); i++) {
                json.getJSONObject(i).remove(KEY_USER_ENTERED_PASSWORD);
            }
            props.putString(KEY_USER_ACCOUNTS, json.toString());
        } catch (JSONException e) {
            props.putString(KEY_USER_ACCOUNTS, "[]");
        }
        return props;
    }

    /** Keeps the server and device of a login that succeeded, for the next login screens. */
    public static void updateLoginPreferences(SharedPreferences prefs, ItvSession.LoginData loginData, String deviceId) {
        prefs.edit()
                .putString(KEY_SERVER_URL, (loginData.https ? "https://" : "http://") + loginData.address
                        + (loginData.port > 0 ? ":" + loginData.port : ""))
                .putString(KEY_FULL_SERVER_URL, loginData.fullServerUrl)
                .putString(KEY_DEVICE_NAME, loginData.device)
                .putString(KEY_DEVICE_ID, deviceId)
                .putBoolean(KEY_MAC_LOGIN_FOR_OTT, loginData.isLoginWithMacForOtt)
                .apply();
    }

    /**
     * Marks the account as the last that logged in, so the next start logs it in again; when
     * each password is kept, the password of the login is stored with the profile.
     */
    public static void updateLastLoggedUser(SharedPreferences prefs, UsersDataManager users, UserAccountObject account,
                                            ItvSession.LoginData loginData, boolean saveEachPassword) {
        if (account == null) {
            return;
        }
        prefs.edit().putString(KEY_LAST_SUCCESSFUL_LOGIN, account.getAccountId()).putBoolean(KEY_AUTO_LOGIN, true).apply();
        if (saveEachPassword && loginData != null && users != null && users.areAccountsAvailable()) {
            account.setUserEnteredPassword(loginData.password);
            users.onAccountUpdated(account);
        }
    }

    /** A logged-in customer gets the push notifications again (a logout unsubscribed the device). */
    public static void subscribeForPushNotifications() {
        PushNotifications.subscribe();
    }

    /**
     * Forgets the stored login: the profiles, the last account and its auto-login; with
     * clearLoginFragments also the login data that the login screens start from.
     */
    public static void clearLogin(ItvSession session, boolean clearLoginFragments, SharedPreferences prefs) {
        setLoggedIn(prefs, false);
        prefs.edit().remove(KEY_LAST_SUCCESSFUL_LOGIN).remove(KEY_AUTO_LOGIN).apply();
        if (session != null) {
            if (session.getUsers() != null) {
                session.getUsers().wipeAccounts();
            }
            if (clearLoginFragments) {
                session.removeLoginData();
            }
        }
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
