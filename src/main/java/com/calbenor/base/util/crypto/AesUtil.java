/*
 * Encrypts and decrypts strings with one fixed key and carries the cipher bytes as single-line
 * Base64 text. Both methods build a fresh Cipher on every call and turn every failure into an
 * empty string.
 */
package com.calbenor.base.util.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5 with Base64 text, so equal input gives equal output. The key is this project's
 * own: the server keeps the ciphertexts as identifiers and decrypts only the phone numbers it
 * matches (phone login, contact list).
 */
public class AesUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * 16 bytes of UTF-8, which selects AES-128.
     */
    private static final byte[] KEY = "vaka.client.aes1".getBytes(UTF8);

    /**
     * Null or empty text gives "", as does a cipher failure.
     */
    public static String encrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            // PKCS5 pads to whole 16-byte blocks, so an 11-character number becomes 16 bytes and
            // 24 Base64 characters. NO_WRAP leaves out line breaks.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Text not made by encrypt (another key, bad Base64 or padding) gives "".
     */
    public static String decrypt(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP)), UTF8);
        } catch (Exception e) {
            // Unlike encrypt, failures are not printed, and an empty result cannot be told apart
            // from an empty plaintext.
            return "";
        }
    }
}
