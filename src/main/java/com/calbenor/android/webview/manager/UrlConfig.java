/*
 * Holds the feedback service addresses, the unread-status endpoint and the feedback home page, as
 * mutable static fields.
 */
package com.calbenor.android.webview.manager;

public class UrlConfig {
    // 反馈未读状态接口地址
    public static String FEEDBACK_UNREAD_STATUS_URL = "https://feedback.example/feedback/api/get_unread_status";

    // 反馈首页
    public static String FEEDBACK_INDEX_URL = "https://feedback.example/feedback/feedback/index";
}
