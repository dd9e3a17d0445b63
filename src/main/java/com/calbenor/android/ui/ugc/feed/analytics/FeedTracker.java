/*
 * Builds analytics records for the feed and hands them to LogDispatcher. Most click records go
 * through logExposureClick, exposure records through logExposure and page records through
 * logPageView or logPageEnter. One perf record is sent asynchronously. The video trackers read the
 * model's video detail, entity or user detail without null checks, while the hashtag trackers
 * return early on a null model or a missing operation detail. Every feed_pos is the zero-based
 * position plus one, and request_id comes either from DateUtil.buildRequestId on the model
 * timestamp or from the caller.
 */
package com.calbenor.android.ui.ugc.feed.analytics;

import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.OperationDetail;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.util.DateUtil;
import com.calbenor.base.util.crypto.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class FeedTracker {
    // 点击行为 埋点
    public static void reportDislike(String requestId, Model model) {
        // Dislike-popup click with a request id supplied by the caller; position 0 is logged as
        // feed_pos "1".
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setCategory("dislike");
        clickLogInfo.setAction("pop");
        clickLogInfo.putParam("card_type", model.getReportType());
        clickLogInfo.putParam("video_id", model.getVideoDetail().id);
        clickLogInfo.putParam("video_title", model.getVideoDetail().title);
        clickLogInfo.putParam("request_id", requestId);
        clickLogInfo.putParam("feed_pos", "" + (model.getPosition() + 1));
        clickLogInfo.putParam("video_strgy", model.getVideoDetail().strategy);
        clickLogInfo.putParam("video_feature", model.getVideoDetail().feature);
        LogDispatcher.logClick(clickLogInfo);
    }

    // 点击行为 埋点
    public static void reportLongClick(String requestId, Model model) {
        // Same fields as reportDislike, under category long and action content.
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setCategory("long");
        clickLogInfo.setAction("content");
        clickLogInfo.putParam("card_type", model.getReportType());
        clickLogInfo.putParam("video_id", model.getVideoDetail().id);
        clickLogInfo.putParam("video_title", model.getVideoDetail().title);
        clickLogInfo.putParam("request_id", requestId);
        clickLogInfo.putParam("feed_pos", "" + (model.getPosition() + 1));
        clickLogInfo.putParam("video_strgy", model.getVideoDetail().strategy);
        clickLogInfo.putParam("video_feature", model.getVideoDetail().feature);
        LogDispatcher.logClick(clickLogInfo);
    }

    public static void trackVideoClick(Model model) {
        // Full video click record: besides the video fields it logs the entity's preset flag as
        // "1" or "0", its data source, and whether the network is connected at the moment of the
        // call.
        Map map = new HashMap<>();
        map.put("card_type", model.getReportType());
        map.put("video_id", model.getVideoDetail().id);
        map.put("trace_id", model.getVideoDetail().traceId);
        map.put("video_title", model.getVideoDetail().title);
        map.put("request_id", DateUtil.buildRequestId(model.getTimestamp()));
        map.put("feed_pos", "" + (model.getPosition() + 1));
        map.put("video_strgy", model.getVideoDetail().strategy);
        map.put("video_feature", model.getVideoDetail().feature);
        map.put("is_preset", model.getEntity().preset ? "1" : "0");
        map.put("connect", NetworkUtil.isConnected() ? "1" : "0");
        map.put("data_source", model.getEntity().dataSource);
        logExposureClick("video", "content", map);
    }

    public static void trackVideoClickBasic(Model model) {
        // Reduced video click under the same category and action, without strategy, feature,
        // preset flag and data source, so it never touches the entity.
        Map map = new HashMap<>();
        map.put("card_type", model.getReportType());
        map.put("video_id", model.getVideoDetail().id);
        map.put("trace_id", model.getVideoDetail().traceId);
        map.put("video_title", model.getVideoDetail().title);
        map.put("request_id", DateUtil.buildRequestId(model.getTimestamp()));
        map.put("feed_pos", "" + (model.getPosition() + 1));
        map.put("connect", NetworkUtil.isConnected() ? "1" : "0");
        logExposureClick("video", "content", map);
    }

    public static void trackActiveShareUpload(String postfix) {
        // Only action_detail is sent, carrying the caller's postfix as given.
        Map<String, String> map = new HashMap<>();
        map.put("action_detail", postfix);
        logExposureClick("activeshare", "upload", map);
    }

    public static void trackHashtagClick(Model model) {
        if (model == null) {
            return;
        }

        // A missing operation detail ends the call with nothing logged.
        OperationDetail operationDetail = model.getOperationDetail();
        if (operationDetail == null) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("card_type", model.getReportType());
        map.put("banner_id", String.valueOf(operationDetail.id));
        map.put("bannerpos_id", String.valueOf(operationDetail.bannerPosId));
        map.put("request_id", DateUtil.buildRequestId(model.getTimestamp()));
        map.put("feed_pos", String.valueOf(model.getPosition() + 1));
        logExposureClick("hashtag", "operation", map);
    }

    // 埋点
    public static void logClick(String category, String action) {
        // Click with category and action only; an empty map rather than null is passed because
        // logExposureClick hands it to putParams without a check.
        logExposureClick(category, action, new HashMap<>());
    }

    private static void logExposureClick(String category, String action, Map<String, String> map) {
        // Every click path except the two inline report methods ends here; despite its name it
        // builds a ClickLogInfo and sends it with logClick.
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setCategory(category);
        clickLogInfo.setAction(action);
        clickLogInfo.putParams(map);
        LogDispatcher.logClick(clickLogInfo);
    }

    public static void trackRecordPop() {
        logExposureClick("record", "pop", new HashMap<>());
    }

    public static void trackDiscoverContent() {
        logExposureClick("discover", "content", new HashMap<>());
    }

    // 埋点 Hashtag模块
    public static void trackHashtagExposure(Model model) {
        // Same parameters as trackHashtagClick, sent as an exposure instead of a click.
        if (model == null) {
            return;
        }

        OperationDetail operationDetail = model.getOperationDetail();
        if (operationDetail == null) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("card_type", model.getReportType());
        map.put("banner_id", String.valueOf(operationDetail.id));
        map.put("bannerpos_id", String.valueOf(operationDetail.bannerPosId));
        map.put("request_id", DateUtil.buildRequestId(model.getTimestamp()));
        map.put("feed_pos", String.valueOf(model.getPosition() + 1));
        logExposure("hashtag", "operation", map);
    }

    public static void trackVideoExposure(Model model) {
        // Exposure counterpart of trackVideoClick without video_feature and connect; it still
        // needs a non-null entity.
        Map map = new HashMap<>();
        map.put("card_type", model.getReportType());
        map.put("video_id", model.getVideoDetail().id);
        map.put("trace_id", model.getVideoDetail().traceId);
        map.put("video_title", model.getVideoDetail().title);
        map.put("request_id", DateUtil.buildRequestId(model.getTimestamp()));
        map.put("feed_pos", "" + (model.getPosition() + 1));
        map.put("video_strgy", model.getVideoDetail().strategy);
        map.put("is_preset", model.getEntity().preset ? "1" : "0");
        map.put("data_source", model.getEntity().dataSource);
        logExposure("video", "content", map);
    }

    public static void trackVideoAvatarExposure(Model model) {
        // Logged under the same video/content pair as trackVideoExposure; only avatar_id and
        // avatar_title, taken from a user detail that must be non-null, set it apart.
        Map map = new HashMap<>();
        map.put("card_type", model.getReportType());
        map.put("video_id", model.getVideoDetail().id);
        map.put("trace_id", model.getVideoDetail().traceId);
        map.put("video_title", model.getVideoDetail().title);
        map.put("request_id", DateUtil.buildRequestId(model.getTimestamp()));
        map.put("feed_pos", "" + (model.getPosition() + 1));
        map.put("avatar_id", model.getUserDetail().uid);
        map.put("avatar_title", model.getUserDetail().username);
        logExposure("video", "content", map);
    }

    public static void trackFeedPresetRequest() {
        // Perf record carrying only a name, sent through logAsync rather than the click or
        // exposure channels.
        PerfLogInfo perfLogInfo = new PerfLogInfo();
        perfLogInfo.setName("feed_preset_req");
        LogDispatcher.logAsync(1, perfLogInfo);
    }

    // 埋点
    private static void logExposure(String category, String action, Map<String, String> map) {
        // Exposure counterpart of logExposureClick: same category, action and params, dispatched
        // with logExposure.
        ExposureLogInfo clickLogInfo = new ExposureLogInfo();
        clickLogInfo.setCategory(category);
        clickLogInfo.setAction(action);
        clickLogInfo.putParams(map);
        LogDispatcher.logExposure(clickLogInfo);
    }

    // 页面 埋点
    public static void trackPageView(String pageName) {
        // Passes null so no params are added; the record goes out through logPageStart.
        logPageView(pageName, null);
    }

    public static void trackPageEnter(String pageName) {
        // Goes out through logPageEnd with an empty parameter map.
        logPageEnter(pageName, new HashMap<>());
    }

    private static void logPageView(String pageName, Map<String, String> map) {
        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPage(pageName);
        // This null check is what lets trackPageView send a record without parameters.
        if (map != null) {
            logInfo.putParams(map);
        }
        LogDispatcher.logPageStart(logInfo);
    }

    private static void logPageEnter(String pageName, Map<String, String> map) {
        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPage(pageName);
        if (map != null) {
            logInfo.putParams(map);
        }
        LogDispatcher.logPageEnd(logInfo);
    }
}
