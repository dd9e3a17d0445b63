/*
 * Process-wide singleton that measures video start latency. It times the span from the last swipe
 * (markSlide) or tap (markClick) to later playback milestones and logs the elapsed milliseconds to
 * DebugLog under one tag. Each log method reads SystemClock.elapsedRealtime and skips any start
 * point whose timestamp is 0. That is the initial value and what clearSlide and clearClick
 * restore. Durations above a per-milestone limit are logged as errors and the rest as info.
 */
package com.calbenor.android.ui.ugc.videodetail;

import android.os.SystemClock;

import com.calbenor.base.util.log.DebugLog;

public class PlayPerfTracker {

    /**
     * Both are elapsedRealtime millisecond stamps; 0 means not marked. The two are tracked on
     * their own, so one call can report both.
     */
    private long slideTime;
    private long clickTime;

    /**
     * Private so that the holder's single instance is the only one.
     */
    private PlayPerfTracker() {

    }

    public static PlayPerfTracker getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public long getSlideTime() {
        return slideTime;
    }

    public long getClickTime() {
        return clickTime;
    }

    public void markClick() {
        clickTime = SystemClock.elapsedRealtime();
    }

    public void markSlide() {
        slideTime = SystemClock.elapsedRealtime();
    }

    /**
     * Limits: swipe to prepare is 250 ms; tap to prepare has no limit and is always logged as
     * info.
     */
    public void logPrepare(String url) {
        long now = SystemClock.elapsedRealtime();
        if (slideTime > 0) {
            long time = now - slideTime;
            if (time > 250) {
                DebugLog.error("Video-play-perf", "(关键)滑动切视频到prepare时长过长:" + time + ", 超过:250" + ", url:" + url);
            } else {
                DebugLog.info("Video-play-perf", "(关键)滑动切视频到prepare时长:" + time + ", url:" + url);
            }
        }

        if (clickTime > 0) {
            long time = now - clickTime;
            DebugLog.info("Video-play-perf", "(关键)点击视频到开始Prepare时长:" + time);
        }
    }

    /**
     * Returns true only when swipe to start exceeds 450 ms. For example, a mark at 1000 and now at
     * 1500 give 500, so the result is true. The tap duration, limited at 800 ms, only affects the
     * log level.
     */
    public boolean logPlayStart() {
        boolean slow = false;
        long now = SystemClock.elapsedRealtime();
        if (slideTime > 0) {
            long time = now - slideTime;
            if (time > 450) {
                slow = true;
                DebugLog.error("Video-play-perf", "(视乎网络)滑动切视频到开始播放时长过长:" + time + ", 超过:450");
            } else {
                DebugLog.info("Video-play-perf", "滑动切视频到开始播放时长:" + time);
            }
        }

        if (clickTime > 0) {
            long time = now - clickTime;
            if (time > 800) {
                DebugLog.error("Video-play-perf", "(视乎网络)点击视频到开始播放时长过长:" + time + ", 超过:800");
            } else {
                DebugLog.info("Video-play-perf", "点击视频到开始播放时长:" + time);
            }
        }

        return slow;
    }


    /**
     * Limits: swipe to first frame is 600 ms and tap to first frame is 1000 ms.
     */
    public void logFirstFrame(String url) {
        long now = SystemClock.elapsedRealtime();
        if (slideTime > 0) {
            long time = now - slideTime;

            if (time > 600) {
                DebugLog.error("Video-play-perf", "滑动切视频到首帧时长过长:" + time + ", 超过:600" + ", url:" + url);
            } else {
                DebugLog.info("Video-play-perf", "滑动切视频到首帧时长:" + time + ", url:" + url);
            }
        }

        if (clickTime > 0) {
            long time = now - clickTime;
            if (time > 1000) {
                DebugLog.error("Video-play-perf", "点击视频到首帧时长过长:" + time + ", 超过:1000" + ", url:" + url);
            } else {
                DebugLog.info("Video-play-perf", "点击视频到首帧时长:" + time + ", url:" + url);
            }
        }
    }

    /**
     * Only the swipe mark is measured here, at debug level and with no limit.
     */
    public void logFullyVisible() {
        long now = SystemClock.elapsedRealtime();
        if (slideTime > 0) {
            long time = now - slideTime;
            DebugLog.debug("Video-play-perf", "滑动切视频到完全可见时长:" + time);
        }
    }

    public void clearSlide() {
        slideTime = 0;
    }

    public void clearClick() {
        clickTime = 0;
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class.
     */
    private static class SingletonHolder {
        private static PlayPerfTracker INSTANCE = new PlayPerfTracker();
    }
}
