/*
 * Appends timestamped lines to named files in a folder set once by start; until then every write
 * is dropped. The folder is held in a volatile field, so start and write may run on different
 * threads, and write is synchronized, so lines from several threads never interleave inside a
 * file. Each line opens, writes and closes its file, so nothing stays buffered between calls.
 */
package com.calbenor.base.util.log;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines into files of one folder. Nothing is written until start names the folder.
 */
public class FileLogWriter {
    /**
     * Null until start gets a non-empty path; write checks this to decide whether to do anything.
     */
    private static volatile String logDir;

    public static void start(String dir) {
        // An empty or null path is ignored, which leaves an earlier folder, or none, in place.
        if (!TextUtils.isEmpty(dir)) {
            // mkdirs also creates missing parent folders; a failure here is not reported, and
            // writes into that folder will then fail in write.
            new File(dir).mkdirs();
            logDir = dir;
        }
    }

    /**
     * Adds one line "yyyy-MM-dd HH:mm:ss.SSS msg" to the file; with overwrite the file is started
     * over with this line.
     */
    public static synchronized void write(String fileName, String msg, boolean overwrite, long timeMillis) {
        // Read once into a local so the whole call uses one folder even if start runs meanwhile.
        String dir = logDir;
        if (dir == null) {
            return;
        }
        // The date format is built per call and uses the device's default time zone; Locale.US
        // keeps the digits ASCII.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis));
        Writer writer = null;
        try {
            // The append flag is the inverse of overwrite: overwrite truncates the file first,
            // otherwise the line goes at the end.
            writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName), !overwrite), "UTF-8");
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            // A failed write is only printed; the line is lost and the caller is not told.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
