/*
 * Produces lowercase hex MD5 digests of strings, and of whole files or byte ranges of files.
 * md5String builds its own MessageDigest on each call. File hashing memory-maps the range and
 * feeds the single static digest, which all methods reach under the class lock. The string path
 * logs a failure and returns null; the file paths return null for bad arguments and let
 * IOException through.
 */
package com.calbenor.base.util;

import com.calbenor.base.util.log.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * Stays null if MD5 is unavailable, and then the file methods return null.
     */
    protected static MessageDigest digest;

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch(NoSuchAlgorithmException e) {
            DebugLog.error("MD5Utils","md5 error" + e.toString());
        }
    }

    /**
     * Get the md5 of a string
     */
    public static synchronized String md5String(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text hashes according to
            // that encoding.
            messageDigest.update(input.getBytes());
            byte b[] = messageDigest.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for(int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Java bytes are signed, so -1 becomes 255 here.
                if(i < 0) {
                    i += 256;
                }
                // Pads single-digit values, so 10 becomes "0a"; each byte gives two characters,
                // making 32 in all.
                if(i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch(Exception e) {
            DebugLog.error("MD5Utils","toMD5 error" + e.toString());
        }
        return null;
    }

    public static synchronized String md5File(File file) throws IOException {
        if(file != null && file.exists()) {
            return md5FileRange(file, 0, file.length());
        }
        return null;
    }

    public static synchronized String md5FileRange(File file, long offset, long length) throws IOException {
        // offset must be non-negative and length positive, so an empty file also hashes to null
        // through md5File.
        if(file == null || !file.exists() || offset < 0 || length <= 0) {
            return null;
        }

        String hex = null;
        FileInputStream fin = new FileInputStream(file);
        FileChannel fc = fin.getChannel();
        MappedByteBuffer m = fc.map(FileChannel.MapMode.READ_ONLY, offset, length);
        if(digest != null) {
            digest.update(m);
            // digest() also resets the shared digest, so the next call starts fresh.
            hex = bytesToHex(digest.digest());
        }

        fc.close();
        fin.close();
        return hex;
    }

    private static String bytesToHex(byte[] bytes) {
        if(bytes == null) {
            return null;
        }
        return bytesToHexRange(bytes, 0, bytes.length);
    }

    private static String bytesToHexRange(byte[] bytes, int offset, int length) {
        if(bytes == null || offset < 0 || length < 0) {
            return null;
        }
        StringBuilder hexString = new StringBuilder(length * 2);
        for(int i = offset, n = length + offset; i < n; i++) {
            // Masking with 0xFF turns the signed byte into 0..255 before formatting, so -1 gives
            // "ff".
            String h = Integer.toHexString(bytes[i] & 0xFF);
            if(h.length() == 1) {
                h = "0" + h;
            }
            hexString.append(h);
        }
        return hexString.toString();
    }
}
