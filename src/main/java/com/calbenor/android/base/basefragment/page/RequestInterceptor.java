package com.calbenor.android.base.basefragment.page;

import java.util.Map;

/**
 * Returns the URL to use for a request; it also receives the request's mutable params map.
 */
public interface RequestInterceptor {
    String intercept(String url, Map<String, String> params);
}
