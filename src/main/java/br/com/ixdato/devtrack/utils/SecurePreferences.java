/*
 * Keeps strings in a private SharedPreferences file, encrypted with AES-128-GCM. The constructor
 * hashes secureKey into the cipher key. put encrypts each value under a fresh random 12-byte IV
 * and stores the IV followed by the ciphertext as Base64; getString splits the two apart again.
 * Both go through storedKey, so a name reaches the same entry on write and on read only while
 * secureKey and encryptKeys stay the same.
 */
package br.com.ixdato.devtrack.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are AES-GCM encrypted with a key derived from secureKey by
 * SHA-256. With encryptKeys the stored key names are SHA-256 hashes as well.
 */
public class SecurePreferences {

    private static final int IV_LENGTH = 12;

    private final SharedPreferences preferences;
    private final String secureKey;
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String prefsName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.secureKey = secureKey;
        // Keeps only the first 16 of the 32 SHA-256 bytes, which gives an AES-128 key.
        this.key = new SecretKeySpec(Arrays.copyOf(sha256(secureKey), 16), "AES");
        this.encryptKeys = encryptKeys;
    }

    public void put(String key, String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on every put makes the same value store differently each time and keeps any
            // IV from being used twice under one key, which GCM requires.
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Stored layout: 12 IV bytes, then the ciphertext with its 16-byte tag appended.
            byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            preferences.edit().putString(storedKey(key), Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null when the key is absent or its value cannot be decrypted with this secureKey. */
    public String getString(String key) {
        // Uses the same storedKey mapping as put, so entries written under another secureKey or
        // encryptKeys setting are not found here.
        String value = preferences.getString(storedKey(key), null);
        if (value == null)
            return null;
        try {
            byte[] stored = Base64.decode(value, Base64.NO_WRAP);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(stored, IV_LENGTH))
                    .doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A wrong secureKey or altered data fails the GCM tag check, and malformed Base64
            // throws IllegalArgumentException; both return null.
            return null;
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits; a new Cipher on each call means no state carries over
        // from one operation to the next.
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }

    private String storedKey(String key) {
        // Hashing secureKey together with the name hides the name and also ties the stored key to
        // secureKey.
        return encryptKeys ? Base64.encodeToString(sha256(secureKey + key), Base64.NO_WRAP) : key;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
