/*
 * Encrypts and decrypts strings with AES-GCM for values the plug-in keeps in its preferences, such
 * as the skip-today date the receiver tests write. encrypt draws a fresh IV on every call, so the
 * same text encrypts to different output each time. decrypt takes the IV back off the front before
 * it checks and decrypts the rest. Both derive the key through secretKey, so any change there
 * makes every stored value unreadable.
 */
package com.pridatra.notification.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encoding of the cached values: the key is the SHA-256 of the key string, and the text is
 * Base64 of a random 12-byte IV followed by the ciphertext. Both return null when the cipher fails,
 * for example on content that was not written by encrypt with the same key.
 */
public class AESEncrypt {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt uses this same constant to find where the ciphertext starts, so the two methods must
     * agree on it.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends the 16-byte tag, so 10 bytes of text become 12 + 10 + 16 = 38 bytes before
     * Base64.
     */
    private static final int TAG_BITS = 128;

    public static String encrypt(String content, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
            // A null content or key throws inside the try, so the method returns null for it.
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            byte[] output = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.Log("AESEncrypt encrypt failed: " + e);
            return null;
        }
    }

    public static String decrypt(String content, String key) {
        try {
            byte[] input = Base64.decode(content, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input shorter than 12 bytes makes this GCMParameterSpec constructor throw, so the
            // method returns null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, input, 0, IV_LENGTH));
            // Input that was altered or encrypted under another key fails the tag check here, and
            // the exception becomes a null result.
            byte[] decrypted = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtils.Log("AESEncrypt decrypt failed: " + e);
            return null;
        }
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        // SHA-256 always gives 32 bytes, so a key string of any length yields a 256-bit AES key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
