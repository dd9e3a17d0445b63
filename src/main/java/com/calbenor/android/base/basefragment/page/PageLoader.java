package com.calbenor.android.base.basefragment.page;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.util.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds what a page request needs besides its page number: URL, extra params, an optional
 * interceptor, the retry limit and the last response. load builds params from the request, lets
 * the interceptor rewrite the URL, merges the extra params and hands off to doRequest. Subclasses
 * implement doRequest and report to the receiver.
 */
public abstract class PageLoader {
    protected Map<String, String> extraParams = new HashMap<>();
    protected RequestInterceptor interceptor;
    protected DataReceiver receiver;
    protected BaseApiModel response;
    protected String cacheKey;
    protected String url;
    protected int retryCount;
    protected int maxRetries;

    protected void setReceiver(DataReceiver receiver) {
        this.receiver = receiver;
    }

    public void setInterceptor(RequestInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void addParams(@NonNull Map<String, String> params) {
        extraParams.putAll(params);
    }

    protected void load(DataObserver.PageRequest request) {
        if (TextUtils.isEmpty(url)) {
            // Fails fast when no URL was set, before any params are built.
            throw new RuntimeException("request url can not be null!");
        }
        Map<String, String> localParams = buildParams(request);
        if (interceptor != null) {
            // The rewritten URL replaces the field, so the next load passes the already rewritten
            // URL through the interceptor again.
            url = interceptor.intercept(url, localParams);
        }
        // Extra params go in after the interceptor and override built ones; for example, built
        // page=2 with an extra page=5 sends page=5.
        localParams.putAll(extraParams);
        doRequest(request, url, localParams);
    }

    protected abstract void doRequest(DataObserver.PageRequest request, String url, Map<String, String> params);

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCacheKey(String key) {
        this.cacheKey = key;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    protected Map<String, String> buildParams(DataObserver.PageRequest request) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(request.page));
        switch (request.operate) {
            case ADD:
                // Load-more adds the previous response's header params; refresh sends only the
                // page number.
                Map<String, String> headerParams = extractHeaderParams(response);
                if (!CollectionUtils.isEmpty(headerParams)) {
                    params.putAll(headerParams);
                }
                break;
            default:
                break;
        }
        return params;
    }

    protected static Map<String, String> extractHeaderParams(BaseApiModel response) {
        Map<String, String> headerParams = new HashMap<>();
        if (response != null && response.header != null) {
            headerParams = response.header.toParams();
        }
        return headerParams;
    }

    public boolean hasMore() {
        // False until a response with a header arrives.
        return response != null && response.header != null && response.header.isHasMore();
    }

    public void setMaxRetries(int retries) {
        // Values outside 0 to 2 are ignored and the previous limit is kept; it starts at 0,
        // meaning no retries.
        if (retries >= 0 && retries <= 2) {
            this.maxRetries = retries;
        }
    }

    public boolean hasCache() {
        return false;
    }

    public boolean isPresetEnabled() {
        return false;
    }

    public boolean isCacheExpired() {
        return true;
    }
}
