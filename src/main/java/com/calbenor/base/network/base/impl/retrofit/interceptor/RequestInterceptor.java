/*
 * Rewrites each outgoing request's url through CommonInterceptor.addQueryParams, the same routine
 * used for the device parameters, so null values are skipped here too. Headers and body pass on
 * unchanged.
 */
package com.calbenor.base.network.base.impl.retrofit.interceptor;

import com.calbenor.base.network.base.common.MGHttpConst;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts the per-request parameters (MGHttpConst.getRequestParams: login, network, ts, sn, country,
 * languages, user id) on the query of every request, made fresh for each call. A parameter the
 * request already carries is left as it is.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder()
                .url(CommonInterceptor.addQueryParams(request.url(), MGHttpConst.getRequestParams()))
                .build());
    }
}
