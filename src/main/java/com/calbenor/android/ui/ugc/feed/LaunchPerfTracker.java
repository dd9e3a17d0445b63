/*
 * Records launch milestones with SystemClock.elapsedRealtime in one lazily created singleton and
 * reports the costs when the feed first appears. The expected order is markAppStart,
 * markFirstFrame, markMainActivityCreated, markFeedFragmentCreated, then markFeedFirstShown. Every
 * cost is a difference from appStartTime or mainActivityTime. disablePerfTracking stops the
 * first-frame mark, the first-launch lookup and the report.
 */
package com.calbenor.android.ui.ugc.feed;

import android.os.SystemClock;

import com.calbenor.android.analytics.AppLaunchLog;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.BackgroundScheduler;

/**
 * Feed流启动耗时记录
 */
public class LaunchPerfTracker {

    /**
     * Milestone times in milliseconds since boot; 0 means not yet marked, which the once-only
     * guards rely on.
     */
    private long appStartTime;
    private long firstFrameTime;
    private long mainActivityTime;
    private long feedFragmentTime;
    private long feedFirstShownTime;

    private boolean enabled = true;
    private boolean firstLaunch = true;

    private static class InstanceHolder {
        private static LaunchPerfTracker instance = new LaunchPerfTracker();
    }

    private LaunchPerfTracker() {}

    public static LaunchPerfTracker getInstance() {
        return InstanceHolder.instance;
    }

    public void markAppStart() {
        appStartTime = SystemClock.elapsedRealtime();
    }

    public void markFirstFrame() {
        if (enabled && firstFrameTime == 0) {
            firstFrameTime = SystemClock.elapsedRealtime();
        }
    }

    public void markMainActivityCreated() {
        mainActivityTime = SystemClock.elapsedRealtime();
        if (enabled) {
            // The first-launch flag is read on a background thread; until that task runs,
            // firstLaunch keeps its default of true.
            BackgroundScheduler.getInstance().post(() -> loadFirstLaunchFlag());
            DebugLog.debug("Feed-perf", "App启动" + (mainActivityTime - appStartTime) + "ms后创建MainActivity");
        }
    }

    private void loadFirstLaunchFlag() {
        firstLaunch = RunTime.getBoolean("feed_first_launch", true);
    }

    public void markFeedFragmentCreated() {
        feedFragmentTime = SystemClock.elapsedRealtime();
        if (enabled) {
            DebugLog.debug("Feed-perf", "App启动" + (feedFragmentTime - appStartTime) + "ms后初始化FeedFragment");
        } else {
            DebugLog.debug("Feed-perf", "MainActivity启动" + (feedFragmentTime - mainActivityTime) + "ms后初始化FeedFragment");
        }
    }

    public void markFeedFirstShown() {
        // Reports only once. Example: start 1000, first frame 1800, activity 1500 and feed shown
        // 3200 give costs of 800, 1700 and 2200 ms.
        if (enabled && feedFirstShownTime == 0) {
            feedFirstShownTime = SystemClock.elapsedRealtime();
            long firstFrameCost = firstFrameTime - appStartTime;
            long activityCreateCost = feedFirstShownTime - mainActivityTime;
            long launchCost = feedFirstShownTime - appStartTime;
            AppLaunchLog.reportAppLaunch(firstFrameCost, activityCreateCost, launchCost, firstLaunch);
        }
    }

    public void disablePerfTracking() {
        // Zeroing mainActivityTime makes the disabled-mode fragment log measure from 0 unless
        // markMainActivityCreated runs again afterwards.
        mainActivityTime = 0;
        enabled = false;
    }
}
