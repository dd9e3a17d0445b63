/*
 * Lazily creates one background thread with its own Handler, and lets callers post, delay or
 * cancel Runnables on it. All posted work runs one task at a time, in that thread's queue order.
 */
package com.calbenor.base.util.thread;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 单例的、运行在单独线程内的{@link android.os.Handler}，用于发送延迟操作
 */
public class BackgroundScheduler {
    private static BackgroundScheduler INSTANCE;
    private HandlerThread handlerThread;
    private Handler handler;

    private BackgroundScheduler() {
        handlerThread = new HandlerThread("ScheduledTask");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static BackgroundScheduler getInstance() {
        if (INSTANCE == null) {
            synchronized (BackgroundScheduler.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BackgroundScheduler();
                }
            }
        }
        return INSTANCE;
    }

    public boolean postDelayed(Runnable runnable, long time) {
        return handler.postDelayed(runnable, time);
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    /**
     * Removes every pending post of this same Runnable instance; a run already in progress is not
     * stopped.
     */
    public void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

}
