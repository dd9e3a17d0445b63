/*
 * Lazily starts one named HandlerThread on the first getHandler call and returns that same Handler
 * on every later call.
 */
package com.garbeto.media.video;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread on which the duet video player is driven, so player calls run in order
 * and off the GL and main threads.
 */
public class PlaybackThread {
    private static Handler handler;

    public static synchronized Handler getHandler() {
        // synchronized on the class, so two first callers cannot start two threads.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("PlaybackThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
