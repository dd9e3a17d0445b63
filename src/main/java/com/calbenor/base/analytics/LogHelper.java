/*
 * Builds ids from the device UTDID and the current time, tests page names for "rec_", and picks
 * the queue type for a log.
 */
package com.calbenor.base.analytics;

import android.text.TextUtils;

import com.calbenor.base.app.AppHolder;

public class LogHelper {
    public static String generateId() {
        // Two calls in the same millisecond return the same id; generateUniqueId builds the same
        // format.
        return com.ta.utdid2.device.UTDevice.getUtdid(AppHolder.getContext()) + "_" + System.currentTimeMillis();
    }

    public static String generateIdWithKey(String key) {
        return com.ta.utdid2.device.UTDevice.getUtdid(AppHolder.getContext()) + "_" + key + "_" + System.currentTimeMillis();
    }

    public static String generateUniqueId() {
        return com.ta.utdid2.device.UTDevice.getUtdid(AppHolder.getContext()) + "_" + System.currentTimeMillis();
    }


    public static boolean isRecordPage(String page) {
        return !TextUtils.isEmpty(page) && page.contains("rec_") ? true : false;
    }

    public static int getLogType(BaseLogInfo logInfo) {
        String type = logInfo.getType();
        String module = logInfo.getModule();
        String action = logInfo.getAction();
        // Type 0 only for clicks on video, avatar or hashtag and for task feed_request. For
        // example, a click on module comment gets 1.
        return "click".equals(type) && ("video".equals(module) || "avatar".equals(module) || "hashtag".equals(module)) ? 0 : ("task".equals(type) && "feed_request".equals(action) ? 0 : 1);
    }
}
