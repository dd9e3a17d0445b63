/*
 * Tracks the app's activities and whether the app is in the foreground, using Application
 * lifecycle callbacks. Each created activity is appended to a list, so the last entry is treated
 * as the top, and each destroyed activity is removed; when the list empties, exit is reported. A
 * count of started but not yet stopped activities decides foreground state. A start from zero
 * fires onForeground, and a stop that brings the count back to zero flushes analytics and then
 * fires onBackground. Listeners are called from the last added to the first, and the constructor
 * registers a LaunchListener so it sees every transition.
 */
package com.calbenor.android.core.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.calbenor.android.analytics.UserPathLog;
import com.calbenor.android.base.task.launch.LaunchManager;
import com.calbenor.android.detail.VideoPlayActivity;
import com.calbenor.android.manager.monitor.FrameMonitor;
import com.calbenor.base.app.ForegroundDetector;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.badge.AnalyticsManager;
import com.calbenor.base.util.log.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMgr implements Application.ActivityLifecycleCallbacks, ForegroundDetector {
    public static final String TAG = ActivityMgr.class.getSimpleName();

    public interface ForegroundListener {
        void onForeground(Activity activity);
        void onBackground(Activity activity);
        void onFirstActivityCreated(Activity a);
    }

    private static ActivityMgr instance = null;

    private final List<ForegroundListener> foregroundListeners =
            new ArrayList<ForegroundListener>();

    /**
     * Kept in creation order. getTopActivity reads the last element, and
     * finishExcessVideoPlayActivity scans from the oldest.
     */
    private List<Activity> activities = new ArrayList<Activity>();
    /**
     * Switching screens starts the new activity before stopping the old one, so the count goes 1
     * to 2 to 1 and no background event fires.
     */
    private int foregroundCount = 0;

    private ActivityMgr() {
        addForegroundListener(new LaunchListener());
    }

    public static ActivityMgr getInstance() {
        if (instance == null) {
            synchronized (ActivityMgr.class) {
                if (instance == null)
                    instance = new ActivityMgr();
            }
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        DebugLog.debug(TAG, "onActivityCreated: " + a.getClass().getSimpleName());
        // The activity is tracked before the video check because finishExcessVideoPlayActivity
        // expects the new activity to be the last element, which its loop bound leaves out.
        reportEntrance(a.getIntent());
        trackActivity(a);
        finishExcessVideoPlayActivity(a);

        // 关闭系统的自动填充
        if (Build.VERSION.SDK_INT >= 26) {
            disableAutofill(a);
        }
    }

    @TargetApi(26)
    private void disableAutofill(Activity activity) {
        activity.getWindow().getDecorView().setImportantForAutofill(8);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        DebugLog.debug(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());

        // Fires only when no activity was started before this one, so opening a second screen does
        // not notify listeners again.
        if (foregroundCount <= 0) {
            synchronized (foregroundListeners) {
                for (int i = foregroundListeners.size() - 1; i >= 0; --i) {
                    foregroundListeners.get(i).onForeground(activity);
                }
            }
        }
        ++foregroundCount;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        DebugLog.debug(TAG, "onActivityResumed: " + activity.getClass().getSimpleName());

        // Frame monitoring covers only the span between resume and pause, and only while the
        // runtime flag frame_monitor is true.
        if (isFrameMonitorEnabled()) {
            FrameMonitor.getInstance().startMonitor(activity);
        }
        UserPathLog.reportPoint("page_show");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        DebugLog.debug(TAG, "onActivityPaused: " + activity.getClass().getSimpleName());

        if (isFrameMonitorEnabled()) {
            FrameMonitor.getInstance().stopMonitor(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        DebugLog.debug(TAG, "onActivityStopped: " + activity.getClass().getSimpleName());

        --foregroundCount;
        // Analytics are flushed before the background listeners run, so events from the session
        // are sent first.
        if (foregroundCount <= 0) {
            flushStats();

            synchronized (foregroundListeners) {
                for (int i = foregroundListeners.size() - 1; i >= 0; --i) {
                    foregroundListeners.get(i).onBackground(activity);
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        DebugLog.debug(TAG, "onActivityDestroyed: " + a.getClass().getSimpleName());
        untrackActivity(a);
    }

    public void addForegroundListener(ForegroundListener listener) {
        // Null is ignored, and the contains check means a listener added twice is notified once.
        if (listener == null) {
            return;
        }
        synchronized (foregroundListeners) {
            if (!foregroundListeners.contains(listener)) {
                foregroundListeners.add(listener);
            }
        }
    }

    private boolean isFrameMonitorEnabled() {
        return RunTime.getBoolean("frame_monitor", false);
    }

    private void trackActivity(Activity a) {
        activities.add(a);
        // A size of 1 after adding means the list was empty. This happens on the first launch and
        // again whenever a new activity is created after the stack has emptied.
        if (activities.size() == 1) {
            synchronized (foregroundListeners) {
                for (int i = foregroundListeners.size() - 1; i >= 0; --i) {
                    foregroundListeners.get(i).onFirstActivityCreated(a);
                }
            }
        }
    }

    private void reportEntrance(Intent intent) {
        if (intent == null) {
            return;
        }
        String entrance = intent.getStringExtra("entrance");
        // Only a non-empty entrance extra replaces the analytics extra params, with a one-entry
        // map.
        if (!TextUtils.isEmpty(entrance)) {
            Map<String, String> extParams = new HashMap<>();
            extParams.put("entrance", entrance);
            AnalyticsManager.getInstance().setExtParams(extParams);
        }
    }

    private void flushStats() {
        AnalyticsManager.getInstance().flush();
    }

    private void untrackActivity(Activity a) {
        activities.remove(a);
        // The last activity has been destroyed, so the crash reporter records the exit and
        // LaunchManager learns that the stack is clear.
        if (activities.isEmpty()) {
            CrashReporter.getInstance().reportExit();
            LaunchManager.getInstance().onActivityStackClear();
        }
    }

    /**
     * Count starts at 1 for the new activity. Example: the list is [V1, X, V2, V3], with V3 just
     * added. The loop checks only the first three entries: V1 makes count 2 and V2 makes it 3, so
     * V2 is finished and the loop stops. At most one activity is finished per call, and it leaves
     * the list only when its destroy callback arrives.
     */
    public void finishExcessVideoPlayActivity(Activity activity) {
        if (activity instanceof VideoPlayActivity) {
            int count = 1;
            for (int i = 0; i < activities.size() - 1; i++) {
                Activity a = activities.get(i);
                if (a instanceof VideoPlayActivity) {
                    count++;
                    if (count == 3) {
                        a.finish();
                        break;
                    }
                }
            }
        }
    }

    /**
     * 关闭所有页面
     */
    public void finishAllActivities() {
        if (!activities.isEmpty()) {
            // Finishes from newest to oldest, then clears the list right away instead of waiting
            // for the destroy callbacks.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity activity = activities.get(i);
                if (activity != null) {
                    activity.finish();
                }
            }
            activities.clear();
        }
    }

    public List<String> getActivityNames() {
        // Returns a new list of simple class names in creation order, with the top activity last.
        List<String> activityNames = new ArrayList<>();
        synchronized (activities) {
            if (activities != null) {
                for (Activity activity : activities) {
                    activityNames.add(activity.getClass().getSimpleName());
                }
            }
        }
        return activityNames;
    }

    public boolean hasSingleActivity() {
        // True when zero or one activity is tracked.
        return activities.size() <= 1;
    }

    public Activity getTopActivity() {
        if (activities.size() == 0) {
            // Returns null when nothing is tracked, so callers must check.
            return null;
        }
        return activities.get(activities.size() - 1);
    }

    @Override
    public boolean isAppForeground() {
        // Same test that triggers onForeground and onBackground, so it agrees with the listener
        // events.
        return foregroundCount > 0;
    }

    public boolean isAppInBackground() {
        return foregroundCount <= 0;
    }
}
