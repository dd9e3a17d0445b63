/*
 * Reads the comment stored in the installed APK off the main thread, saves every non-empty comment
 * in RunTime, and reports it through ActiveLogInfo only while the RunTime reported flag is unset.
 */
package com.calbenor.android.helper;

import android.os.Looper;
import android.text.TextUtils;

import com.calbenor.base.analytics.ActiveLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.ApkCommentReader;

/**
 * 读取APK注释，并上报
 */
public class ApkCommentReporter {

    public final static String TAG = "a";

    public static void reportApkComment() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("Must be run in background thread!");
        }

        String comment = ApkCommentReader.readApkComment(AppHolder.getContext());
        if (!TextUtils.isEmpty(comment)) {
            RunTime.setValue("apk_comment", comment);

            if (!RunTime.getBoolean("apk_comment_reported", false)) {
                // The flag is set before the report call, so later runs never report again, even
                // when the comment differs.
                RunTime.setBoolean("apk_comment_reported", true);
                ActiveLogInfo.report("4392536", comment);
            }
        }
    }
}
