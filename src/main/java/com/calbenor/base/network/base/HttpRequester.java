/*
 * Process-wide singleton that sends Retrofit requests whose bodies arrive as strings and parses
 * them with fastjson. The async methods pass through dispatch, which picks GET or POST, takes the
 * target type from the callback's generic interface and hands off to enqueue. postSync and
 * postForObject block on a long-timeout service. The default service is created with the singleton
 * and the short- and long-timeout ones on first use, each with the base URL returned at its
 * creation.
 */
package com.calbenor.base.network.base;

import com.alibaba.fastjson.JSON;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.network.base.common.MGException;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.network.base.impl.retrofit.RetrofitClient;
import com.calbenor.base.network.base.impl.retrofit.converter.StringConverterFactory;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.log.DebugLog;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HttpRequester {
    private SimpleHttpService defaultService;
    private SimpleHttpService shortTimeoutService;
    private SimpleHttpService longTimeoutService;

    private HttpRequester() {
        defaultService = RetrofitClient.getInstance().createService(SimpleHttpService.class,
                ServerUrls.getBaseUrl(),
                StringConverterFactory.getInstance(),
                null);
    }

    /**
     * Synchronized around the null check so concurrent first callers create a single service; 10l
     * * 1000 is the timeout value handed to RetrofitClient.
     */
    private synchronized void initShortTimeoutService() {
        if (shortTimeoutService == null) {
            shortTimeoutService = RetrofitClient.getInstance().createServiceWithTimeout(SimpleHttpService.class,
                    ServerUrls.getBaseUrl(),
                    StringConverterFactory.getInstance(),
                    null  , 10l * 1000);
        }
    }

    private synchronized void initLongTimeoutService() {
        if (longTimeoutService == null) {
            longTimeoutService = RetrofitClient.getInstance().createCustomService(SimpleHttpService.class,
                    ServerUrls.getBaseUrl(),
                    StringConverterFactory.getInstance(),
                    null,200 * 1000l);
        }
    }

    public static HttpRequester getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder idiom: the JVM initializes InstanceHolder on the first getInstance call, giving lazy,
     * thread-safe creation of the singleton.
     */
    private static class InstanceHolder {
        private static final HttpRequester instance = new HttpRequester();
    }

    public <T> void request(int method, String url, Map<String, String> params, MGHttpCallback<T> callback) {
        dispatch(defaultService, method, url, params, callback);
    }

    public <T> void requestShortTimeout(int method, String url, Map<String, String> params, MGHttpCallback<T> callback) {
        initShortTimeoutService();
        dispatch(shortTimeoutService, method, url, params, callback);
    }

    private <T> void dispatch(SimpleHttpService service, int method, String url, Map<String, String> params, MGHttpCallback<T> callback) {
        Call<String> call;
        if (params == null) {
            // Method 1 selects GET and every other value selects POST; a null params map picks the
            // overload without a query map or form fields.
            call = method == 1 ? service.commonGetApi(url) : service.commonPostApi(url);
        } else {
            call = method == 1 ? service.commonGetApi(url, params) : service.commonPostApi(url, params);
        }

        // The response type is the type argument of the callback's first generic interface
        Type[] types = callback.getClass().getGenericInterfaces();
        // The callback's class must list a parameterized interface first, and its first type
        // argument is the response type; an anonymous class implementing MGHttpCallback<Foo>
        // yields Foo. Otherwise the cast or index throws here, before the call is enqueued.
        ParameterizedType parameterizedType = (ParameterizedType) types[0];
        Type jsonBeanType = parameterizedType.getActualTypeArguments()[0];

        enqueue(call, callback, jsonBeanType);
    }

    /** @param type type the response body is parsed into */
    private <T> void enqueue(Call<String> call, MGHttpCallback<T> callback, Type type) {
        call.enqueue(new Callback<String>() {
            @Override public void onResponse(Call<String> call, Response<String> response) {
                if (callback != null) {
                    try {
                        // An HTTP error status becomes an MGException with the code and reason,
                        // and the body is not parsed.
                        if (!response.isSuccessful()) {
                            callback.onResponseFail(new MGException(response.code(), response.message()));
                            return;
                        }
                        String body = response.body();
                        // Parsing uses the full generic Type, so a target like List<Foo> keeps its
                        // element type. Exceptions from parsing or from handleResponse itself go
                        // to onResponseFail.
                        Object obj = JSON.parseObject(body, type);

                        callback.handleResponse((T) obj);
                        DebugLog.debug("http-response", body);

                    } catch (Exception e) {
                        callback.onResponseFail(e);
                        call.request().url().toString();
                    }
                }
            }

            // Network failures and cancellations arrive here; with a null callback both are
            // dropped.
            @Override public void onFailure(Call<String> call, Throwable t) {
                if (callback != null) {
                    callback.onResponseFail(t);
                }
            }
        });
    }

    public String postSync(String url, Map<String, String> params) throws MGException {
        initLongTimeoutService();
        Call<String> call = FP.isEmpty(params) ? longTimeoutService.commonPostApi(url) : longTimeoutService.commonPostApi(url, params);
        try {
            Response<String> r = call.execute();
            if (r.isSuccessful()) {
                return r.body();
            } else {
                // On a 308 response the same params are re-posted, by calling postSync again, to
                // the URL in the Location header.
                if (r.code() == 308 || r.code() == 308) {
                    return postSync(r.headers().get("Location"), params);
                }
            }
            throw new MGException(r.code(), r.message());
        } catch (IOException ex) {
            throw new MGException(ex);
        }
    }

    public <T> T postForObject(String url, Map<String, String> params, Class<T> clazz) throws MGException {
        String json = postSync(url, params);
        // Parses the raw string body into clazz; no status or envelope check is done here.
        return JSON.parseObject(json, clazz);
    }
  }
