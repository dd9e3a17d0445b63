/*
 * Lazily starts one named HandlerThread on the first getHandler call and returns that same Handler
 * on every later call.
 */
package com.garbeto.media.video;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A background thread for renderer work that must not run inside GL callbacks.
 */
public class RenderHandler {
    private static Handler handler;

    public static synchronized Handler getHandler() {
        // synchronized on the class keeps concurrent first calls from making two threads.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("RenderHandler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
