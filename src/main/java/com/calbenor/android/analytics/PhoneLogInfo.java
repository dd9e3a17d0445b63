/*
 * Collects build and screen facts into one "phone_info" log and dispatches it asynchronously.
 */
package com.calbenor.android.analytics;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;
import com.calbenor.base.app.AppHolder;

/**
 * The device the app runs on: maker, model, Android version and screen.
 */
public class PhoneLogInfo extends PerfLogInfo {

    public PhoneLogInfo() {
        setAction("phone_info");
    }

    public static void reportPhoneInfo() {
        Context context = AppHolder.getContext();
        PhoneLogInfo log = new PhoneLogInfo();
        log.putArg("brand", Build.BRAND);
        log.putArg("model", Build.MODEL);
        log.putArg("os_version", Build.VERSION.RELEASE);
        log.putArg("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        // Without an app context the screen fields are left out, and the build fields are still
        // sent.
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Height comes first, e.g. "2340*1080" for a screen 1080 pixels wide and 2340 high.
            log.putArg("resolution", metrics.heightPixels + "*" + metrics.widthPixels);
            log.putArg("density", String.valueOf(metrics.densityDpi));
        }
        LogDispatcher.logAsync(1, log);
    }
}
