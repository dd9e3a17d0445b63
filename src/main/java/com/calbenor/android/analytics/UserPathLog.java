/*
 * Every entry is a "user_path" log whose point argument, set in the constructor, names the step.
 * The report methods choose the point, add that step's details such as URL, status, list size or
 * cover source, and dispatch asynchronously.
 */
package com.calbenor.android.analytics;

import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;

/**
 * The steps from launch to a shown feed: pages shown, feed requests and responses, data bound to
 * the lists and cover requests, so a user who saw nothing can be traced step by step.
 */
public class UserPathLog extends PerfLogInfo {

    public UserPathLog(String point) {
        setAction("user_path");
        putArg("point", point);
    }

    public static void reportPoint(String point) {
        // Used for steps that need no detail beyond their name.
        LogDispatcher.logAsync(1, new UserPathLog(point));
    }

    public static void reportDataRequest(String url) {
        UserPathLog log = new UserPathLog("data_request");
        log.putArg("url", url);
        LogDispatcher.logAsync(1, log);
    }

    public static void reportDataResponse(String url, int status, String message) {
        UserPathLog log = new UserPathLog("data_response");
        log.putArg("url", url);
        // The status is sent as a decimal string, like every numeric argument in this class.
        log.putArg("status", String.valueOf(status));
        log.putArg("msg", message);
        LogDispatcher.logAsync(1, log);
    }

    public static void reportDataBind(String page, String type, int size) {
        UserPathLog log = new UserPathLog("data_bind");
        log.putArg("page", page);
        log.putArg("bind_type", type);
        // The size is sent as a decimal string next to the page and bind type.
        log.putArg("size", String.valueOf(size));
        LogDispatcher.logAsync(1, log);
    }

    public static void reportCoverRequest(String videoId, String url) {
        UserPathLog log = new UserPathLog("cover_request");
        log.putArg("vid", videoId);
        log.putArg("url", url);
        LogDispatcher.logAsync(1, log);
    }

    public static void reportCoverResponse(String videoId, String url, int code, String message, String source) {
        UserPathLog log = new UserPathLog("cover_response");
        log.putArg("vid", videoId);
        log.putArg("url", url);
        log.putArg("code", String.valueOf(code));
        log.putArg("msg", message);
        log.putArg("source", source);
        LogDispatcher.logAsync(1, log);
    }
}
