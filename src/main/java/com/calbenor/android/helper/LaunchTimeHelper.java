/*
 * Keeps the first launch time in milliseconds since boot, taken from SystemClock.elapsedRealtime;
 * later recordLaunchTime calls leave it unchanged once it is positive.
 */
package com.calbenor.android.helper;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 启动时间记录
 */
public class LaunchTimeHelper {

    private static AtomicLong launchTime = new AtomicLong();
    private static AtomicBoolean reported = new AtomicBoolean();
    public final static String TAG = "LaunchTimeHelper";

    public interface Callback {
        void onLaunchTime(long time);
    }

    public static void recordLaunchTime() {
        if (launchTime.get() <= 0) {
            launchTime.set(SystemClock.elapsedRealtime());
        }
    }
}
