/*
 * Routes tagged messages to logcat when debugging is on, and separately queues them to be appended
 * to a log file on one background thread. Every public method checks isDebugEnabled before the
 * logcat call, then passes a "level|tag|msg" line to submitToFile. That method's flag alone
 * decides the file write, so file logging works even when logcat output is off.
 */
package com.calbenor.base.util.log;

import android.util.Log;

import com.calbenor.base.app.AppHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DebugLog{
    /**
     * Set through setDebugEnabled and ORed with the app-wide debug flag, so it can turn logcat
     * output on but never off.
     */
    private static boolean debugEnabled;

    /**
     * 是否落盘日志
     */
    private static boolean writeToFile;

    /**
     * 执行写日志
     */
    private static ExecutorService fileExecutor;

    public static void setDebugEnabled(boolean debugEnabled) {
        DebugLog.debugEnabled = debugEnabled;
    }

    public static void debug(String msg) {
        debug("vaka", msg);
    }

    /**
     * Same as debug(tag, msg), except that the caller's flag, not the static writeToFile, decides
     * whether the line reaches the file.
     */
    public static void debugToFile (String tag, String msg, boolean writeToFile) {
        if (isDebugEnabled()) {
            Log.d(tag, msg);
        }
        submitToFile("d|" + tag + "|" + msg, writeToFile);
    }

    public static void debug(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.d(tag, msg);
        }
        submitToFile("d|" + tag + "|" + msg, writeToFile);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.w(tag, msg);
        }
        submitToFile("e|" + tag + "|" + msg, writeToFile);
    }

    public static void error(String msg) {
        error("vaka", msg);
    }

    public static void error(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.e(tag, msg);
        }
        submitToFile("e|" + tag + "|" + msg, writeToFile);
    }

    public static void errorToFile (String tag, String msg, boolean writeToFile) {
        if (isDebugEnabled()) {
            Log.e(tag, msg);
        }
        submitToFile("e|" + tag + "|" + msg, writeToFile);
    }

    public static void info(String msg) {
        info("vaka", msg);
    }

    public static void info(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.i(tag, msg);
        }
        submitToFile("i|" + tag + "|" + msg, writeToFile);
    }

    public static boolean isDebugEnabled() {
        boolean enabled = false;
        enabled |= debugEnabled;
        enabled |= AppHolder.isDebug();
        return enabled;
    }

    private static void submitToFile(final String msg, boolean writeToFile) {
        if (!writeToFile) {
            return;
        }
        // Created on the first file write; its single thread keeps lines in the order they were
        // submitted.
        if (fileExecutor == null) {
            fileExecutor = Executors.newSingleThreadExecutor();
        }
        fileExecutor.execute(()->writeLog(msg));
    }

    private static void writeLog(String msg) {
        // The timestamp is taken when the worker thread writes the line, not when the caller
        // logged it.
        FileLogWriter.write("vaka.log", msg, false, System.currentTimeMillis());
    }
}
