/*
 * Owns one HandlerThread named LogSend, created with priority 10, and posts runnables to its
 * looper, so every task scheduled here runs one at a time in the order it becomes due. The
 * singleton is built lazily on first use.
 */
package com.calbenor.base.analytics;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

public class LogScheduler {
    private static LogScheduler instance;
    private Map<String, String> extras;
    private long lastSendTime;
    private boolean started;
    private HandlerThread thread;
    private Handler handler;

    private LogScheduler() {
        extras = new HashMap<>();
        lastSendTime = 0;
        started = false;
        thread = new HandlerThread("LogSend", 10);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static LogScheduler getInstance() {
        if (instance == null) {
            synchronized (LogScheduler.class) {
                if (instance == null) {
                    instance = new LogScheduler();
                }
            }
        }
        return instance;
    }

    public boolean scheduleDelayed(Runnable runnable, long delayMillis) {
        // Returns false when the looper refused the post; the runnable then never runs.
        return handler.postDelayed(runnable, delayMillis);
    }

    public boolean schedule(Runnable runnable) {
        return handler.post(runnable);
    }
}
