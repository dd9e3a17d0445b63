/*
 * Configures Glide to decode images as RGB_565 by default and to fetch GlideUrl models through a
 * shared OkHttp client instead of its default loader. Each load passes through factory, loader and
 * fetcher in turn. The factory hands the client to a loader, the loader rewrites the URL and
 * attaches keep-alive headers, and the fetcher performs the request. The client's network
 * interceptor wraps every response body, so read progress is dispatched by URL to
 * ProgressListenerRegistry. The client is built once, lazily, and reused by every factory.
 */
package com.calbenor.android.base.common;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.glide.ProgressListenerRegistry;
import com.calbenor.base.network.base.PerfEventListener;
import com.calbenor.base.util.log.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VakaGlideModule implements GlideModule {


    /**
     * Creates one listener per call, picking PerfEventListener or OkHttp's no-op listener
     * according to isEventLoggingEnabled.
     */
    private static final EventListener.Factory eventListenerFactory = new EventListener.Factory() {
        @Override
        public EventListener create(Call call) {
            return isEventLoggingEnabled() ? new PerfEventListener() : EventListener.NONE;
        }

        private boolean isEventLoggingEnabled() {
            return false;
        }
    };


    /**
     * Built once and attached to every GlideUrl the loader creates, in place of the headers of the
     * incoming model.
     */
    private static final LazyHeaders defaultHeaders = new LazyHeaders.Builder()
            .addHeader("Connection", "keep-alive")
            .build();



    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory
        // but drops alpha. A 1000x1000 image takes about 2 MB instead of 4 MB.
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // replace removes Glide's default GlideUrl-to-InputStream loaders, so every such request
        // goes through this factory.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpLoaderFactory());
    }


    private static class VakaUrlLoader extends OkHttpUrlLoader {

        private Call.Factory callFactory;

        /**
         * Constructor for a new Loader that fetches media over http urls given a client
         *
         * @param modelCache client to use
         */
        public VakaUrlLoader(@NonNull Call.Factory modelCache) {
            super(modelCache);
            this.callFactory = modelCache;
        }

        @Override
        public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height, @NonNull Options options) {

            final GlideUrl glideUrl;

            String url = model.toStringUrl();
            if (url != null && RunTime.getInstance().getInt("cover_only_support_http", 1) == 1) {
                // replace https with http
                url = url.replace("https", "http");
            }
            // The new GlideUrl carries only defaultHeaders, so headers on the original model are
            // not sent. It is also the load's cache key, so the rewritten URL is what gets cached.
            glideUrl = new GlideUrl(url, defaultHeaders);

            return new ModelLoader.LoadData<>(glideUrl, new LoggingFetcher(callFactory, glideUrl));
        }




    }


    /**
     * Extends the stock OkHttp fetcher and, after each response, logs load time and counters when
     * startTimeMillis is positive.
     */
    private static class LoggingFetcher extends OkHttpStreamFetcher {

        private int runningCount;
        private int waitingCount;
        private long startTimeMillis;

        public LoggingFetcher(Call.Factory client, GlideUrl url) {
            super(client, url);
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataFetcher.DataCallback<? super InputStream> callback) {

            super.loadData(priority, callback);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) {
            // super runs first, so the stream is delivered to Glide before the log line is built.
            super.onResponse(call, response);

            if (startTimeMillis > 0) {
                long end = SystemClock.elapsedRealtime();
                DebugLog.debug("Glide-Module", "loadTime:"+(end - startTimeMillis)+", url:" + response.request().url().toString() + ", runningCount:" + runningCount + ", waitingCount:" + waitingCount);
            }
        }
    }


    private static class OkHttpLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private volatile static OkHttpClient sharedClient;
        private final Call.Factory callFactory;


        /**
         * Double-checked locking: the volatile field makes the fully built client visible to other
         * threads, and the lock ensures only one client is built even when several factories are
         * created at once.
         */
        private static OkHttpClient getInternalClient() {
            if (sharedClient == null) {
                synchronized (OkHttpLoaderFactory.class) {
                    if (sharedClient == null) {

                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        // Keeps at most 10 idle connections, each for up to 5 minutes, shared by
                        // all image loads.
                        builder.connectionPool(new ConnectionPool(10, 5, TimeUnit.MINUTES));

                        builder.eventListenerFactory(eventListenerFactory);
                        builder.addNetworkInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {

                                Request request = chain.request();
                                String url = request.url().toString();
                                // Only the body is swapped; the status and headers are kept.
                                // Progress is keyed by this network-level request's URL, so a
                                // redirected load reports under the URL of the final hop.
                                Response originalResponse = chain.proceed(request);
                                return originalResponse.newBuilder()
                                        .body(new ProgressResponseBody(originalResponse.body(), (bytesRead, contentLength, done) -> notifyProgress(url, bytesRead, contentLength, done)))
                                        .build();
                            }
                        });
                        sharedClient = builder.build();
                        // Caps concurrent calls at 10 in total; the dispatcher's per-host limit is
                        // left at its default.
                        sharedClient.dispatcher().setMaxRequests(10);

                    }
                }
            }

            return sharedClient;
        }

        private static void notifyProgress(String url, long bytesRead, long contentLength, boolean done) {
            ProgressListenerRegistry.getInstance().dispatchProgress(url, bytesRead, contentLength, done);
        }

        /**
         * registerComponents uses this no-argument constructor, so every factory shares the one
         * internal client.
         */
        public OkHttpLoaderFactory() {
            this(getInternalClient());
        }

        public OkHttpLoaderFactory(@NonNull Call.Factory client) {
            this.callFactory = client;
        }

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new VakaUrlLoader(callFactory);
        }

        /**
         * Releases nothing, because the shared client outlives any single factory.
         */
        @Override
        public void teardown() {
        }
    }

}
