/*
 * Sends every message to android.util.Log at a fixed level. The short names only pass through: d
 * to debug, log to info and e to error.
 */
package com.garbeto.media.codec;

import android.util.Log;

/**
 * Log front of the media module; every level goes to android.util.Log.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * log writes at info level, not debug.
     */
    public static void log(String tag, String message) {
        info(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }
}
