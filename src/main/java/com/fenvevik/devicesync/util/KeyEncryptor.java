package com.fenvevik.devicesync.util;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption with the SDK's symmetric key, and the passphrase of the analytics database.
 */
public final class KeyEncryptor {
    private static final String DATABASE_KEY = "DATABASE_KEY";

    private KeyEncryptor() {
    }

    /**
     * AES/CBC with a random IV: Base64 of the IV followed by the cipher text.
     */
    public static String encrypt(String text) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // A fresh IV on each call makes the same text encrypt differently every time. The reader
        // must take the first 16 decoded bytes as the IV.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // aesKey must be 16, 24 or 32 bytes long, or init throws InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CryptoKeys.aesKey, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        // DEFAULT inserts line breaks into longer output, unlike the NO_WRAP used for the
        // passphrase.
        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    /**
     * The database passphrase: made once from random bytes on first use and kept in the analytics
     * preferences.
     */
    public static String getOrCreateKey(Context context) {
        // If the stored value is lost, a new passphrase is made, and data encrypted with the old
        // one cannot be opened with it.
        String key = AnalyticsPrefs.getString2(context, DATABASE_KEY);
        if (key == null) {
            // 32 random bytes give a 44-character NO_WRAP Base64 string.
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            key = Base64.encodeToString(random, Base64.NO_WRAP);
            AnalyticsPrefs.putString(context, DATABASE_KEY, key);
        }
        return key;
    }
}
