/*
 * Builds one "app_launch" performance log per call and hands it to LogDispatcher asynchronously,
 * with the three costs sent as decimal strings.
 */
package com.calbenor.android.analytics;

import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;

/**
 * Launch speed: how long the first frame, the main activity and the whole launch took until the
 * feed was first shown, in milliseconds.
 */
public class AppLaunchLog extends PerfLogInfo {

    public AppLaunchLog() {
        setAction("app_launch");
    }

    public static void reportAppLaunch(long firstFrameCost, long activityCreateCost, long launchCost, boolean firstLaunch) {
        AppLaunchLog log = new AppLaunchLog();
        log.putArg("first_frame_cost", String.valueOf(firstFrameCost));
        log.putArg("activity_create_cost", String.valueOf(activityCreateCost));
        log.putArg("launch_cost", String.valueOf(launchCost));
        // The flag travels as the string "1" or "0".
        log.putArg("is_first", firstLaunch ? "1" : "0");
        LogDispatcher.logAsync(1, log);
    }
}
