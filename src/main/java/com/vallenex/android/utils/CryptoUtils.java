/*
 * Encrypts string preferences with AES-GCM: putString seals a value and stores Base64 of the IV
 * followed by the ciphertext and tag, and getString splits that layout apart again and opens it.
 * Both build their cipher through cipher, which turns the secret into a 256-bit key with SHA-256,
 * so the same secret must be given to both calls. putString only stages the value on the editor;
 * the caller still has to apply or commit it.
 */
package com.vallenex.android.utils;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Preference values stored encrypted: AES-GCM under a key derived from a secret, with a fresh IV
 * in front of each value, in Base64.
 */
public final class CryptoUtils {
    /**
     * GCM's 12-byte IV, which getString expects at the front of every stored value.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A 16-byte tag is appended by doFinal to every ciphertext.
     */
    private static final int TAG_BITS = 128;

    private CryptoUtils() {
    }

    public static void putString(String secret, SharedPreferences.Editor editor, String key, String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, secret, iv);
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For a 5-byte value, sealed is 5 + 16 = 21 bytes and out is 33 bytes, which encodes
            // to 44 Base64 characters.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            editor.putString(key, Base64.encodeToString(out, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot encrypt " + key, e);
        }
    }

    /** The stored value, or the default when there is none or it does not decrypt under the secret. */
    public static String getString(String secret, SharedPreferences preferences, String key, String defaultValue) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return defaultValue;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            // A value of 12 bytes or fewer holds no ciphertext or tag, so it is treated as not
            // decryptable.
            if (in.length <= IV_LENGTH) {
                return defaultValue;
            }
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(in, 0, iv, 0, IV_LENGTH);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, secret, iv).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return defaultValue;
        }
    }

    private static Cipher cipher(int mode, String secret, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
