/*
 * Mirrors one log line to logcat and to the shared log file. The Android priority is reduced to a
 * single letter for the file, and the file line passes through FileLogWriter, so it is only saved
 * once FileLogWriter.start has named a folder.
 */
package com.calbenor.base.util.log;

import android.util.Log;

/**
 * Sends a line to logcat at the given priority (Log.DEBUG, ...) and to the log file, in the
 * "level|tag|msg" form DebugLog uses.
 */
public class LogWriter {

    public static void write(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
        // Log.ERROR and Log.ASSERT map to "e"; Log.VERBOSE and Log.DEBUG both fall through to "d".
        String level = priority >= Log.ERROR ? "e" : priority == Log.WARN ? "w" : priority == Log.INFO ? "i" : "d";
        // Always appends (overwrite false) to the same file, stamped with the current time.
        FileLogWriter.write("vaka.log", level + "|" + tag + "|" + msg, false, System.currentTimeMillis());
    }
}
