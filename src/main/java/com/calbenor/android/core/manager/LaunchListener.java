/*
 * Listens for foreground changes and reports launches and time spent in the foreground. On
 * foreground it updates the crash reporter and LaunchManager, schedules a launch log marked new
 * for the first foreground or restart after that, and records the start time. On background it
 * reports the elapsed time and resets the start time. firstLaunch becomes true again when the
 * activity being backgrounded is finishing, so the next foreground counts as a new launch.
 */
package com.calbenor.android.core.manager;

import android.app.Activity;
import android.os.SystemClock;

import com.calbenor.android.analytics.AppUsedTimeLog;
import com.calbenor.android.base.task.launch.LaunchManager;
import com.calbenor.base.analytics.LaunchLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.LogScheduler;

public class LaunchListener implements ActivityMgr.ForegroundListener{
    public static final String TAG = "b";

    /**
     * Starts true, is cleared after each onForeground, and is set again only by a finishing
     * activity in onBackground.
     */
    private boolean firstLaunch = true;
    /**
     * Set from elapsedRealtime on foreground and reset to 0 on background. A value of 0 means no
     * duration is pending.
     */
    private long foregroundStartTime;

    @Override
    public void onForeground(Activity a) {
        CrashReporter.getInstance().setForegroundState(true);
        LaunchManager.getInstance().scheduleForeground(firstLaunch);

        reportLaunch(firstLaunch);
        this.foregroundStartTime = SystemClock.elapsedRealtime();

        firstLaunch = false;
    }

    @Override
    public void onBackground(Activity a) {
        // Leaving the app by finishing the activity makes the next foreground count as a new
        // launch rather than a restart.
        if (a != null && a.isFinishing()) {
            firstLaunch = true;
        }

        CrashReporter.getInstance().setForegroundState(false);
        LaunchManager.getInstance().onBackground();
        reportForegroundDuration(foregroundStartTime);
        // Reset to 0 so that a second onBackground without a new onForeground reports nothing,
        // because reportForegroundDuration returns early for values of 0 or less.
        this.foregroundStartTime = 0;
    }

    @Override
    public void onFirstActivityCreated(Activity a) {

    }

    private void reportLaunch(final boolean isColdLaunch) {
        LogScheduler.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                // The flag was captured when the task was scheduled, so later changes to
                // firstLaunch do not affect it.
                sendLaunchLog(isColdLaunch);
            }
        });
    }

    private static void sendLaunchLog(boolean coldLaunch) {
        String launchType = coldLaunch ? "new" : "restart";
        LaunchLogInfo launchLogInfo = new LaunchLogInfo();
        launchLogInfo.setLaunchType(launchType);
        launchLogInfo.setLaunchSource("user");
        LogDispatcher.logLaunch(launchLogInfo);
    }

    private void reportForegroundDuration(long fgStartTime) {
        if (fgStartTime <= 0) {
            return;
        }
        // Uses elapsedRealtime, which keeps counting through sleep. Example: a start of 10000 and
        // a current value of 70000 give 60000 ms.
        final long duration = SystemClock.elapsedRealtime() - fgStartTime;
        AppUsedTimeLog.reportAppUsedTime(duration);
    }

}
