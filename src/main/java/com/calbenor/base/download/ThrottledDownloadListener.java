/*
 * Limits progress callbacks to one per interval, 500 ms by default, and forwards only increases.
 * An increase to 100 is forwarded regardless of time. Pause and stop replay the last progress
 * seen. Subclasses implement onThrottledProgress and may override the other callbacks, which do
 * nothing here.
 */
package com.calbenor.base.download;

import android.os.SystemClock;

public abstract class ThrottledDownloadListener implements DownloadListener {

    private long intervalMillis;
    private long lastNotifyTime;
    private float lastProgress;

    public ThrottledDownloadListener() {
        this(500L);
    }

    public ThrottledDownloadListener(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    @Override
    public void onTaskStart(DownloadTask task) {

    }

    /**
     * Replays the latest stored progress, which throttling may have skipped, so the subscriber
     * ends on the true value. Nothing is sent if no positive progress was seen.
     */
    @Override
    public void onTaskPaused(DownloadTask task) {
        if (lastProgress > 0)
            onThrottledProgress(task, lastProgress);
    }

    @Override
    public void onTaskStop(DownloadTask task) {
        if (lastProgress > 0)
            onThrottledProgress(task, lastProgress);
    }

    @Override
    public void onTaskSuccess(DownloadTask task) {

    }

    @Override
    public void onTaskFailed(DownloadTask task, Throwable throwable) {

    }

    /**
     * Example at 500 ms: progress 10 at t=0 notifies, since lastNotifyTime starts at 0 and
     * elapsedRealtime is normally far above 500. Then 20 at t=200 is stored but skipped, 30 at
     * t=600 notifies, and 100 notifies at any time. Equal or lower values are dropped, and
     * lastProgress is never reset.
     */
    @Override
    public final void onProgress(DownloadTask task, float progress) {
        if (lastProgress >= progress)
            return;

        lastProgress = progress;
        long now = SystemClock.elapsedRealtime();
        if (now - lastNotifyTime > intervalMillis || progress == 100) {
            lastNotifyTime = now;
            onThrottledProgress(task, progress);
        }
    }

    public abstract void onThrottledProgress(DownloadTask task, float progress);
}
