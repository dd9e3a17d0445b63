/*
 * Each report method builds a new log with its action and arguments and passes it to LogDispatcher
 * asynchronously. Both image methods use the action "feed_image_load" and are told apart by the
 * source argument.
 */
package com.calbenor.android.analytics;

import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;

/**
 * Feed loading speed: cover images from the network or the local cache, and feed data requests
 * with their result. Times are in milliseconds.
 */
public class FeedLoadLog extends PerfLogInfo {

    public FeedLoadLog(String action) {
        setAction(action);
    }

    public static void reportImageLoad(String videoId, String url, long cost) {
        // This shortcut always reports the cover as preloaded.
        reportImageLoadWithPreload(videoId, url, cost, true);
    }

    /**
     * preload tells a prefetched cover from one the feed card requested itself.
     */
    public static void reportImageLoadWithPreload(String videoId, String url, long cost, boolean preload) {
        FeedLoadLog log = new FeedLoadLog("feed_image_load");
        log.putArg("vid", videoId);
        log.putArg("url", url);
        log.putArg("cost", String.valueOf(cost));
        log.putArg("source", "remote");
        log.putArg("preload", preload ? "1" : "0");
        LogDispatcher.logAsync(1, log);
    }

    /**
     * Local loads carry only the cost, with no video id or URL.
     */
    public static void reportLocalImageLoad(long cost) {
        FeedLoadLog log = new FeedLoadLog("feed_image_load");
        log.putArg("cost", String.valueOf(cost));
        log.putArg("source", "local");
        LogDispatcher.logAsync(1, log);
    }

    /**
     * Reports every feed data response: code 0 with no error for a success, -1 with the error for
     * a failure.
     */
    public static void reportFeedDataLoad(String url, long cost, int code, Throwable error, boolean retried) {
        FeedLoadLog log = new FeedLoadLog("feed_data_load");
        log.putArg("url", url);
        log.putArg("cost", String.valueOf(cost));
        log.putArg("code", String.valueOf(code));
        // The error is sent as its class name and message, e.g. "SocketTimeoutException:timeout",
        // or as an empty string when there is none.
        log.putArg("error", error != null ? error.getClass().getSimpleName() + ":" + error.getMessage() : "");
        log.putArg("retry", retried ? "1" : "0");
        LogDispatcher.logAsync(1, log);
    }
}
