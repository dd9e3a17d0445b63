/*
 * Sends one "video_buffer" log per stall with the video id, play URL and buffering time.
 */
package com.calbenor.android.analytics;

import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;

/**
 * A stall during playback: which video and URL, and how long it buffered, in milliseconds.
 */
public class VideoBufferLog extends PerfLogInfo {

    public VideoBufferLog() {
        setAction("video_buffer");
    }

    public static void reportVideoBuffer(MGVideoInfo videoInfo, String playUrl, long duration) {
        VideoBufferLog log = new VideoBufferLog();
        // A null video info sends an empty id instead of skipping the log.
        log.putArg("vid", videoInfo != null ? videoInfo.getVideoId() : "");
        log.putArg("url", playUrl);
        log.putArg("duration", String.valueOf(duration));
        LogDispatcher.logAsync(1, log);
    }
}
