/*
 * Reports page load times under the action "launch_time": the constructor names the page in
 * launch_page and report adds the cost before the asynchronous dispatch.
 */
package com.calbenor.android.analytics;

import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;

/**
 * How long a recorder page took to load its content, in milliseconds.
 */
public class LaunchTimeLog extends PerfLogInfo {

    public LaunchTimeLog(String page) {
        setAction("launch_time");
        putArg("launch_page", page);
    }

    public static void reportAlbumLaunch(long costTime) {
        // Only the "album" and "music" pages have a report method.
        report("album", costTime);
    }

    public static void reportMusicLaunch(long costTime) {
        report("music", costTime);
    }

    private static void report(String page, long costTime) {
        LaunchTimeLog log = new LaunchTimeLog(page);
        log.putArg("cost", String.valueOf(costTime));
        LogDispatcher.logAsync(1, log);
    }
}
