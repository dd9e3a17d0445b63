/*
 * Decides whether a URL load should be intercepted: any URL whose lowercased form does not start
 * with http, https or file is intercepted, and the rest load normally. getInstance hands out a
 * single, lazily created instance.
 */
package com.calbenor.android.webview.manager;

import android.content.Context;

/**
 * url加载拦截策略
 */
public class UrlLoadPolicy {
    private final static String LOG_TAG = "b";
    private static UrlLoadPolicy instance;

    private UrlLoadPolicy() {
    }

    public static UrlLoadPolicy getInstance() {
        if (instance == null) {
            instance = new UrlLoadPolicy();
        }
        return instance;
    }

    /**
     * 是否拦截url
     *
     * @param url
     * @return
     */
    public boolean shouldInterceptUrl(Context context, String url) {
        boolean result = false;
        String lowerUrl = url.toLowerCase();
        if (!isHttpUrl(lowerUrl)) {
            result = true;
        }
        return result;
    }

    /**
     * 是否是以http、https或file开头的url
     *
     * @param lowUrl 小写的url
     * @return
     */
    private boolean isHttpUrl(String lowUrl) {
        return lowUrl.startsWith("http") || lowUrl.startsWith("https") || lowUrl.startsWith("file");
    }

}
