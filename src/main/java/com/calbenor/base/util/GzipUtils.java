package com.calbenor.base.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

/**
 * gzip processing tool.
 */
public class GzipUtils {

    public static final Charset latin1Charset = Charset.forName("ISO-8859-1");

    /**
     * Compresses the given bytes using gzip.
     * @param s The bytes to be compressed, must not be null or empty.
     * @return bytes compressed
     */
    public static byte[] gzip(byte[] s) {
        if (s == null || s.length == 0) {
            throw new IllegalArgumentException("Cannot zip null or empty string");
        }

        try(ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
            gzipOutputStream.write(s);
            // Closing finishes the gzip stream so its trailer is in the buffer before it is read.
            // Reading first would return an incomplete stream. The automatic close afterwards then
            // writes nothing more.
            gzipOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch(IOException e) {
            throw new RuntimeException("Failed to zip content", e);
        }
    }

}
