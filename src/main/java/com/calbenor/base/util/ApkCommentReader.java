/*
 * Reads the comment stored at the end of the installed APK's ZIP archive. readApkComment loads at
 * most the last 8192 bytes of the APK file that PackageUtils locates. parseZipComment then scans
 * those bytes backward for the End Of Central Directory signature and decodes the comment after
 * the fixed 22-byte record. Any exception is printed and yields null.
 */
package com.calbenor.base.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;

public class ApkCommentReader {
    public static final String TAG = "ad";

    /***
     * ZIP Comment总是存在于zip的结尾部分. ZIP End Of Central Directory 以 0x06054b50 开头.
     */
    public static String readApkComment(Context ctx) {
        String ret = null;
        if (ctx == null || ctx.getApplicationInfo() == null) {
            return null;
        }
        FileInputStream is = null;
        try {
            String apkPath = PackageUtils.getApkPath(ctx);
            if (!FileUtil.isValidPath(apkPath)) {
                return ret;
            }
            File f = new File(apkPath);
            int size = (int) f.length();
            // Only the tail of the file is read: for a 100000-byte APK the buffer is 8192 bytes
            // and 91808 bytes are skipped before reading.
            byte[] buf = new byte[Math.min(size, 8192)];
            is = new FileInputStream(f);
            long seek = size - buf.length;
            if (is.skip(seek) > 0) {
                int n = is.read(buf);
                if (n > 0) {
                    ret = parseZipComment(buf, n);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            FileUtil.closeQuietly(is);
        }
        return ret;
    }

    private static String parseZipComment(byte[] buf, int len) {
        String ret;
        final byte[] MAGIC = { 0x50, 0x4b, 0x05, 0x06 };
        len = Math.min(buf.length, len);
        ret = null;
        // Starting 26 bytes before the end keeps every read up to i + 21 inside the data, and
        // scanning backward finds the record nearest the end first.
        for (int i = len - MAGIC.length - 22; i >= 0; i--) {
            boolean flag = true;
            for (int j = 0; j < MAGIC.length; j++) {
                if (buf[i + j] != MAGIC[j]) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                // comment length: unsigned little-endian short at offset 20 of the EOCD record
                final int commentLen =
                        (buf[i + 20] & 0xFF) + (buf[i + 21] & 0xFF) * 256;
                // Clamps the declared length to the bytes actually present after the record; with
                // len 8192, the record at 8100 and a declared 50, min(50, 70) gives 50.
                final int realLen =
                        Math.min(commentLen, len - i - 22);
                // Bytes are decoded with the platform default charset.
                ret = new String(buf, i + 22, realLen);
                break;
            }
        }
        return ret;
    }
}
