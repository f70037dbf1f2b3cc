/*
 * Writes a JSON account list into SharedPreferences through CryptoUtils and reads it back. It
 * checks that the stored text is not plain, that the same first argument returns the text, and
 * that a different first argument, a missing key or a plain stored value each give the default.
 */
package com.vallenex.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    @Test
    public void anAccountListStoredEncryptedReadsBackOnlyWithItsSecret() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE);
        String accounts = new JSONArray()
                .put(new JSONObject().put("id", "a1").put("name", "Ann").put("pin", "1234"))
                .put(new JSONObject().put("id", "b2").put("name", "Bob"))
                .toString();

        SharedPreferences.Editor editor = prefs.edit();
        // putString only fills the editor, and nothing is stored until the commit below.
        CryptoUtils.putString("com.example.app", editor, "subAccounts", accounts);
        editor.commit();

        // The raw stored string must not contain a name from the list.
        assertFalse("stored encrypted", prefs.getString("subAccounts", "").contains("Ann"));
        assertEquals(accounts, CryptoUtils.getString("com.example.app", prefs, "subAccounts", ""));
        assertEquals("another secret reads nothing", "", CryptoUtils.getString("other", prefs, "subAccounts", ""));
        assertEquals("a missing key gives the default", "none", CryptoUtils.getString("com.example.app", prefs, "missing", "none"));

        // Overwrites the key with a plain string, which getString cannot read back, so it returns
        // the default.
        prefs.edit().putString("subAccounts", "not encrypted").commit();
        assertEquals("a damaged value gives the default", "", CryptoUtils.getString("com.example.app", prefs, "subAccounts", ""));
    }
}
