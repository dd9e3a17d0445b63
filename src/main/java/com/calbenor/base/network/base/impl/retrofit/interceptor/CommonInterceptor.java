/*
 * Rewrites each outgoing request before passing it down the chain: the url gains the shared device
 * parameters and the User-Agent header is set. addQueryParams is also used by RequestInterceptor.
 */
package com.calbenor.base.network.base.impl.retrofit.interceptor;

import com.calbenor.base.network.base.common.MGHttpConst;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts the device parameters (MGHttpConst.getDeviceParams) on the query of every request and sends
 * the app's User-Agent. A parameter the request already carries is left as it is.
 */
public class CommonInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder()
                .url(addQueryParams(request.url(), MGHttpConst.getDeviceParams()))
                .header("User-Agent", MGHttpConst.getUserAgent())
                .build());
    }

    static HttpUrl addQueryParams(HttpUrl url, Map<String, String> params) {
        HttpUrl.Builder builder = url.newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are skipped. For example, a url with ?lang=ar plus the map {lang=en,
            // os=android} becomes ?lang=ar&os=android.
            if (entry.getValue() != null && url.queryParameter(entry.getKey()) == null) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }
}
