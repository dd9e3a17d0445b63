/*
 * Setters configure a background thumbnail job, start runs it and cancel stops it. Results arrive
 * through the IFrameCallback given to setFrameCallback.
 */
package com.garbeto.media.facade.frame;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Extracts thumbnails from a video in the background.
 */
public interface IFrameLoader {
    /**
     * How many frames, spread evenly over the video (one frame is taken at the start time).
     */
    void setCount(int count);

    /**
     * Frames are scaled to width x height when set.
     */
    void setImageSize(int width, int height);

    /**
     * In microseconds.
     */
    void setStartTime(long timeUs);

    /**
     * Frame i is also saved as a JPEG to path i, when given.
     */
    void setImagePath(List<String> paths);

    /**
     * Drawn over each frame, stretched to its size.
     */
    void setPaster(Bitmap paster);

    /**
     * Colour lookup table applied to each frame.
     */
    void setLookup(Bitmap lookup);

    void setFrameCallback(IFrameCallback callback);

    /**
     * The running job reads the settings as it goes, so set them all before calling this.
     */
    void start();

    void cancel();
}
