package com.calbenor.base.network.base.impl.retrofit;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.network.base.PerfEventListener;
import com.calbenor.base.network.base.impl.retrofit.cookie.CookieJarProvider;
import com.calbenor.base.network.base.impl.retrofit.cookie.store.PersistentCookieStore;
import com.calbenor.base.network.base.impl.retrofit.interceptor.CommonInterceptor;
import com.calbenor.base.network.base.impl.retrofit.interceptor.ExtraInterceptor;
import com.calbenor.base.network.base.impl.retrofit.interceptor.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.o;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.i;

/**
 * Process-wide singleton. The cookie store is created when SingletonHolder first loads, so
 * AppHolder must already hold a context by then.
 */
public class RetrofitClient {

    private i retrofit;
    private PersistentCookieStore cookieStore = new PersistentCookieStore(AppHolder.getContext());

    public PersistentCookieStore getCookieStore() {
        return cookieStore;
    }

    //单例
    private static class SingletonHolder {
        private static final RetrofitClient instance = new RetrofitClient();
    }

    private RetrofitClient() {

    }

    public static RetrofitClient getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * A timeout of 0 keeps the default timeouts.
     */
    public <T> T createService(Class<T> clz, String baseUrl, Converter.a converter, CallAdapter.a callAdapter) {
        return createServiceWithTimeout(clz, baseUrl, converter, callAdapter, 0L);
    }

    /**
     * A positive timeOut replaces all three defaults (20000, 10000 and 10000 ms), and zero or
     * negative keeps them. Each call builds a new client and overwrites retrofit with it.
     */
    public <T> T createServiceWithTimeout(Class<T> clz, String baseUrl, Converter.a converter, CallAdapter.a callAdapter, long timeOut) {
        o.a builder = new o.a()

                .a(timeOut > 0 ? timeOut : 20000L, TimeUnit.MILLISECONDS)
                .b(timeOut > 0 ? timeOut : 10000L, TimeUnit.MILLISECONDS)
                .c(timeOut > 0 ? timeOut : 10000L, TimeUnit.MILLISECONDS)
                .a(RetrofitClient.eventListenerFactory)
                .a(CookieJarProvider.getInstance())
                .b(new HttpLoggingInterceptor().a(HttpLoggingInterceptor.Level.BODY))
                .a(new CommonInterceptor())
                .a(new ExtraInterceptor());

        i.a retrofitBuilder = new i.a();
        retrofitBuilder.a(builder.a());
        // callAdapter and converter are optional and are registered only when non-null.
        if (callAdapter != null) {
            retrofitBuilder.a(callAdapter);
        }
        retrofitBuilder.a(baseUrl);
        if (converter != null) {
            retrofitBuilder.a(converter);
        }
        retrofit = retrofitBuilder.a();
        return retrofit.a(clz);
    }

    /**
     * Unlike createServiceWithTimeout, timeout is passed through with no default, and no event
     * listener or logging interceptor is added.
     */
    public <T> T createCustomService(Class<T> clz, String baseUrl, Converter.a converter, CallAdapter.a callAdapter,
                                     long timeout) {

        o.a builder = new o.a()
                .a(timeout, TimeUnit.MILLISECONDS)
                // add cookies
                .a(CookieJarProvider.getInstance())
                .a(new CommonInterceptor())
                .a(new ExtraInterceptor());

        i.a retrofitBuilder = new i.a();
        retrofitBuilder.a(builder.a());
        if (callAdapter != null) {
            retrofitBuilder.a(callAdapter);
        }
        retrofitBuilder.a(baseUrl);
        if (converter != null) {
            retrofitBuilder.a(converter);
        }
        retrofit = retrofitBuilder.a();
        return retrofit.a(clz);
    }

    /**
     * Creates one listener per call. PerfEventListener is used only when shouldRecord returns
     * true, otherwise EventListener.a.
     */
    private static final EventListener.Factory eventListenerFactory = new EventListener.Factory() {
        @Override
        public EventListener create(Call call) {
            return shouldRecord() ? new PerfEventListener() : EventListener.a;
        }

        private boolean shouldRecord() {
            return false;
        }
    };

    /**
     * Removes every persisted cookie from the shared store, which all clients built here share.
     */
    public void clearCookies() {
        cookieStore.removeAll();
    }
}
