/*
 * Singleton that stores each red point as a boolean under red_point_ plus the module name in
 * shared preferences. setRedPoint writes the flag and posts the update to that module's observers
 * through AppHolder.post. refreshRedPoint recomputes a module from RunTime config, the follow
 * count request or the notice list. Clearing the notice or Me point saves newestNoticeTime as the
 * read time, so later refreshes count only newer notices.
 */
package com.calbenor.android.core.redpoint;

import android.text.TextUtils;

import com.calbenor.android.entity.follow.FollowNewVideoCountResponse;
import com.calbenor.android.entity.msg.Msg;
import com.calbenor.android.entity.msg.MsgDataListApiModel;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The red points of the main tabs and the Me page, by module name ("main_discover", "main_follow",
 * "main_me", "me_notice", "me_drafts", "me_setting", "me_feedback"). Each point's state is kept
 * in the shared preferences, and observers of a module hear every change on the main thread.
 */
public class RedPointImpl {
    private static final String TAG = "RedPointImpl";
    private static final RedPointImpl INSTANCE = new RedPointImpl();

    /**
     * Maps each module to its observers and is guarded by locking the map itself. Lists are
     * created on first use and only emptied, never removed.
     */
    private final Map<String, List<IRedPointObserver>> observers = new HashMap<>();
    /** The newest notice time seen by the last notice refresh; clearing the point marks it read. */
    private long newestNoticeTime;

    public interface IRedPointObserver {
        void onUpdate(String module, boolean isRedPointShown);
    }

    public static RedPointImpl getInstance() {
        return INSTANCE;
    }

    private RedPointImpl() {
    }

    public void addObserver(String module, IRedPointObserver observer) {
        synchronized (observers) {
            List<IRedPointObserver> list = observers.get(module);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(module, list);
            }
            // Adding the same observer twice for a module keeps one entry, so it hears each update
            // once.
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    public void removeObserver(String module, IRedPointObserver observer) {
        synchronized (observers) {
            List<IRedPointObserver> list = observers.get(module);
            if (list != null) {
                list.remove(observer);
            }
        }
    }

    public boolean isRedPointShown(String module) {
        // A module that was never set reads as not shown.
        return SharedPrefsUtils.getBoolean2(prefKey(module), false);
    }

    /**
     * Stores the point's state and tells the module's observers. The callback, if any, hears the
     * same update after them.
     */
    public void setRedPoint(String module, boolean show, IRedPointObserver callback) {
        SharedPrefsUtils.putBoolean(prefKey(module), show);
        // Clearing either notice-related point marks everything up to newestNoticeTime as read and
        // zeroes the notice count. Example: if the last refresh saw times up to 1700, the read
        // time becomes 1700 and only later notices count. Before any notice refresh succeeds, this
        // stores 0.
        if (!show && ("me_notice".equals(module) || "main_me".equals(module))) {
            SharedPrefsUtils.putLong("red_point_notice_read_time", newestNoticeTime);
            RunTime.setInt("latest_notice_nums", 0);
        }
        notifyObservers(module, show);
        if (callback != null) {
            AppHolder.post(() -> callback.onUpdate(module, show));
        }
    }

    public void clearNoticeRedPoint() {
        setRedPoint("me_notice", false, null);
    }

    /**
     * Works the module's state out again: the Discover point from the online config, the Follow
     * point from the count of new videos, the notice points from the notice list. Other modules
     * keep their stored state and their observers hear it again.
     */
    public void refreshRedPoint(String module) {
        switch (module) {
            case "main_discover":
                // Discover is stored and announced even when unchanged, so observers hear the
                // current state on every refresh.
                setRedPoint(module, shouldShowDiscover(), null);
                break;
            case "main_follow":
                refreshFollow();
                break;
            case "main_me":
            case "me_notice":
                // Both modules share one computation, and refreshNotice sets and announces both
                // points together.
                refreshNotice();
                break;
            default:
                notifyObservers(module, isRedPointShown(module));
                break;
        }
    }

    /**
     * Shown inside the configured time window once the user has watched the configured number of
     * videos, until Discover is opened. A new window shows it again.
     */
    private boolean shouldShowDiscover() {
        // The change flag is consumed by setting it false first, so the resets happen only on the
        // first check after a config change.
        if (RunTime.getBoolean("discover_red_point_effective_time_change", false)) {
            RunTime.setBoolean("discover_red_point_effective_time_change", false);
            RunTime.setBoolean("discover_red_point_already_click", false);
            RunTime.setBoolean("discover_red_point_already_shown", false);
        }
        // Once Discover has been opened in the current window, the point stays off whatever the
        // play count.
        if (RunTime.getBoolean("discover_red_point_already_click", false)) {
            return false;
        }
        long start = parseTime(RunTime.getValue("discover_red_point_effective_time_start"));
        long end = parseTime(RunTime.getValue("discover_red_point_effective_time_end"));
        long now = System.currentTimeMillis();
        // A missing or unparsable bound gives 0 and hides the point. Both bounds are inclusive.
        if (start <= 0 || end <= 0 || now < start || now > end) {
            return false;
        }
        // With no threshold configured the threshold is 0, so any play count qualifies inside the
        // window.
        return SharedPrefsUtils.getInt2("key_video_play_nums", 0) >= RunTime.getInt("discover_red_point_uvv_times", 0);
    }

    /**
     * Config times are epoch seconds or "yyyy-MM-dd HH:mm:ss"; anything else is 0.
     */
    private static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        // Digits alone are read as seconds and scaled to milliseconds; e.g. 1600000000 becomes
        // 1600000000000.
        if (TextUtils.isDigitsOnly(time)) {
            return Long.parseLong(time) * 1000L;
        }
        try {
            // The date text is read in the device's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private void refreshFollow() {
        MGHttpManager.getInstance().fetchFollowNewVideoCount(new MGHttpCallback<BaseDataApiModel<FollowNewVideoCountResponse>>() {
            @Override
            public void onResponseFail(Throwable throwable) {
                // On failure the follow point and the stored count keep their previous values.
                DebugLog.debug(TAG, "follow new video count failed: " + throwable);
            }

            @Override
            public void handleResponse(BaseDataApiModel<FollowNewVideoCountResponse> response) {
                // A missing body or data counts as 0 and hides the point.
                int count = response != null && response.getData() != null ? response.getData().newVideoCount : 0;
                RunTime.setInt("follow_new_video_count", count);
                setRedPoint("main_follow", count > 0, null);
            }
        });
    }

    /**
     * Counts the notices on the first page that are newer than the last read time.
     */
    private void refreshNotice() {
        MGHttpManager.getInstance().fetchMessages(0, new MGHttpCallback<MsgDataListApiModel>() {
            @Override
            public void onResponseFail(Throwable throwable) {
                DebugLog.debug(TAG, "notice list failed: " + throwable);
            }

            @Override
            public void handleResponse(MsgDataListApiModel response) {
                long readTime = SharedPrefsUtils.getLong2("red_point_notice_read_time");
                int count = 0;
                List<Msg> messages = response != null ? response.getData() : null;
                if (messages != null) {
                    for (Msg msg : messages) {
                        // Notice times are compared as raw numbers against a read time saved from
                        // these same values. An empty or non-numeric ctime is 0 and never counts.
                        long time = parseNoticeTime(msg.getCtime());
                        // newestNoticeTime only grows, across refreshes, so it keeps the newest
                        // time ever seen.
                        newestNoticeTime = Math.max(newestNoticeTime, time);
                        if (time > readTime) {
                            count++;
                        }
                    }
                }
                RunTime.setInt("latest_notice_nums", count);
                // The flags are written directly, not through setRedPoint, so a count of 0 does
                // not overwrite the read time.
                SharedPrefsUtils.putBoolean(prefKey("me_notice"), count > 0);
                SharedPrefsUtils.putBoolean(prefKey("main_me"), count > 0);
                notifyObservers("me_notice", count > 0);
                notifyObservers("main_me", count > 0);
            }
        });
    }

    private static long parseNoticeTime(String ctime) {
        return !TextUtils.isEmpty(ctime) && TextUtils.isDigitsOnly(ctime) ? Long.parseLong(ctime) : 0;
    }

    private void notifyObservers(String module, boolean show) {
        List<IRedPointObserver> list;
        synchronized (observers) {
            List<IRedPointObserver> registered = observers.get(module);
            // A snapshot taken under the lock gives the posted loop a stable list while observers
            // change. A module with no observers posts an empty loop.
            list = registered != null ? new ArrayList<>(registered) : new ArrayList<>();
        }
        AppHolder.post(() -> {
            for (IRedPointObserver observer : list) {
                observer.onUpdate(module, show);
            }
        });
    }

    private static String prefKey(String module) {
        return "red_point_" + module;
    }
}
