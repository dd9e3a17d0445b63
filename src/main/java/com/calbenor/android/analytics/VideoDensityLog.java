/*
 * Copies a DensityChoice into one "video_density" log and dispatches it asynchronously.
 */
package com.calbenor.android.analytics;

import com.calbenor.android.tools.DensityChoice;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;

/**
 * Which density was chosen for a video and why, with the network-speed extras of the choice.
 */
public class VideoDensityLog extends PerfLogInfo {

    public VideoDensityLog() {
        setAction("video_density");
    }

    public static void reportVideoDensity(DensityChoice choice) {
        VideoDensityLog log = new VideoDensityLog();
        log.putArg("vid", choice.videoId);
        // The density enum is sent by name, or as an empty string when there is none; choice
        // itself must not be null, since its fields are read directly.
        log.putArg("density", choice.density != null ? choice.density.name() : "");
        log.putArg("reason", choice.reason);
        log.putArg("url", choice.url);
        log.putArgs(choice.extras);
        LogDispatcher.logAsync(1, log);
    }
}
