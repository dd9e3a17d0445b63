/*
 * The single instance follows one activity at a time. startMonitor stops the previous activity,
 * resets the counters and posts itself to the thread's Choreographer; doFrame re-posts itself
 * after every frame until stopMonitor removes it. Start and stop must run on the same thread,
 * since Choreographer.getInstance is per thread.
 */
package com.calbenor.android.manager.monitor;

import android.app.Activity;
import android.view.Choreographer;

import com.calbenor.base.util.log.DebugLog;

/**
 * Dropped-frame check for the debug switch "frame_monitor": while an activity is resumed, every
 * frame that comes later than one vsync period is logged with the number of frames it skipped.
 */
public class FrameMonitor implements Choreographer.FrameCallback {
    private static final String TAG = "FrameMonitor";
    /**
     * Fixed at 1/60 s rather than read from the display, so skips are counted in 60 Hz frames.
     */
    private static final long FRAME_INTERVAL_NANOS = 16_666_667L;
    private static final FrameMonitor INSTANCE = new FrameMonitor();

    private Activity activity;
    private long lastFrameNanos;
    private int droppedFrames;

    public static FrameMonitor getInstance() {
        return INSTANCE;
    }

    private FrameMonitor() {
    }

    public void startMonitor(Activity activity) {
        stopMonitor(this.activity);
        this.activity = activity;
        // Zero marks that there is no previous frame, so the first doFrame only records its time.
        lastFrameNanos = 0;
        droppedFrames = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    public void stopMonitor(Activity activity) {
        // A stop for any activity other than the tracked one is ignored, so a late stop from an
        // old activity cannot end a newer one's monitoring.
        if (activity == null || activity != this.activity) {
            return;
        }
        Choreographer.getInstance().removeFrameCallback(this);
        DebugLog.debug(TAG, activity.getClass().getSimpleName() + " dropped frames: " + droppedFrames);
        this.activity = null;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (lastFrameNanos > 0) {
            // The gap is divided by one period in integer division, minus the frame itself. A 50
            // ms gap gives 50,000,000 / 16,666,667 = 2, so 1 frame skipped; a 16.7 ms gap gives 0.
            long skipped = (frameTimeNanos - lastFrameNanos) / FRAME_INTERVAL_NANOS - 1;
            if (skipped > 0) {
                droppedFrames += skipped;
                DebugLog.debug(TAG, activity.getClass().getSimpleName() + " skipped " + skipped + " frames");
            }
        }
        lastFrameNanos = frameTimeNanos;
        Choreographer.getInstance().postFrameCallback(this);
    }
}
