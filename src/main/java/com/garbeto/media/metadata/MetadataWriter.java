/*
 * Copies the source file byte for byte into the target and then appends one extra box, leaving the
 * source unchanged.
 */
package com.garbeto.media.metadata;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Writes a copy of an MP4 file with the module's description (MetaDataBuilder's encoded JSON)
 * appended as a top-level "udta" box holding a "desc" box. Players skip boxes they do not know,
 * so the video plays as before.
 */
public class MetadataWriter {

    public void write(Context context, String sourcePath, String targetPath, String metadata) throws IOException {
        File source = new File(sourcePath);
        if (!source.isFile()) {
            throw new IOException("no source file: " + sourcePath);
        }
        // Null metadata gives a zero-length payload, so the desc box is 8 bytes and the udta box
        // 16.
        byte[] payload = (metadata != null ? metadata : "").getBytes(Charset.forName("UTF-8"));
        InputStream input = new FileInputStream(source);
        DataOutputStream output = new DataOutputStream(new FileOutputStream(targetPath));
        try {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Each box size counts its own 8-byte header: a 100-byte payload gives desc 108 and
            // udta 116.
            int descSize = 8 + payload.length;
            output.writeInt(8 + descSize);
            // writeBytes writes the low byte of each char, which is exact for these ASCII box
            // types.
            output.writeBytes("udta");
            output.writeInt(descSize);
            output.writeBytes("desc");
            output.write(payload);
        } finally {
            // Both streams are closed even when the copy fails, though a partly written target
            // file may remain.
            input.close();
            output.close();
        }
    }
}
