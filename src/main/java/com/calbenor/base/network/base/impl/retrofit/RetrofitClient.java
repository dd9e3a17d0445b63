/*
 * Builds Retrofit service proxies on a newly configured OkHttp client for each create call. All
 * these clients share the CookieJarProvider cookie jar and the common and extra interceptors. One
 * instance is exposed through a lazily initialised holder, and it also owns a persistent cookie
 * store that clearCookies empties. The standard path adds logging and a per-call event listener
 * with default timeouts, while the custom path sets only a connect timeout.
 */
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
import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;

public class RetrofitClient {

    /**
     * Holds the Retrofit built by the most recent create call; each call replaces it.
     */
    private Retrofit retrofit;
    /**
     * Created together with the singleton, so AppHolder must hold a context by the first
     * getInstance call.
     */
    private PersistentCookieStore cookieStore = new PersistentCookieStore(AppHolder.getContext());

    public PersistentCookieStore getCookieStore() {
        return cookieStore;
    }

    //单例
    private static class SingletonHolder {
        /**
         * Created on the first getInstance call through class initialisation, which the JVM runs
         * at most once.
         */
        private static final RetrofitClient instance = new RetrofitClient();
    }

    private RetrofitClient() {

    }

    public static RetrofitClient getInstance() {
        return SingletonHolder.instance;
    }

    public <T> T createService(Class<T> clz, String baseUrl, Converter.Factory converter, CallAdapter.Factory callAdapter) {
        // A timeout of 0 selects the default timeouts of createServiceWithTimeout.
        return createServiceWithTimeout(clz, baseUrl, converter, callAdapter, 0L);
    }

    /**
     * A timeOut above 0 applies to connect, read and write alike. At 0 or below, connect keeps
     * 20000 ms and read and write keep 10000 ms; for example, 5000 gives 5 s for all three.
     * Application interceptors run in the order added, CommonInterceptor then ExtraInterceptor,
     * before the network logging interceptor sees the request.
     */
    public <T> T createServiceWithTimeout(Class<T> clz, String baseUrl, Converter.Factory converter, CallAdapter.Factory callAdapter, long timeOut) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()

                .connectTimeout(timeOut > 0 ? timeOut : 20000L, TimeUnit.MILLISECONDS)
                .readTimeout(timeOut > 0 ? timeOut : 10000L, TimeUnit.MILLISECONDS)
                .writeTimeout(timeOut > 0 ? timeOut : 10000L, TimeUnit.MILLISECONDS)
                .eventListenerFactory(RetrofitClient.eventListenerFactory)
                .cookieJar(CookieJarProvider.getInstance())
                .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                .addInterceptor(new CommonInterceptor())
                .addInterceptor(new ExtraInterceptor());

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(builder.build());
        if (callAdapter != null) {
            retrofitBuilder.addCallAdapterFactory(callAdapter);
        }
        retrofitBuilder.baseUrl(baseUrl);
        if (converter != null) {
            retrofitBuilder.addConverterFactory(converter);
        }
        Retrofit built = retrofitBuilder.build();
        retrofit = built;
        return built.create(clz);
    }

    /**
     * Only the connect timeout is set, so read and write keep OkHttp's defaults, and in OkHttp a
     * timeout of 0 means no connect limit. No logging interceptor or event listener is added.
     */
    public <T> T createCustomService(Class<T> clz, String baseUrl, Converter.Factory converter, CallAdapter.Factory callAdapter,
                                     long timeout) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                // add cookies
                .cookieJar(CookieJarProvider.getInstance())
                .addInterceptor(new CommonInterceptor())
                .addInterceptor(new ExtraInterceptor());

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(builder.build());
        if (callAdapter != null) {
            retrofitBuilder.addCallAdapterFactory(callAdapter);
        }
        retrofitBuilder.baseUrl(baseUrl);
        if (converter != null) {
            retrofitBuilder.addConverterFactory(converter);
        }
        Retrofit built = retrofitBuilder.build();
        retrofit = built;
        return built.create(clz);
    }

    /**
     * Creates one listener per call. PerfEventListener is used only when shouldRecord returns
     * true, otherwise EventListener.NONE.
     */
    private static final EventListener.Factory eventListenerFactory = new EventListener.Factory() {
        @Override
        public EventListener create(Call call) {
            // shouldRecord returns false as written, so every call gets EventListener.NONE.
            return shouldRecord() ? new PerfEventListener() : EventListener.NONE;
        }

        private boolean shouldRecord() {
            return false;
        }
    };

    /**
     * Empties only this client's PersistentCookieStore.
     */
    public void clearCookies() {
        cookieStore.removeAll();
    }
}
