package com.calbenor.base.network.base.impl.retrofit.interceptor;

/**
 * The Retrofit clients' name for the per-request parameters that the upload client adds with
 * RequestInterceptor.
 */
public class ExtraInterceptor extends RequestInterceptor {
}
