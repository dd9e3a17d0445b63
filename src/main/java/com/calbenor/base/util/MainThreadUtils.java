/*
 * Posts Runnables to the main thread's Looper, either now or after a delay, through one Handler
 * that is created on first use and then shared.
 */
package com.calbenor.base.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadUtils {
    private static Handler mainHandler;
    
    public static void runOnMainThread(Runnable r) {
        ensureMainHandler();
        mainHandler.post(r);
    }
    
    public static void runOnMainThreadDelayed(Runnable r, int delayMillis) {
        ensureMainHandler();
        // The delay counts from the moment of posting.
        mainHandler.postDelayed(r, delayMillis);
    }
    
    private static void ensureMainHandler() {
        if(null == mainHandler) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }
}
