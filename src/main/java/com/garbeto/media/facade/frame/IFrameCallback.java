/*
 * Receives the results of an IFrameLoader run: onFrame once for each frame taken, and onFail when
 * a frame or the whole run cannot be produced.
 */
package com.garbeto.media.facade.frame;

import android.graphics.Bitmap;

/**
 * Frames from an IFrameLoader, on the main thread.
 */
public interface IFrameCallback {
    /**
     * time is the frame's position in milliseconds and index its place among the requested
     * frames.
     */
    void onFrame(Bitmap bitmap, long time, int index);

    void onFail();
}
